package com.priraro.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * A located resource. Subclasses that are not backed by a java.net.URL pass null and override the
 * methods.
 */
public class Url {

  private final URL url;

  public Url(URL url) {
    this.url = url;
  }

  /**
   * @return true when the resource can be opened
   */
  public boolean exists() {
    try {
      openStream().close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public String getPath() {
    return url.getPath();
  }

  /**
   * @return the last segment of the path
   */
  public String getName() {
    String path = getPath();
    return path.substring(path.lastIndexOf('/') + 1);
  }

  public InputStream openStream() throws IOException {
    return url.openStream();
  }

  @Override
  public String toString() {
    return String.valueOf(url);
  }
}
