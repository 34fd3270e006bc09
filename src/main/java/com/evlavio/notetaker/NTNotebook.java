/*
 * Notebook object shared by all callers for one applet instance, cached statically and backed by
 * native calls into the host. It caches page and section wrappers by ident and stores an applet's
 * keyed data as files in a directory named for the applet, with canonical-path checks keeping each
 * file inside it. For save and revert, getAppletData and setAppletData deliver a synchronous
 * NOTEBOOK_SAVE or NOTEBOOK_REVERT to the target's listeners while an in-memory map takes the
 * place of the files, and pack that map as alternating keys and byte arrays.
 */
package com.evlavio.notetaker;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
* <p>The NTNotebook class represents the entire notebook.
* </p>
*/

public class NTNotebook extends NTObject {

  // Stuff for NTEvent, NTNotebookEventListener

  private Vector eventListeners;
  /**
   * Set from the sender's info only while a NOTEBOOK_SAVE is delivered; while set,
   * getFilePathForKey builds paths under it instead of the native data path.
   */
  private String currentAppletSavePath;
  /**
   * Non-null only inside getAppletData and setAppletData; while it is, getStream and setStream use
   * this map and touch no files.
   */
  private Hashtable dataStreams;
  /**
   * The event being delivered, or null; isEditable and setStream check its type.
   */
  private NTEvent currentNotebookEvent;
  /**
   * Cleared by setAppletData and set by every getStream call, so it reports whether a listener
   * asked for data during a revert, even for a missing key.
   */
  private boolean dataWasRead;

  /**
  * Add a listener to notebook events. A listener
  * is registered only once.
  */
  public void addNotebookEventListener(NTNotebookEventListener listener) {
    if( eventListeners == null) {
      eventListeners = new Vector();
    }
    synchronized( eventListeners) {
      if( !eventListeners.contains(listener)) {
        eventListeners.add(listener);
      }
    }
  }

  /**
  * Remove a listener from notebook events.
  */
  public void removeNotebookEventListener(NTNotebookEventListener listener) {
    if( eventListeners != null) {
      synchronized( eventListeners) {
        eventListeners.remove(listener);
      }
    }
  }

  //Notify all registered listeners of the event. With forceSync the event
  //is delivered on the event thread and the call waits for it; otherwise
  //it is delivered later by a one-shot timer.
  private void fireNotebookEvent(int eventID, Applet target, String path, boolean forceSync) {
    if(( eventListeners != null) &&
       (eventListeners.size() > 0)) {
      try {
        if( forceSync) {
          // Waits until the listeners have run on the event dispatch thread, so the caller must
          // not be on that thread, where invokeAndWait throws an Error that this catch does not
          // take. Here the path reaches only the sender, not the event.
          SwingUtilities.invokeAndWait(new EventSender(new NTEvent(this, eventID), target, path));
        } else {
          // A non-repeating Swing timer calls actionPerformed on the event thread about 10 ms
          // later while this call returns at once; this event carries the path as its info.
          Timer timer = new Timer(10, new EventSender(new NTEvent(this, eventID, path), target, path));
          timer.setRepeats(false);
          timer.start();
        }
      } catch (Exception e) {
        // Failures, such as interruption while waiting or a listener exception wrapped by
        // invokeAndWait, are printed and not passed on.
        e.printStackTrace();
      }
    }
  }

  private void fireNotebookEvent(int eventID) {
    fireNotebookEvent(eventID, null, null, false);
  }

  private void fireNotebookEvent(int eventID, Applet target) {
    fireNotebookEvent(eventID, target, null, false);
  }

  private void fireNotebookEvent(int eventID, Applet target, String path) {
    fireNotebookEvent(eventID, target, path, false);
  }

  /**
  * Delivers an event to the registered listeners, optionally
  * restricted to the listeners of one applet.
  */
  class EventSender implements Runnable, ActionListener {

    NTEvent event;
    Applet target;
    String info;

    public EventSender(NTEvent event, Applet target, String info) {
      this.event = event;
      this.target = target;
      this.info = info;
    }

    public void run() {

      // Delivery holds the list's lock, so adds and removes from other threads wait until all
      // listeners have run.
      synchronized (eventListeners) {
        int i = eventListeners.size();
        if( event.getType() == NTEvent.NOTEBOOK_SAVE) {
          // We are saving. Keep the save path while the listeners run
          currentAppletSavePath = info;
        }
        currentNotebookEvent = event;
        // Listeners are called from the last index down: with three registered, indices 2, 1 and
        // 0.
        while(--i >= 0) {
          NTNotebookEventListener listener = (NTNotebookEventListener)eventListeners.elementAt(i);
          // A null target reaches every listener; otherwise only those whose getApplet is that
          // same applet instance.
          if((target == null)||(target == listener.getApplet())) {
            listener.notebookEvent(event);
          }
        }
        // Clearing these restores the usual editability and path rules once delivery ends.
        currentNotebookEvent = null;
        currentAppletSavePath = null;
        //notify any threads waiting on the listener list
        eventListeners.notify();
      }
    }

