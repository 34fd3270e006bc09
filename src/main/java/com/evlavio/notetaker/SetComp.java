package com.evlavio.notetaker;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Hashtable;

/**
 * Resizes a component to the Dimension stored for it in a shared table, unless its current size
 * already matches.
 */
class SetComp implements Runnable
{
    Component comp;
    Hashtable sizeTable;

    public SetComp(Component comp, Hashtable sizeTable)
    {
        this.comp = comp;
        this.sizeTable = sizeTable;
    }

    public void run()
    {
        // Throws NullPointerException if the table holds no size for this component.
        Dimension ds = (Dimension)sizeTable.get(this.comp);
        Dimension cs = this.comp.getSize();
        if(ds.width != cs.width || ds.height != cs.height)
            this.comp.setSize(ds);
    }
}
