/*
 * Drives one sample applet through the Host notebook. main builds a page of three entries and
 * shows Sample on the middle one; Sample's init renames that entry, adds a child under it and
 * registers for notebook events. Host.save then runs Sample's save handler, which writes a note
 * stream, and Host.revert hands that data back so the handler reads it.
 */
package example;

import com.evlavio.notetaker.NTEntry;
import com.evlavio.notetaker.NTEvent;
import com.evlavio.notetaker.NTNotebook;
import com.evlavio.notetaker.NTNotebookEventListener;
import com.evlavio.notetaker.NoteTakerException;

import host.Host;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.nio.file.Files;

/**
 * The example start: plays the host with the stand-in in stubs/, shows a sample applet on an
 * entry, saves and reverts, and prints what came back.
 */
public class Example {

  /** A sample applet: it names its entry, adds a child entry and keeps a note in a stream. */
  public static class Sample extends Applet implements NTNotebookEventListener {
    /**
     * Null until a revert event arrives; main prints it after Host.revert.
     */
    String reverted;

    public void init() {
      try {
        NTEntry entry = NTEntry.getHostEntry(this);
        entry.setText("Sample applet");
        entry.getPage().createEntry(entry).setText("Child entry added by the applet");
        // Without a registered listener Host.save returns null, and main's loop over the saved
        // pairs needs an array.
        NTNotebook.getNotebook(this).addNotebookEventListener(this);
      } catch (NoteTakerException e) {
        System.out.println("init: " + e);
      }
    }

    public Applet getApplet() {
      return this;
    }

    public void notebookEvent(NTEvent event) {
      try {
        NTNotebook notebook = NTNotebook.getNotebook(this);
        if( event.getType() == NTEvent.NOTEBOOK_SAVE) {
          notebook.setStream("note", new ByteArrayInputStream("Saved by the sample applet".getBytes()));
        } else if( event.getType() == NTEvent.NOTEBOOK_REVERT) {
          reverted = new String(notebook.getStream("note").readAllBytes());
        }
      } catch (Exception e) {
        System.out.println("notebookEvent: " + e);
      }
    }
  }

  /**
   * Walks depth first, adding two spaces per level: here it prints First entry, Sample applet, the
   * child four spaces in, then Last entry.
   */
  static void print(NTEntry[] entries, String indent) {
    for(int i = 0; i < entries.length; i++) {
      System.out.println(indent + entries[i].getText());
      print(entries[i].getChildEntries(), indent + "  ");
    }
  }

  public static void main(String[] args) throws Exception {
    Host.open("Example notebook", Files.createTempDirectory("applet-data").toString());
    Host.Node page = Host.add(Host.add(Host.root, "Section"), "Page");
    Host.add(page, "First entry");
    Host.Node entry = Host.add(page, "Applet's entry");
    Host.add(page, "Last entry");

    Sample applet = new Sample();
    Host.show(applet, "Sample", entry);
    System.out.println("Entries of page " + NTEntry.getHostEntry(applet).getPage().getText() + ":");
    print(NTEntry.getHostEntry(applet).getPage().getEntries(), "  ");

    // The array holds key then bytes, here the pair for "note", so the loop steps by two.
    Object[] data = Host.save(applet);
    for(int i = 0; i < data.length; i += 2) {
      System.out.println("Saved " + data[i] + ": " + new String((byte[])data[i + 1]));
    }
    boolean read = Host.revert(applet, data);
    System.out.println("Revert read data: " + read + "; the applet read: " + applet.reverted);
    // The visible frame keeps AWT's event thread running, so main ends the JVM itself.
    System.exit(0);
  }
}