    public void actionPerformed(ActionEvent ae) {
      run();
    }
  }

  /**
   * Built by initialize on the first getNotebook call; maps each applet instance to its single
   * notebook.
   */
  private static Hashtable notebookCache = null;

  private static Hashtable sizeTable = new Hashtable();

  private static Applet findAppletChild(Container parent) {
    int count = parent.getComponentCount();
    for(int i = 0; i < count; i++) {
      Component c = parent.getComponent(i);
      if( c instanceof Applet ) {
        return (Applet)c;
      } else if( c instanceof Container) {
        Applet a = findAppletChild((Container)c);
        if( a != null ) {
          return a;
        }
      }
    }
    return null;
  }

  private static Applet getFocusedApplet() {
    Applet applet = null;
    // get the focus owner and if it is null return
    Component focOwn = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if( focOwn == null) return null;

    // Walks up from the focus owner, itself included, to the nearest applet; failing that, a
    // container owner is searched downward, depth-first.
    Component c = focOwn;
    while( c != null) {
      if( c instanceof Applet) {
        applet = (Applet)c;
        break;
      } else {
        c = c.getParent();
      }
    }

    if(( applet == null)&&(focOwn instanceof Container)) {
      applet = findAppletChild((Container)focOwn);
    }

    return applet;
  }

