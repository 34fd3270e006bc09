package com.evlavio.notetaker;

import java.beans.PropertyChangeSupport;

/**
 * Fires one property change on propSupport, meant to run on the event thread.
 */
class FirePropChange implements Runnable
{
    PropertyChangeSupport propSupport;
    String name;
    Object oldVal;
    Object newVal;

    public FirePropChange(PropertyChangeSupport propSupport, String name, Object oldVal, Object newVal)
    {
        this.propSupport = propSupport;
        this.name = name;
        this.oldVal = oldVal;
        this.newVal = newVal;
    }

    public void run()
    {
        this.propSupport.firePropertyChange(this.name, this.oldVal, this.newVal);
    }
}
