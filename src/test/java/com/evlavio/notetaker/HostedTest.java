/*
 * Checks the library through applets that Host shows on page entries: first one test per use, then
 * the rules those uses rest on. Host keeps its notebook in static fields that Host.open resets, so
 * setUp builds a fresh notebook for each test. It holds one section with Page (entries Host, then
 * Second with a Child) and Other page (Elsewhere), and shows the shared applet, named Tester, on
 * Host. Recorder records the notebook events it gets, settle waits until queued deliveries have
 * run, and tearDown disposes every frame that setUp or show opened.
 */
package com.evlavio.notetaker;

import static org.junit.Assert.*;

import com.evlavio.applet.NTAppletContext;

import host.Host;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each use of the library through an applet that the host stand-in shows on an entry, then the
 * rules those uses rest on.
 */
public class HostedTest {

  /**
   * Each test gets a new folder, and setUp puts the applet data under its data subfolder.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Kept so tests can compare the library's results with host idents and delete nodes as the
   * host's user would.
   */
  Host.Node page, hostNode, secondNode;
  Applet applet = new Applet();
  /**
   * Every frame opened through setUp or show, so tearDown can dispose them all.
   */
  Vector frames = new Vector();

  /** A listener of an applet's notebook; on a save it writes k, on a revert it reads k. */
  static class Recorder implements NTNotebookEventListener {
    /**
     * Not final: one test reassigns it after registering, so getApplet then answers another
     * applet.
     */
    Applet applet;
    Vector types = new Vector();
    /**
     * Starts true and is ANDed on each event, so a single delivery off the event thread leaves it
     * false.
     */
    boolean onEventThread = true;
    String read;
    boolean editable = true;
    Exception refused;

    Recorder(Applet applet) throws NoteTakerException {
      this.applet = applet;
      // Registering here means that constructing a Recorder is enough to receive the applet's
      // events.
      NTNotebook.getNotebook(applet).addNotebookEventListener(this);
    }

    public Applet getApplet() {
      return applet;
    }

    public void notebookEvent(NTEvent event) {
      types.add(event.getType());
      onEventThread &= EventQueue.isDispatchThread();
      try {
        NTNotebook nb = NTNotebook.getNotebook(applet);
        if( event.getType() == NTEvent.NOTEBOOK_SAVE) {
          nb.setStream("k", bytes("v"));
        } else if( event.getType() == NTEvent.NOTEBOOK_REVERT) {
          // During a revert the stream read returns the data handed to Host.revert. The write that
          // follows is expected to fail, and its exception lands in refused.
          read = text(nb.getStream("k"));
          editable = nb.isEditable();
          nb.setStream("k", bytes("w"));
        }
      } catch (Exception e) {
        refused = e;
      }
    }
  }

  static InputStream bytes(String s) {
    return new ByteArrayInputStream(s.getBytes());
  }

  static String text(InputStream in) throws IOException {
    // A missing stream gives null instead of a NullPointerException, so tests can assert a key is
    // absent.
    return (in != null) ? new String(in.readAllBytes()) : null;
  }

  /** Lets timers and the event thread deliver what was queued. */
  static void settle() throws Exception {
    // The sleep lets timer-driven deliveries fire; invokeAndWait on an empty task returns only
    // after everything queued before it has run on the event thread.
    Thread.sleep(300);
    EventQueue.invokeAndWait(() -> { });
  }

  Applet show(String name, String pageId, String entryId) throws Exception {
    Applet a = new Applet();
    // Takes raw id strings, so tests can place an applet with made-up or null ids.
    frames.add(Host.show(a, name, pageId, entryId));
    return a;
  }

  @Before
  public void setUp() throws Exception {
    Host.open("Test notebook", tmp.newFolder("data").getPath());
    Host.Node section = Host.add(Host.root, "Section");
    page = Host.add(section, "Page");
    hostNode = Host.add(page, "Host");
    secondNode = Host.add(page, "Second");
    Host.add(secondNode, "Child");
    Host.add(Host.add(section, "Other page"), "Elsewhere");
    frames.add(Host.show(applet, "Tester", hostNode));
  }

  @After
  public void tearDown() {
    for(int i = 0; i < frames.size(); i++) {
      ((Frame)frames.get(i)).dispose();
    }
  }

  NTPage otherPage() throws Exception {
    // Section 0's second page is Other page, which does not hold the applet's entry.
    return NTNotebook.getNotebook(applet).getSections()[0].getPages()[1];
  }

  // One test for each use of the library

