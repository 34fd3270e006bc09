/*
 * Applet context that passes an applet's keyed data streams to and from the notebook found for
 * that applet, with the instance lock held during each call. A NoteTakerException is printed to
 * standard error, after which getStream returns null and setStream returns quietly.
 */
package com.evlavio.applet;

import com.evlavio.notetaker.NTNotebook;
import com.evlavio.notetaker.NoteTakerException;

import java.applet.Applet;
import java.io.IOException;
import java.io.InputStream;

import sun.plugin.viewer.context.WebKitAppletContext;

public class NTAppletContext extends WebKitAppletContext {

  Applet applet;

  protected NTAppletContext(Applet applet) {
    super();
    this.applet = applet;
  }

  public synchronized InputStream getStream(String key) {
    try {
      NTNotebook notebook = NTNotebook.getNotebook(applet);
      return notebook.getStream(key);
    } catch (NoteTakerException e) {
      System.err.println("NTAppletContext.getStream: " + e);
      return null;
    }
  }

  public synchronized void setStream(String key, InputStream stream) throws IOException {
    try {
      NTNotebook notebook = NTNotebook.getNotebook(applet);
      // An IOException from the notebook, such as its read-only refusal, still reaches the caller.
      notebook.setStream(key, stream);
    } catch (NoteTakerException e) {
      System.err.println("NTAppletContext.setStream: " + e);
    }
  }

}
