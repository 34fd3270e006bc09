package com.evlavio.notetaker;

import java.applet.Applet;
import java.net.URL;
import java.util.Hashtable;

/**
* <p>The NTEntry class provides access to an applet's
* NoteTaker container. Applets obtain their entry of a
* page from the static getHostEntry method.
*/

public class NTEntry extends NTObject {

  /**
   * One host entry per applet, filled by getHostEntry and cleared by invalidate.
   */
  private static Hashtable appletEntries = new Hashtable();

  /**
  * Get the NTEntry associated with the applet. The entry is
  * the container in which the applet resides on a page
  */
  public static NTEntry getHostEntry(Applet applet) throws NoteTakerException {
    // A cached entry is returned without asking the native layer again.
    NTEntry entry = (NTEntry)appletEntries.get(applet);
    if( entry == null) {
      NTNotebook nb = NTNotebook.getNotebook(applet);
      long pageIdent = -1;
      long entryIdent = -1;

      // UnsatisfiedLinkError means the native methods are not available, which is treated as
      // running outside NoteTaker.
      try {
        pageIdent = getAppletPageIdent(applet);
        entryIdent = getAppletEntryIdent(applet);
      } catch (UnsatisfiedLinkError e) {
        throw new NoteTakerException("Applet is not running in NoteTaker");
      }

      // A negative ident means the host reported no page or entry for this applet.
      if((entryIdent < 0)||(pageIdent < 0)) {
        String name = (applet != null) ? applet.getParameter("name") : "";
        throw new NoteTakerException("Cannot create entry for applet " + name);
      }

      entry = nb.getPage(pageIdent).getEntry(entryIdent);
      // Only a found entry is cached, so a missing one is looked up again on the next call.
      if( entry != null) {
        appletEntries.put(applet, entry);
      }
    }

    return entry;
  }

  NTPage page;

  NTEntry(NTPage pg, long ident) {
    super(pg.applet, ident);
    page = pg;
  }

  void invalidate() {
    // The slot is dropped only if it still holds this entry; invalidating another entry of the
    // same applet leaves the host entry cached.
    if (this == appletEntries.get(applet)) {
      appletEntries.remove(applet);
    }
    super.invalidate();
  }

  /**
  * An entry is editable when its page is editable and it is not
  * the applet's own host entry.
  */
  public boolean isEditable() {
    try {
      // Any failure, such as running outside NoteTaker, reports the entry as not editable.
      return ((page.isEditable()) && (getHostEntry(this.applet) != this));
    } catch (Exception e) {
        System.err.println("NTEntry.isEditable: " + e);
        return false;
     }
  }

  /**
  * Get the page to which this entry belongs
  */
  public NTPage getPage() {
    return page;
  }

  /**
  * get the parent entry of this applet's entry.
  * This allows for a quick traversal up the entry
  * tree.
  */
  public NTEntry getParentEntry() {
    // The host answers -1 for an entry at the top of its page, which has no parent entry.
    long ident = getParentIdent();
    return (ident < 0) ? null : page.getEntry(ident);
  }

  /**
  * get the children of the current applet's entry.
  * This returns an array of 0 or more NTEntry objects
  */
  public NTEntry[] getChildEntries() {
    long[] idents = getChildIdents();
    // One slot per child ident, in the order the native layer returns them.
    NTEntry[] entries = new NTEntry[idents.length];

    for (int i = 0; i < idents.length; i++) {
      entries[i] = page.getEntry(idents[i]);
    }

    return entries;
  }

  public NTObject getParent() {
    NTEntry entry = getParentEntry();
    // Without a parent entry the entry sits at the top of its page, so the page is its parent.
    return (entry != null) ? entry : page;
  }

  public NTObject[] getChildren() {
    return getChildEntries();
  }

  public String getWebNotebookId() {
    // The page's id, '#' and this entry's ident; an entry with ident 7 ends in "#7".
    return page.getWebNotebookId() + '#' + getIdent();
  }

  public native int getChildCount();

  /**
  * get the plain text of the entry.
  */
  public native String getText();

  /**
  * Set the text of the entry
  */
  public native void setText(String text) throws NoteTakerException;

  /**
  * Paste text from a URL
  */
  public native void setURL(URL url) throws NoteTakerException;

  /**
  * Paste the text of an HTML string into the text panel.
  */
  public native void setHTML(String htmlSource) throws NoteTakerException;

  /**
  * a user text interface indicating the classification of the
  * applet's state.
  */
  public native String getCategory();
  public native void setCategory(String category) throws NoteTakerException;

  /**
  * isSelected - the selection state of the entry.
  */
  public native boolean isSelected();
  public native void setSelected(boolean isSelected) throws NoteTakerException;

  /**
  * setBold - set the entire selected entry as bold.
  */
  public native void setBold(boolean isBold);

  // extensions for entry paragraph attributes

  public native void setTabInterval(float tabInterval);
  public native void setTabIntervals(float[] tabIntervals);

  /**
  * Display the entry for the applet.
  */
  public native void show();


  private native long getParentIdent();
  private native long[] getChildIdents();
  private native static long getAppletEntryIdent(Applet applet);
  private native static long getAppletPageIdent(Applet applet);

}
