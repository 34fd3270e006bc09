/*
 * Stand-in for the host notebook program, which embeds the JVM and is not rebuilt here. host.c
 * passes each native method of the library on to the static method of the same name below, which
 * works on one in-memory notebook. The host's own part: show an applet on a page entry and call
 * the library's hooks, as a native layer would, from a thread other than the event thread.
 */
package host;

import com.evlavio.notetaker.NTNotebook;
import com.evlavio.notetaker.NTObject;
import com.evlavio.notetaker.NoteTakerException;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class Host {

  static {
    System.load(new File("target/libnthost.so").getAbsolutePath());
  }

  static long lastIdent = 0;

  /**
   * The notebook (depth 0), a section (1), a page (2) or an entry (3 and below). Values are kept
   * under the host's own property names: displayName, title or contents for the text, then
   * pageNumber, backgroundColor, category, selected, bold, tabInterval and tabIntervals.
   */
  public static class Node {
    public final long ident = ++lastIdent;
    public final Node parent;
    public final ArrayList kids = new ArrayList();
    public final Hashtable values = new Hashtable();

    Node(Node parent) {
      this.parent = parent;
    }

    int depth() {
      return (parent == null) ? 0 : parent.depth() + 1;
    }

    Node page() {
      return (depth() <= 2) ? this : parent.page();
    }

    String textName() {
      return new String[] {"displayName", "title", "title", "contents"}[Math.min(depth(), 3)];
    }

    public Object get(String name) {
      return values.get(name);
    }
  }

  public static Node root;
  public static Font font;
  public static boolean editable;
  static String dataPath;
  static Hashtable nodes;
  static int pageCount;
  static final Node NONE = new Node(null);

  /** Applet to {page ident, entry ident}, as appletAdded reported them. */
  public static Hashtable placed;
  public static Applet focused;
  public static Node shown;
  public static Vector edited;
  /** Library object to the native property names whose change events it enabled. */
  public static IdentityHashMap enabled;

  static AWTEventListener finder;

  /** Makes the one notebook, with its applet data under dataPath, and returns it. */
  public static Node open(String name, String dataPath) {
    Host.dataPath = dataPath;
    root = new Node(null);
    root.values.put("displayName", name);
    font = new Font("Serif", Font.PLAIN, 12);
    editable = true;
    nodes = new Hashtable();
    pageCount = 0;
    edited = new Vector();
    placed = new Hashtable();
    enabled = new IdentityHashMap();
    return root;
  }

  /** Adds a section to the notebook, a page to a section, or an entry to a page or an entry. */
  public static Node add(Node parent, String text) {
    Node n = new Node(parent);
    parent.kids.add(n);
    nodes.put(new Long(n.ident), n);
    n.values.put(n.textName(), text);
    if( n.depth() == 2) {
      n.values.put("pageNumber", new Integer(++pageCount));
      n.values.put("backgroundColor", Color.white);
    }
    return n;
  }

  /** Sets a value as the host's user would, and fires it to the objects that enabled its events. */
  public static void change(Node n, String name, Object value) {
    Object old = n.values.put(name, value);
    for(Iterator i = new ArrayList(enabled.keySet()).iterator(); i.hasNext(); ) {
      NTObject obj = (NTObject)i.next();
      if( node(obj) == n && ((Vector)enabled.get(obj)).contains(name)) {
        obj.firePropertyChange(name, old, value);
      }
    }
  }

  /** Shows the applet on a page entry: finder on the toolkit, stub, window, init and start. */
  public static Frame show(Applet applet, String name, String pageId, String entryId) throws Exception {
    if( finder == null) {
      finder = (AWTEventListener)construct("com.evlavio.applet.NTAppletFinder");
      Toolkit.getDefaultToolkit().addAWTEventListener(finder, AWTEvent.CONTAINER_EVENT_MASK);
    }
    final Hashtable params = new Hashtable();
    params.put("notebookPath", root.get("displayName"));
    params.put("name", name);
    if( pageId != null) params.put("pageId", pageId);
    if( entryId != null) params.put("entryId", entryId);
    AppletStub stub = new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return null; }
      public URL getCodeBase() { return null; }
      public String getParameter(String key) { return (String)params.get(key); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    };
    applet.setStub((AppletStub)construct("com.evlavio.applet.NTAppletStub", stub, applet));
    Frame frame = new Frame(name);
    frame.add(applet);
    frame.setSize(300, 200);
    frame.setVisible(true);
    applet.init();
    applet.start();
    return frame;
  }

  public static Frame show(Applet applet, String name, Node entry) throws Exception {
    return show(applet, name, "" + entry.page().ident, "" + entry.ident);
  }

  // The library's hooks

  /** The save: the applet's listeners' streams as {key, bytes, ...}. */
  public static Object[] save(Applet applet) throws Exception {
    return (Object[])hook(NTNotebook.getNotebook(applet), "getAppletData", applet);
  }

  /** The revert: hands data to the applet's listeners; true when they read it. */
  public static boolean revert(Applet applet, Object[] data) throws Exception {
    return ((Boolean)hook(NTNotebook.getNotebook(applet), "setAppletData", applet, data)).booleanValue();
  }

  /** A notebook event for the applet's listeners; a NOTEBOOK_SAVE with a path saves there. */
  public static void fire(Applet applet, int type, String path) throws Exception {
    hook(NTNotebook.getNotebook(applet), "fireNotebookEvent", new Integer(type), applet, path);
  }

  public static void resize(Component comp, int width, int height) throws Exception {
    hook(NTNotebook.class, "setComponentSize", comp, new Integer(width), new Integer(height));
  }

  /** Deletes a page or an entry, as the host's user does, and tells each applet's notebook. */
  public static void delete(Node n) throws Exception {
    unlink(n);
    Long ident = new Long(n.ident);
    for(Iterator i = placed.keySet().iterator(); i.hasNext(); ) {
      NTNotebook nb = NTNotebook.getNotebook((Applet)i.next());
      if( n.depth() == 2) {
        hook(nb, "pageDeleted", ident);
      } else {
        hook(hook(nb, "getPage", new Long(n.page().ident)), "entryDeleted", ident);
      }
    }
  }

  static void unlink(Node n) {
    for(Iterator i = new ArrayList(n.kids).iterator(); i.hasNext(); ) {
      unlink((Node)i.next());
    }
    n.parent.kids.remove(n);
    nodes.remove(new Long(n.ident));
  }

  static Object construct(String className, Object... args) throws Exception {
    Constructor c = Class.forName(className).getDeclaredConstructors()[0];
    c.setAccessible(true);
    return c.newInstance(args);
  }

  /** Calls the private member of that name and argument count on target, or on a class. */
  static Object hook(Object target, String name, Object... args) throws Exception {
    for(Class c = (target instanceof Class) ? (Class)target : target.getClass(); c != null; c = c.getSuperclass()) {
      Method[] methods = c.getDeclaredMethods();
      for(int i = 0; i < methods.length; i++) {
        if( methods[i].getName().equals(name) && methods[i].getParameterCount() == args.length) {
          methods[i].setAccessible(true);
          try {
            return methods[i].invoke(target, args);
          } catch (InvocationTargetException e) {
            throw (Exception)e.getCause();
          }
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  // The native layer: the library's object comes first

  static Node node(Object obj) {
    if( obj instanceof NTNotebook) {
      return root;
    }
    Node n = null;
    try {
      n = (Node)nodes.get(hook(obj, "getIdent"));
    } catch (Exception e) {
      // no such node
    }
    return (n != null) ? n : NONE;
  }

  /** The node a changing call works on; refused for an unknown ident or a read-only notebook. */
  static Node edit(Object obj) throws NoteTakerException {
    Node n = node(obj);
    if( n == NONE || !editable) {
      throw new NoteTakerException("Cannot change this object");
    }
    return n;
  }

  static long[] idents(Object obj) {
    ArrayList kids = node(obj).kids;
    long[] idents = new long[kids.size()];
    for(int i = 0; i < idents.length; i++) {
      idents[i] = ((Node)kids.get(i)).ident;
    }
    return idents;
  }

  static void appletAdded(Object finder, Applet applet, String path, int page, int entry) {
    placed.put(applet, new long[] {page, entry});
  }

  static void setPropertyChangeEventsEnabled(Object obj, String name, boolean b) {
    Vector names = (Vector)enabled.get(obj);
    if( names == null) {
      enabled.put(obj, names = new Vector());
    }
    names.remove(name);
    if( b) {
      names.add(name);
    }
  }

  static void appletHasFocus(Object cls, Applet applet) {
    // the library calls it with null to learn whether the host is there
    if( applet != null) {
      focused = applet;
    }
  }

  static int getSectionCount(Object obj) { return root.kids.size(); }
  static long[] getSectionIdents(Object obj) { return idents(obj); }
  static Font getEntryFont(Object obj) { return font; }
  static boolean isNotebookEditable(Object obj) { return editable; }
  static String getAppletDataPath(Object obj) { return dataPath; }
  static int getPageCount(Object obj) { return node(obj).kids.size(); }
  static long[] getPageIdents(Object obj) { return idents(obj); }
  static Color getBackground(Object obj) { return (Color)node(obj).get("backgroundColor"); }
  static int getEntryCount(Object obj) { return node(obj).kids.size(); }
  static long[] getEntryIdents(Object obj) { return idents(obj); }
  static int getChildCount(Object obj) { return node(obj).kids.size(); }
  static long[] getChildIdents(Object obj) { return idents(obj); }
  static void show(Object obj) { shown = node(obj); }
  static void setPageEdited(Object obj) { edited.add(new Long(node(obj).ident)); }
  static String getCategory(Object obj) { return (String)node(obj).get("category"); }
  static boolean isSelected(Object obj) { return Boolean.TRUE.equals(node(obj).get("selected")); }

  static String getText(Object obj) {
    Node n = node(obj);
    return (String)n.get(n.textName());
  }

  static int getPageNumber(Object obj) {
    Integer number = (Integer)node(obj).get("pageNumber");
    return (number != null) ? number.intValue() : 0;
  }

  static long getSectionIdent(Object obj) {
    Node n = node(obj);
    return (n.depth() == 2) ? n.parent.ident : -1;
  }

  static long getParentIdent(Object obj) {
    Node n = node(obj);
    return (n.depth() > 3) ? n.parent.ident : -1;
  }

  static long createEntry(Object page, long parentIdent) throws NoteTakerException {
    Node p = edit(page);
    Node parent = (parentIdent < 0) ? p : (Node)nodes.get(new Long(parentIdent));
    if( parent == null || parent.page() != p) {
      throw new NoteTakerException("No such parent entry on this page");
    }
    return add(parent, "").ident;
  }

  static void deleteEntry(Object page, long ident) throws NoteTakerException {
    deleteEntries(page, new long[] {ident});
  }

  static void deleteEntries(Object page, long[] idents) throws NoteTakerException {
    Node p = edit(page);
    for(int i = 0; i < idents.length; i++) {
      Node n = (Node)nodes.get(new Long(idents[i]));
      if( n == null || n.depth() < 3 || n.page() != p) {
        throw new NoteTakerException("No such entry on this page");
      }
      unlink(n);
    }
  }

  static void setText(Object entry, String text) throws NoteTakerException {
    change(edit(entry), "contents", text);
  }

  static void setURL(Object entry, URL url) throws NoteTakerException {
    Node n = edit(entry);
    try (InputStream in = url.openStream()) {
      change(n, "contents", new String(in.readAllBytes()));
    } catch (java.io.IOException e) {
      throw new NoteTakerException("Cannot read " + url + ": " + e);
    }
  }

  static void setHTML(Object entry, String html) throws NoteTakerException {
    Node n = edit(entry);
    final StringBuffer text = new StringBuffer();
    try {
      new ParserDelegator().parse(new StringReader(html), new HTMLEditorKit.ParserCallback() {
        public void handleText(char[] data, int pos) {
          text.append(data);
        }
      }, true);
    } catch (java.io.IOException e) {
      throw new NoteTakerException("Cannot read the HTML: " + e);
    }
    change(n, "contents", text.toString());
  }

  static void setCategory(Object entry, String category) throws NoteTakerException {
    change(edit(entry), "category", category);
  }

  static void setSelected(Object entry, boolean b) throws NoteTakerException {
    change(edit(entry), "selected", Boolean.valueOf(b));
  }

  static void setBold(Object entry, boolean b) { change(node(entry), "bold", Boolean.valueOf(b)); }
  static void setTabInterval(Object entry, float f) { change(node(entry), "tabInterval", new Float(f)); }
  static void setTabIntervals(Object entry, float[] f) { change(node(entry), "tabIntervals", f); }

  static long getAppletPageIdent(Object cls, Applet applet) {
    long[] place = (long[])placed.get(applet);
    return (place != null) ? place[0] : -1;
  }

  static long getAppletEntryIdent(Object cls, Applet applet) {
    long[] place = (long[])placed.get(applet);
    return (place != null) ? place[1] : -1;
  }
}
