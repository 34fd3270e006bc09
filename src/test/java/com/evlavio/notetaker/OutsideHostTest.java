package com.evlavio.notetaker;

import static org.junit.Assert.assertThrows;

import java.applet.Applet;

import org.junit.Test;

/** Runs in a JVM of its own, where no native layer is loaded. */
public class OutsideHostTest {

  @Test
  public void notebookAndHostEntryAreRefusedOutsideTheHost() {
    Applet applet = new Applet();
    assertThrows(NoteTakerException.class, () -> NTNotebook.getNotebook(applet));
    assertThrows(NoteTakerException.class, () -> NTEntry.getHostEntry(applet));
  }
}
