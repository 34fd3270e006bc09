package com.evlavio.applet;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.AWTEventListener;
import java.awt.event.ContainerEvent;

/**
* AppletFinder listens for applets being added to containers and notifies
* the native layer with the applet's notebook, page and entry parameters.
*/
class NTAppletFinder implements AWTEventListener {

  protected NTAppletFinder() {
    super();
  }

  /**
   * Only COMPONENT_ADDED events whose child is an Applet are reported; every other event is
   * ignored.
   */
  public void eventDispatched(AWTEvent event) {
    if( event.getID() == ContainerEvent.COMPONENT_ADDED ) {
      Component c = ((ContainerEvent)event).getChild();
      if( c instanceof Applet ) {
        Applet applet = (Applet)c;
        String name = applet.getParameter("notebookPath");
        String pageParm = applet.getParameter("pageId");
        String entryParm = applet.getParameter("entryId");
        // -1 is passed on for a missing or unparsable id, and the notebook path is null when that
        // parameter is absent.
        int pageIdent = -1;
        int entryIdent = -1;

        if( pageParm != null ) {
          try {
            pageIdent = Integer.parseInt(pageParm);
          } catch (Exception e) {
            // an unparsable id leaves the ident at -1
          }
        }

        if( entryParm != null ) {
          try {
            entryIdent = Integer.parseInt(entryParm);
          } catch (Exception e) {
            // an unparsable id leaves the ident at -1
          }
        }

        // Called on every addition, so an applet that is added again is reported again.
        appletAdded(applet, name, pageIdent, entryIdent);

      }
    }
  }

  private native void appletAdded(Applet applet, String notebookPath, int pageIdent, int entryIdent);

}