  @Test
  public void finderReportsAddedApplets() throws Exception {
    // Host.placed holds what the finder reported. A pageId that is not a number, with no entryId,
    // is reported as -1, -1.
    assertArrayEquals(new long[] {page.ident, hostNode.ident}, (long[])Host.placed.get(applet));
    Applet other = show("Other", "x", null);
    assertArrayEquals(new long[] {-1, -1}, (long[])Host.placed.get(other));
  }

  @Test
  public void sameNotebookEachTime() throws Exception {
    assertSame(NTNotebook.getNotebook(applet), NTNotebook.getNotebook(applet));
  }

  @Test
  public void hostEntryIsCachedAndRefusedWhenPlacedNowhere() throws Exception {
    NTEntry entry = NTEntry.getHostEntry(applet);
    assertEquals("Host", entry.getText());
    assertSame(entry, NTEntry.getHostEntry(applet));
    Applet nowhere = show("Nowhere", null, null);
    // An applet shown with neither id has no host entry, so the lookup throws instead of returning
    // null.
    assertThrows(NoteTakerException.class, () -> NTEntry.getHostEntry(nowhere));
  }

  @Test
  public void browseTheNotebook() throws Exception {
    NTNotebook nb = NTNotebook.getNotebook(applet);
    NTSection section = nb.getSections()[0];
    NTPage[] pages = section.getPages();
    NTEntry host = NTEntry.getHostEntry(applet);
    NTEntry[] entries = pages[0].getEntries();
    NTEntry child = entries[1].getChildEntries()[0];
    assertEquals("Test notebook", nb.getText());
    assertEquals(Host.font, nb.getEntryFont());
    assertEquals("Section", section.getText());
    assertEquals(2, section.getChildCount());
    // Host numbers pages in creation order across the notebook: Page is 1, Other page is 2.
    assertEquals(2, pages[1].getPageNumber());
    assertEquals(Color.white, pages[0].getBackground());
    assertSame(host, entries[0]);
    assertEquals("Child", child.getText());
    assertEquals(1, entries[1].getChildCount());
    assertEquals("1#" + hostNode.ident, host.getWebNotebookId());
    assertTrue(host.isValid());
    // walking up from an entry reaches its page, section and notebook
    assertSame(entries[1], child.getParent());
    // Host is a top-level entry, so it has no parent entry, only its page as parent.
    assertNull(host.getParentEntry());
    assertSame(pages[0], host.getParent());
    assertSame(section, pages[0].getParent());
    assertSame(nb, section.getParent());
  }

  @Test
  public void editAnEntry() throws Exception {
    NTEntry entry = NTEntry.getHostEntry(applet);
    entry.setText("New text");
    assertEquals("New text", entry.getText());
    File file = tmp.newFile();
    Files.writeString(file.toPath(), "From a URL");
    entry.setURL(file.toURI().toURL());
    assertEquals("From a URL", entry.getText());
    entry.setHTML("<p>Hello <b>world</b>!</p>");
    // Only the text of the markup is kept: the tags around "world" are dropped.
    assertEquals("Hello world!", entry.getText());
    entry.setCategory("todo");
    assertEquals("todo", entry.getCategory());
    entry.setSelected(true);
    assertTrue(entry.isSelected());
    entry.setBold(true);
    entry.setTabInterval(2f);
    entry.setTabIntervals(new float[] {1f, 3f});
    // These values are read straight from the host node, since the test reads them back through no
    // getter.
    assertEquals(Boolean.TRUE, hostNode.get("bold"));
    assertEquals(2f, hostNode.get("tabInterval"));
    assertArrayEquals(new float[] {1f, 3f}, (float[])hostNode.get("tabIntervals"), 0f);
    entry.show();
    assertSame(hostNode, Host.shown);
    entry.getPage().show();
    assertSame(page, Host.shown);
  }

  @Test
  public void createAndDeleteEntries() throws Exception {
    NTEntry host = NTEntry.getHostEntry(applet);
    NTPage p = host.getPage();
    assertTrue(p.isEditable());
    // The page and new entries are editable, but the applet's own entry is not.
    assertFalse(host.isEditable());
    NTEntry top = p.createEntry();
    NTEntry child = p.createEntry(top);
    NTEntry grandchild = p.createEntry(child);
    assertTrue(top.isEditable());
    assertSame(top, child.getParentEntry());
    // Counts only top-level entries, Host, Second and top, so child and grandchild are not
    // included.
    assertEquals(3, p.getEntryCount());
    p.deleteEntry(child);
    assertFalse(child.isValid());
    // Deleting an entry invalidates its whole subtree.
    assertFalse(grandchild.isValid());
    assertEquals(0, top.getChildCount());
    // Index 1 is Second; after deleting it together with top, only Host is left, hence the count
    // of 1.
    NTEntry second = p.getEntries()[1];
    p.deleteEntries(new NTEntry[] {top, second});
    assertFalse(second.isValid());
    assertEquals(1, p.getEntryCount());
    // A burst of edits on the event thread, as an applet makes them.
    EventQueue.invokeAndWait(() -> { p.setEdited(); p.setEdited(); p.setEdited(); });
    settle();
    // Three edits in one burst are reported to the host once, after a delay that settle waits out.
    assertEquals(List.of(page.ident), Host.edited);
  }