  private static void initialize() {
    notebookCache = new Hashtable();

    // Each change of focus owner reports the applet found, if any, to the native side.
    KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner", new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        Applet applet = getFocusedApplet();

        if( applet != null) {
          appletHasFocus(applet);
        }
      }
    });

  }

  private static native void appletHasFocus(Applet applet);

  public static NTNotebook getNotebook(Applet applet) throws NoteTakerException {
    // The call with null doubles as a probe: when the native method is not linked, the
    // UnsatisfiedLinkError becomes a NoteTakerException before any cache is built.
    try {
      appletHasFocus(null);
    } catch (UnsatisfiedLinkError e) {
      throw new NoteTakerException("Applet is not running in NoteTaker");
    }

    if( notebookCache == null) {
      initialize();
    }
    NTNotebook notebook = null;
    // A null applet gets null and nothing is cached.
    if( applet != null) {
      notebook = (NTNotebook)notebookCache.get(applet);
      if( notebook == null) {
        notebook = new NTNotebook(applet);
        notebookCache.put(applet, notebook);
      }
    }
    return notebook;
  }

  private Hashtable pageCache = new Hashtable();

  NTNotebook(Applet applet) {
    super(applet, System.currentTimeMillis());
  }

  NTPage getPage(long ident, boolean isSection) {

    // A negative ident names a section: -7 becomes section 7. The cache key is the positive ident
    // alone, so the wrapper made first for an ident is returned afterwards, whatever isSection
    // says.
    if( ident < 0) {
      isSection = true;
      ident = -ident;
    }
    Long key = new Long(ident);
    NTPage page = (NTPage)pageCache.get(key);
    if( page == null) {
      page = isSection ?
                new NTSection(this, ident) :
                new NTPage(this, ident);
      pageCache.put(key, page);
    }

    return page;
  }

  NTPage getPage(long ident) {
    return getPage(ident, false);
  }

  NTSection getSection(long ident) {
    return (NTSection)getPage(ident, true);
  }

  public NTSection[] getSections() {
    long[] idents = getSectionIdents();
    NTSection[] sections = new NTSection[idents.length];

    for(int idx = 0; idx < idents.length; idx++) {
      sections[idx] = getSection(idents[idx]);
    }

    return sections;
  }

  public native int getSectionCount();

  private native long[] getSectionIdents();

  /**
   * Dropping the invalidated wrapper makes a later getPage for that ident build a new one.
   */
  private void pageDeleted(long ident) {
    Long key = new Long(ident);
    NTPage page = (NTPage)pageCache.get(key);
    if( page != null) {
      page.invalidate();
      pageCache.remove(key);
    }
  }

  public native String getText();

  public native Font getEntryFont();

  public native boolean isNotebookEditable();

  public boolean isEditable() {
    // the notebook is not editable while a revert event is delivered
    if(( currentNotebookEvent != null) &&
       (currentNotebookEvent.getType() == NTEvent.NOTEBOOK_REVERT)) {
      return false;
    } else {
      return isNotebookEditable();
    }
  }

  public NTObject getParent() {
    return null;
  }

  public NTObject[] getChildren() {
    return getSections();
  }

  public int getChildCount() {
    return getSectionCount();
  }

  public String getWebNotebookId() {
    return "";
  }

  // Stream access for the applet's saved data

  private native String getAppletDataPath();

  /**
   * With name parameter Chart and data path /nb, the directory is /nb/Chart and key a.txt gives
   * /nb/Chart/a.txt; a null key yields the directory, and without a name the class name is used. A
   * name or key that resolves outside its parent, such as ../x, gives null, as does a missing data
   * path.
   */
  private String getFilePathForKey(String key) {
    String appletName = applet.getParameter("name");
    if( (appletName == null)|| (appletName.length() == 0)) {
      appletName = applet.getClass().getName();
    }
    String path = (currentAppletSavePath != null) ? currentAppletSavePath : getAppletDataPath();

    String dataPath = (path != null) ? (path + File.separatorChar + appletName) : null;
    if( (dataPath != null) && !isInside(path, dataPath)) {
      return null;
    }
    String filePath = ((key != null)&&(dataPath != null)) ? (dataPath + File.separatorChar + key) : dataPath;
    if( (key != null) && (filePath != null) && !isInside(dataPath, filePath)) {
      return null;
    }
    return filePath;
  }

  // true when target resolves to a location below the base directory
  private static boolean isInside(final String base, final String target) {
    try {
      Boolean result = (Boolean)
        AccessController.doPrivileged(
          new PrivilegedExceptionAction() {
            @Override
            public Object run() throws IOException {
              File baseFile = new File(base).getCanonicalFile();
              // Only the parent of the resolved target is compared, so the base itself does not
              // count as inside, while key sub/x passes because /nb/Chart/sub climbs to /nb/Chart;
              // an IOException counts as outside.
              File parent = new File(target).getCanonicalFile().getParentFile();
              while( parent != null) {
                if( parent.equals(baseFile)) {
                  return Boolean.TRUE;
                }
                parent = parent.getParentFile();
              }
              return Boolean.FALSE;
            }
          }
        );
      return result.booleanValue();
    } catch (PrivilegedActionException e) {
      return false;
    }
  }

  public Iterator getStreamKeys() {
    String[] keys = null;

    try {
      keys = (String[])
        AccessController.doPrivileged(
          new PrivilegedExceptionAction() {
            @Override
            public Object run() {
              // A null path or a missing directory leaves keys null, since File.list returns null
              // for a non-directory.
              String dirPath = getFilePathForKey(null);
              if( dirPath == null) {
                return null;
              }
              File file = new File(dirPath);
              String[] paths = file.list(
                new FilenameFilter() {
                  @Override
                  public boolean accept(File dir, String name) {
                    // Names starting with a dot and subdirectories are skipped, so nested keys are
                    // not listed.
                    return ((name.charAt(0) != '.') && !(new File(dir, name).isDirectory()));
                  }
                }
              );

              return paths;
            }
          }
        );
    } catch (PrivilegedActionException e) {
      // leave keys null if the listing fails
    }

    if( keys != null) {
      int keyCount = keys.length;
      ArrayList keyList = new ArrayList(keyCount);
      for(int i = 0; i < keyCount; i++) {
        keyList.add(keys[i]);
      }
      return keyList.iterator();
    } else {
      return null;
    }
  }

  public synchronized InputStream getStream(String key) {
    dataWasRead = true;
    // While the in-memory map is installed, the stored stream for the key, or null, is returned
    // without touching files.
    if( dataStreams != null) {
      return (InputStream)dataStreams.get(key);
    }

    String filePath = getFilePathForKey(key);
    FileInputStream inStream = null;

    if( filePath == null) {
      return null;
    }

    try {
      // A missing or unreadable file leaves the stream null; the result is wrapped so later reads
      // are privileged too.
      inStream = (FileInputStream)
          AccessController.doPrivileged(
            new IOAction(filePath, null) {
              @Override
              public Object run() throws FileNotFoundException {
                return new FileInputStream(path);
              }
            }
          );
    } catch (PrivilegedActionException e) {
      // leave the stream null if the file cannot be opened
    }

    return inStream != null ? new NTAppletInputStream(inStream ) : null;
  }

  public synchronized void setStream(String key, InputStream inStream) throws IOException {

    // A read-only notebook refuses writes except during a NOTEBOOK_SAVE; isEditable is false
    // during a revert, so a write then throws.
    if(!isEditable()) {
      if((currentNotebookEvent == null)||
         (currentNotebookEvent.getType() != NTEvent.NOTEBOOK_SAVE)) {
        throw new IOException("Cannot save applet data in read-only notebook");
      }
    }

    if( dataStreams != null) {
      // The stream is stored unread; getAppletData reads it after the listeners return, so it must
      // stay open until then.
      dataStreams.put(key, inStream);
      return;
    }

    String filePath = getFilePathForKey(key);

    // no data path is available for the applet
    if( filePath == null) {
      throw new FileNotFoundException();
    }

    try {
      AccessController.doPrivileged(
        new IOAction(filePath, inStream) {
          @Override
          public Object run() throws IOException {

            File file = new File(path);
            // Paths from getFilePathForKey contain a separator, so cutting at the last one gives
            // the directory, created with its parents.
            if( !file.exists()) {

              // create the directory if it does not exist
              file = new File(path.substring(0, path.lastIndexOf(File.separatorChar)));
              if(( !file.exists()) &&
                 (!file.mkdirs())) {
                throw new FileNotFoundException();
              }
            }

            // An existing file is overwritten; data is copied in 16 KB blocks until read returns
            // -1, and the input stream is left open for its owner.
            FileOutputStream fos = new FileOutputStream(new File(path));
            if( fos != null) {

              try {
                int nbytes;
                byte[] blocks = new byte[16384];
                while ((nbytes = inStream.read(blocks)) != -1) {
                  fos.write(blocks, 0, nbytes);
                }
                fos.flush();
              } finally {
                fos.close();
              }

            } else {
              File outFile = new File(path);
              if(outFile.exists()) {
                outFile.delete();
              }
            }
            return null;
          }
        }
      );
    } catch (PrivilegedActionException e) {
      System.err.println("NTNotebook.setStream: " + e.getException());
      // run declares only IOException, so the wrapped exception is always one.
      throw (IOException)e.getException();
    }

  }

  abstract class IOAction implements PrivilegedExceptionAction {
    String path;
    InputStream inStream;

    public IOAction(String path, InputStream inStream) {
      this.path = path;
      this.inStream = inStream;
    }

    @Override
    abstract public Object run() throws IOException;
  }

  private static void setComponentSize(Component comp, int width, int height) {
    if( comp != null) {
      sizeTable.put(comp, new Dimension(width, height));
      EventQueue.invokeLater(new SetComp(comp, sizeTable));
    }
  }

  /**
   * The synchronous NOTEBOOK_SAVE lets the target's listeners fill the map through setStream; the
   * streams are then packed as key, bytes, key, bytes, so two keys give four slots, and a stream
   * that fails to read leaves its pair null at the end. Returns null with no listeners or nothing
   * saved; order follows the Hashtable's enumeration.
   */
  private Object[] getAppletData(Applet target) {

    Object[] data = null;

    if( eventListeners != null) {
      dataStreams = new Hashtable();
      fireNotebookEvent( NTEvent.NOTEBOOK_SAVE, target, null, true);

      int indx = 0;
      int size = dataStreams.size();
      if(size > 0) {
        Enumeration keys = dataStreams.keys();
        data = new Object[size * 2];
        while(keys.hasMoreElements()) {
          Object key = keys.nextElement();
          InputStream stream = (InputStream)dataStreams.get(key);

          try {

            if( stream instanceof ByteArrayInputStream) {
              // For a byte array stream, available is the exact remaining count, so one read takes
              // everything.
              int len = stream.available();
              byte[] buffer = new byte[len];
              stream.read(buffer, 0, buffer.length);
              data[indx++] = key;
              data[indx++] = buffer;
            } else {
              // Other streams are read to their end; available only sizes the first buffer.
              ByteArrayOutputStream baos = new ByteArrayOutputStream(stream.available());
              int nbytes;
              byte[] blocks = new byte[16384];
              while ((nbytes = stream.read(blocks)) != -1) {
                baos.write(blocks, 0, nbytes);
              }
              data[indx++] = key;
              data[indx++] = baos.toByteArray();
            }
          } catch (IOException e) {
            // skip a stream that cannot be read
          }
        }
        dataStreams.clear();
      }
      dataStreams = null;
    }

    return data;
  }

  /**
   * Expects an even-length array of keys and byte arrays like getAppletData's, turns it into
   * streams and delivers a synchronous NOTEBOOK_REVERT to the target's listeners. A null or empty
   * array leaves the map null, so getStream falls back to files. Returns whether any getStream
   * call happened, and false with no listeners.
   */
  private boolean setAppletData(Applet target, Object[] data) {

    dataWasRead = false;

    if( eventListeners != null) {

      int dtlen = (data != null) ? data.length : 0;
      int dtidx = 0;

      if(dtlen > 0) {
        dataStreams = new Hashtable();
        while( dtidx < dtlen) {
          // Operands run left to right: the key comes from dtidx and the bytes from the next slot,
          // two slots per pair.
          dataStreams.put(data[dtidx++], new ByteArrayInputStream((byte[])data[dtidx++]));
        }
      }
      fireNotebookEvent( NTEvent.NOTEBOOK_REVERT, target, null, true);

      if(dataStreams != null) {
        dataStreams.clear();
        dataStreams = null;
      }
    }

    return dataWasRead;
  }

}
