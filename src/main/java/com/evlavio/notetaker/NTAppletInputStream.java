/*
 * Input stream over an open file stream whose reads run inside privileged actions, so the file can
 * be read on behalf of applet code with narrower permissions. Closing this stream closes the file.
 * A failed read prints the underlying IOException to standard error and rethrows it; the inherited
 * three-argument read goes through read() one byte at a time.
 */
package com.evlavio.notetaker;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

class NTAppletInputStream extends InputStream {
  FileInputStream stream;
  byte[] buffer;

  protected NTAppletInputStream(FileInputStream inStream) {
    stream = inStream;
  }

  /**
  * read - reads from the wrapped file stream inside a
  * privileged block so that the file access is permitted
  * regardless of the calling applet's permissions.
  */
  public int read() throws IOException {
    Object result = null;

    try {
      result = AccessController.doPrivileged(
        new PrivilegedExceptionAction() {
          @Override
          public Object run() throws IOException {
            int bytesRead = stream.read();
            return new Integer(bytesRead);
          }
        }
      );

    } catch (PrivilegedActionException e) {
      System.err.println("NTAppletInputStream.read: " + e.getException());
      // The action's run declares only IOException, so the wrapped checked exception is one and
      // this cast holds.
      throw (IOException)e.getException();
    }

    return (result != null) ? ((Integer)result).intValue() : 0;
  }

  public int read(byte[] bArray) throws IOException {
    Object result = null;
    // The array is kept in a field so the anonymous action can fill it; the count returned is the
    // file stream's, which is -1 at end of file.
    buffer = bArray;

    try {
      result = AccessController.doPrivileged(
        new PrivilegedExceptionAction() {
          @Override
          public Object run() throws IOException {
            int totalBytesRead = stream.read(buffer);
            return new Integer(totalBytesRead);
          }
        }
      );

    } catch (PrivilegedActionException e) {
      System.err.println("NTAppletInputStream.read: " + e.getException());
      throw (IOException)e.getException();
    }

    return (result != null) ? ((Integer)result).intValue() : 0;
  }

  public void close() throws IOException {
    stream.close();
  }
}
