/*
 * Stand-in for the browser plug-in's applet context, which belongs to the host program and is not
 * rebuilt here: a plain AppletContext that keeps its streams in memory and knows no other applets.
 */
package sun.plugin.viewer.context;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class WebKitAppletContext implements AppletContext {

  private Hashtable streams = new Hashtable();

  public AudioClip getAudioClip(URL url) {
    return Applet.newAudioClip(url);
  }

  public Image getImage(URL url) {
    return Toolkit.getDefaultToolkit().getImage(url);
  }

  public Applet getApplet(String name) {
    return null;
  }

  public Enumeration getApplets() {
    return Collections.emptyEnumeration();
  }

  public void showDocument(URL url) {
  }

  public void showDocument(URL url, String target) {
  }

  public void showStatus(String status) {
  }

  public void setStream(String key, InputStream stream) throws IOException {
    streams.put(key, stream);
  }

  public InputStream getStream(String key) {
    return (InputStream)streams.get(key);
  }

  public Iterator getStreamKeys() {
    return streams.keySet().iterator();
  }
}