  @Test
  public void appletDataFiles() throws Exception {
    NTNotebook nb = NTNotebook.getNotebook(applet);
    nb.setStream("state", bytes("abc"));
    // The stream is stored as a file under the data path, in a folder named after the applet and a
    // file named after the key.
    assertTrue(new File(tmp.getRoot(), "data/Tester/state").isFile());
    assertEquals("abc", text(nb.getStream("state")));
    assertEquals("state", nb.getStreamKeys().next());
    InputStream in = nb.getStream("state");
    in.close();
    assertThrows(IOException.class, in::read);
    // This key needs state to be a folder, but state is a file, so the write fails.
    assertThrows(IOException.class, () -> nb.setStream("state/under-a-file", bytes("x")));
  }

  @Test
  public void contextStreamsAreTheNotebooks() throws Exception {
    // The applet context is the library's, and its streams share the store with the notebook's.
    NTAppletContext context = (NTAppletContext)applet.getAppletContext();
    context.setStream("ctx", bytes("xyz"));
    assertEquals("xyz", text(NTNotebook.getNotebook(applet).getStream("ctx")));
    assertEquals("xyz", text(context.getStream("ctx")));
  }

  @Test
  public void saveCollectsTheListenersStreams() throws Exception {
    // With no listener registered, there is nothing to save and the result is null.
    assertNull(Host.save(applet));
    Recorder recorder = new Recorder(applet);
    Object[] data = Host.save(applet);
    assertEquals("k", data[0]);
    assertEquals("v", new String((byte[])data[1]));
    assertTrue(recorder.onEventThread);
    File dir = tmp.newFolder();
    // A save event given a path writes the listeners' streams as files under path/Tester.
    Host.fire(applet, NTEvent.NOTEBOOK_SAVE, dir.getPath());
    settle();
    assertEquals("v", Files.readString(new File(dir, "Tester/k").toPath()));
  }

  @Test
  public void revertHandsTheDataToTheApplet() throws Exception {
    Recorder recorder = new Recorder(applet);
    assertTrue(Host.revert(applet, new Object[] {"k", "back".getBytes()}));
    assertEquals("back", recorder.read);
    // While the revert runs the notebook reads as not editable, so the recorder's write was
    // refused with an IOException. Once it ends, the notebook is editable again.
    assertFalse(recorder.editable);
    assertTrue(recorder.refused instanceof IOException);
    assertTrue(NTNotebook.getNotebook(applet).isEditable());
  }

  @Test
  public void commandsReachOnlyTheTargetAppletsListeners() throws Exception {
    Recorder kept = new Recorder(applet);
    Recorder removed = new Recorder(applet);
    Recorder elsewhere = new Recorder(applet);
    elsewhere.applet = new Applet();
    NTNotebook.getNotebook(applet).removeNotebookEventListener(removed);
    // The command is delivered asynchronously; settle waits for it before the listeners are
    // checked.
    Host.fire(applet, NTEvent.CUT, null);
    settle();
    assertEquals(List.of(NTEvent.CUT), kept.types);
    assertTrue(kept.onEventThread);
    assertTrue(removed.types.isEmpty());
    assertTrue(elsewhere.types.isEmpty());
  }

  @Test
  public void propertyChangesReachListenersUnderJavaNames() throws Exception {
    NTEntry entry = NTEntry.getHostEntry(applet);
    Vector seen = new Vector();
    PropertyChangeListener listener = e -> seen.add(e.getPropertyName() + "=" + e.getNewValue()
                                                   + ":" + EventQueue.isDispatchThread());
    entry.addPropertyChangeListener("text", listener);
    // The Java name text maps to the host's contents for an entry. The first listener enables that
    // host name's events.
    assertEquals(List.of("contents"), Host.enabled.get(entry));
    Host.change(hostNode, "contents", "Changed");
    settle();
    // A host-side change comes back under the Java name, on the event thread.
    assertEquals(List.of("text=Changed:true"), seen);
    entry.removePropertyChangeListener("text", listener);
    assertEquals(List.of(), Host.enabled.get(entry));
  }

  @Test
  public void focusInsideAnAppletIsReported() throws Exception {
    NTNotebook.getNotebook(applet);
    Button button = new Button("Inside");
    applet.add(button);
    applet.validate();
    button.requestFocus();
    // Polls for up to about five seconds (50 × 100 ms) for the focus report to arrive.
    for(int i = 0; i < 50 && Host.focused != applet; i++) {
      Thread.sleep(100);
    }
    assertSame(applet, Host.focused);
  }

