/*
 * Base class for host-side notebook objects, each identified by an applet and a long identifier.
 * invalidate() clears both, after which isValid() reports false. Property listeners are kept in a
 * PropertyChangeSupport. Adding the first listener for a name, or removing the last, switches
 * native change events for that name on or off, using the host's property name. Fired changes are
 * translated back to the Java-side name and posted to the AWT event queue.
 */
package com.evlavio.notetaker;

import java.applet.Applet;
import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

public abstract class NTObject
{
    /**
     * Shared with subclasses, which pass on the notebook's applet; cleared to null by
     * invalidate().
     */
    Applet applet;
    /**
     * Set to -1 by invalidate(); any negative value counts as invalid.
     */
    private long ident;
    private PropertyChangeSupport propSupport;

    NTObject(Applet applet, long ident)
    {
        this.applet = applet;
        this.ident = ident;

        propSupport = new PropertyChangeSupport(this);
    }

    public NTNotebook getNotebook()
    {
        try
        {
            // On failure this prints the error to stderr and returns null, so callers can get null
            // here.
            return NTNotebook.getNotebook(applet);
        }
        catch(NoteTakerException e)
        {
            System.err.println("NTObject.getNotebook: " + e);
            return null;
        }
    }

    public boolean isValid()
    {
        return ident >= 0 && applet != null;
    }

    void invalidate()
    {
        ident = -1;
        applet = null;
    }

    public int hashCode()
    {
        // The long identifier is cast to int, keeping only its low 32 bits.
        return((int) ident);
    }

    long getIdent()
    {
        return ident;
    }

    public abstract NTObject getParent();

    public abstract NTObject[] getChildren();

    public abstract int getChildCount();

    public abstract String getText();

    public abstract String getWebNotebookId();

    public abstract boolean isEditable();

    /**
     * Maps a Java-side name to the host's name: "text" becomes "contents", "title" or
     * "displayName" by concrete type, so an NTSection, being an NTPage, gets "title"; "background"
     * becomes "backgroundColor", and other names pass unchanged.
     */
    private String propNameToNT(String name)
    {
        if(name.equals("text"))
        {
            if(this instanceof NTEntry)
                name = "contents";
            else if(this instanceof NTPage)
                name = "title";
            else if(this instanceof NTNotebook)
                name = "displayName";
        }
        else if(name.equals("background"))
            name = "backgroundColor";
        return name;
    }

    /**
     * Inverse of propNameToNT: all three host text names collapse to "text".
     */
    private String propNameFromNT(String name)
    {
        if(name.equals("contents") || name.equals("title") || name.equals("displayName"))
            name = "text";
        else if(name.equals("backgroundColor"))
            name = "background";
        return name;
    }

    public void addPropertyChangeListener(String name, PropertyChangeListener listener)
    {
        // Checked before adding, so native events are enabled only when the listener count for
        // this name goes from zero to one.
        boolean wasEmpty = !propSupport.hasListeners(name);
        propSupport.addPropertyChangeListener(name, listener);
        if(wasEmpty)
            setPropertyChangeEventsEnabled(propNameToNT(name), true);
    }

    public void removePropertyChangeListener(String name, PropertyChangeListener listener)
    {
        propSupport.removePropertyChangeListener(name, listener);
        if(!propSupport.hasListeners(name))
            setPropertyChangeEventsEnabled(propNameToNT(name), false);
    }

    private native void setPropertyChangeEventsEnabled(String name, boolean b);

    public void firePropertyChange(String name, Object oldVal, Object newVal)
    {
        // Posted with invokeLater, so listeners run later on the AWT event thread rather than in
        // the caller's thread.
        EventQueue.invokeLater(new FirePropChange(propSupport, propNameFromNT(name), oldVal, newVal));
    }

    private void firePropertyChange(String name, Object newVal)
    {
        EventQueue.invokeLater(new FirePropChange(propSupport, propNameFromNT(name), null, newVal));
    }

    public boolean hasListeners(String name)
    {
        return propSupport.hasListeners(name);
    }
}
