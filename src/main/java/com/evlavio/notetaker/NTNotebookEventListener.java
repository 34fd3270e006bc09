package com.evlavio.notetaker;

import java.applet.Applet;

/**
 * An applet's listener for NTEvents. An event aimed at one applet reaches only the listeners whose
 * getApplet returns that applet.
 */
public interface NTNotebookEventListener {

  public Applet getApplet();

  public void notebookEvent(NTEvent event);
}
