package com.priraro.api;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Identifier of an entity or service. The canonical form is
 * "magnet:/&lt;domain&gt;/&lt;collection&gt;/&lt;entity type&gt;/&lt;id&gt;", e.g.
 * "magnet:/MAGNET/users/user/@me"; shorter paths give, from the end: id, entity type, collection
 * ("magnet:/&lt;collection&gt;/&lt;id&gt;" for two segments).
 */
public final class MagnetUri {

  public static final String SCHEME = "magnet";

  private final URI uri;

  private final String domain;

  private final String collection;

  private final String entityType;

  private final String id;

  private MagnetUri(URI uri) {
    this.uri = uri;
    String path = null == uri.getPath() ? "" : uri.getPath();
    String[] parts = path.startsWith("/") ? path.substring(1).split("/") : path.split("/");
    int n = parts.length;
    id = n > 0 && !parts[n - 1].isEmpty() ? parts[n - 1] : null;
    entityType = n >= 3 ? parts[n - 2] : null;
    collection = n >= 3 ? parts[n - 3] : n == 2 ? parts[0] : null;
    domain = n >= 4 ? parts[n - 4] : null;
  }

  public static MagnetUri create(String uri) {
    return new MagnetUri(URI.create(uri));
  }

  public static MagnetUri create(URL url) {
    try {
      return new MagnetUri(url.toURI());
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public static MagnetUri create(String serviceOrCollection, String id) {
    return ofPath("/" + serviceOrCollection + "/" + id);
  }

  public static MagnetUri create(String collection, String entityType, String domain, String id) {
    return ofPath("/" + domain + "/" + collection + "/" + entityType + "/" + id);
  }

  private static MagnetUri ofPath(String path) {
    try {
      return new MagnetUri(new URI(SCHEME, null, path, null));
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(e);
    }
  }

  public URI getUri() {
    return uri;
  }

  public String getCollectionName() {
    return collection;
  }

  public String getEntityType() {
    return entityType;
  }

  public String getDomain() {
    return domain;
  }

  public String getId() {
    return id;
  }

  /**
   * @return the last segment of the path
   */
  public String getTail() {
    return id;
  }

  /**
   * Pattern match: every part of this URI that is set and not "*" must equal that of candidate.
   */
  public boolean matches(MagnetUri candidate) {
    return null != candidate && matches(domain, candidate.domain)
        && matches(collection, candidate.collection) && matches(entityType, candidate.entityType)
        && matches(id, candidate.id);
  }

  private static boolean matches(String pattern, String value) {
    return null == pattern || "*".equals(pattern) || pattern.equals(value);
  }

  @Override
  public boolean equals(Object obj) {
    return obj instanceof MagnetUri && uri.equals(((MagnetUri) obj).uri);
  }

  @Override
  public int hashCode() {
    return uri.hashCode();
  }

  @Override
  public String toString() {
    return uri.toString();
  }
}
