/*
 * Applet stub that wraps the stub an applet already had and supplies a notebook-aware context,
 * built for the given applet at construction. Every other call goes to the wrapped stub, with null
 * or false returned when there is none.
 */
package com.evlavio.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

public class NTAppletStub implements AppletStub {
  AppletStub originalStub;
  AppletContext context;

  protected NTAppletStub(AppletStub aStub, Applet applet) {
    originalStub = aStub;
    context = new NTAppletContext(applet);
  }

  public void appletResize(int width, int height) {
    if (originalStub != null)
      originalStub.appletResize(width, height);
  }

  public AppletContext getAppletContext() {
    // The constructor sets the context, so the wrapped stub's context is reached only if this
    // field is later cleared.
    return (context != null) ? context :
           (originalStub != null) ?
            originalStub.getAppletContext() : null;
  }

  public URL getCodeBase() {
    return (originalStub != null) ?
      originalStub.getCodeBase() : null;
  }

  public URL getDocumentBase() {
    return (originalStub != null) ?
      originalStub.getDocumentBase() : null;
  }

  public String getParameter(String name) {
    return (originalStub != null) ?
      originalStub.getParameter(name) : null;
  }

  public boolean isActive() {
    return (originalStub != null) ?
      originalStub.isActive() : false;
  }

}
