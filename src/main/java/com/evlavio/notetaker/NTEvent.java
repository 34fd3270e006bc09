/*
 * Event object carrying a numeric type code and an optional info string, with the notebook object
 * that raised it as its source. The codes fall into notebook actions (1–2), editing commands
 * (10–13) and text styles (21–22).
 */
package com.evlavio.notetaker;

import java.util.EventObject;

/**
 * NTEvent is a class that defines the event that is sent from NoteTaker
 */

public class NTEvent extends EventObject {

  int type;
  String info;

  public static final int NOTEBOOK_SAVE = 1;
  public static final int NOTEBOOK_REVERT = 2;

  public static final int CUT = 10;
  public static final int COPY = 11;
  public static final int PASTE = 12;
  public static final int SELECT_ALL = 13;

  public static final int ITALIC = 21;
  public static final int BOLD = 22;

  public NTEvent(NTObject source, int type, String info)
  {
    super(source);
    this.type = type;
    this.info = info;
  }

  /**
   * Events built here have null info.
   */
  public NTEvent(NTObject source, int type)
  {
    this(source, type, null);
  }

  public int getType()
  {
    return this.type;
  }

  public String getInfo()
  {
    return this.info;
  }

  public String toString()
  {
    // The info string is left out of the text.
    return getClass().getName() + "[source:"   + getSource() +
                                  ",type:"     + this.type + "]";
  }
}