  @Test
  public void resizeOnTheEventThread() throws Exception {
    Host.resize(applet, 120, 80);
    // Checked on the event thread, after the resize queued there has run.
    EventQueue.invokeAndWait(() -> assertEquals(new Dimension(120, 80), applet.getSize()));
  }

  @Test
  public void hostSideDeletionsInvalidate() throws Exception {
    NTEntry host = NTEntry.getHostEntry(applet);
    NTPage p = host.getPage();
    NTEntry second = p.getEntries()[1];
    // Host.delete tells every applet in Host.placed, including this one placed nowhere.
    show("Bystander", null, null);
    Host.delete(secondNode);
    assertFalse(second.isValid());
    assertEquals(1, p.getEntries().length);
    Host.delete(page);
    assertFalse(p.isValid());
    assertFalse(host.isValid());
    // Once the page is gone, the cached host entry and page are dropped and fresh objects are
    // returned.
    assertNotSame(host, NTEntry.getHostEntry(applet));
    assertNotSame(p, NTEntry.getHostEntry(applet).getPage());
  }

  // The rules those uses rest on

  @Test
  public void readOnlyNotebookRefusesChanges() throws Exception {
    NTEntry host = NTEntry.getHostEntry(applet);
    NTPage p = host.getPage();
    NTEntry second = p.getEntries()[1];
    // A host-wide flag that makes every changing call refuse; the next Host.open resets it.
    Host.editable = false;
    assertFalse(p.isEditable());
    assertThrows(NoteTakerException.class, () -> p.createEntry());
    assertThrows(NoteTakerException.class, () -> p.deleteEntry(second));
    assertThrows(NoteTakerException.class, () -> host.setText("x"));
    // Stream writes are refused with an IOException, not a NoteTakerException.
    assertThrows(IOException.class, () -> NTNotebook.getNotebook(applet).setStream("k", bytes("v")));
    assertTrue(second.isValid());
  }

  @Test
  public void hostEntryAndOtherPagesAreRefused() throws Exception {
    NTEntry host = NTEntry.getHostEntry(applet);
    NTPage p = host.getPage();
    NTEntry second = p.getEntries()[1];
    NTEntry elsewhere = otherPage().getEntries()[0];
    assertThrows(NoteTakerException.class, () -> p.deleteEntry(host));
    // The whole batch is refused: Second, listed before the host entry, stays valid.
    assertThrows(NoteTakerException.class, () -> p.deleteEntries(new NTEntry[] {second, host}));
    assertTrue(second.isValid());
    assertThrows(NoteTakerException.class, () -> p.createEntry(elsewhere));
    // Only the applet's own page is editable; other pages refuse new entries.
    assertFalse(otherPage().isEditable());
    assertThrows(NoteTakerException.class, () -> otherPage().createEntry());
  }

  @Test
  public void keysAndNamesThatLeaveTheirFolderGetNoFile() throws Exception {
    NTNotebook nb = NTNotebook.getNotebook(applet);
    assertThrows(FileNotFoundException.class, () -> nb.setStream("../escaped", bytes("x")));
    assertNull(nb.getStream("../escaped"));
    // An applet named ".." would put its data folder outside the data path, so it can neither
    // write nor list keys.
    NTNotebook outside = NTNotebook.getNotebook(show("..", "1", "1"));
    assertThrows(FileNotFoundException.class, () -> outside.setStream("k", bytes("x")));
    assertNull(outside.getStreamKeys());
    assertFalse(new File(tmp.getRoot(), "escaped").exists());
  }

  @Test
  public void propertyEventsTurnOnWithTheFirstListenerAndOffWithTheLast() throws Exception {
    NTNotebook nb = NTNotebook.getNotebook(applet);
    NTPage p = NTEntry.getHostEntry(applet).getPage();
    PropertyChangeListener first = e -> { };
    PropertyChangeListener second = e -> { };
    nb.addPropertyChangeListener("text", first);
    p.addPropertyChangeListener("background", first);
    p.addPropertyChangeListener("background", second);
    p.removePropertyChangeListener("background", first);
    // Java names map to host names, displayName for the notebook and backgroundColor for a page.
    // The page's name stays enabled while any listener remains, and is cleared only when the last
    // one is removed.
    assertEquals(List.of("displayName"), Host.enabled.get(nb));
    assertEquals(List.of("backgroundColor"), Host.enabled.get(p));
    p.removePropertyChangeListener("background", second);
    assertEquals(List.of(), Host.enabled.get(p));
  }
}
