package com.priraro.model.impl;

import com.priraro.model.api.Resource;
import com.priraro.model.api.ResourceNode;
import com.priraro.model.api.projection.ResourceProjection;

import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * One page of a collection sent over REST, with the URL of the next page.
 * @param <A> the class of the elements as sent (e.g. URL of an entity)
 * @param <B> the class of the elements they stand for
 */
public class RestGenericCollection<A, B> {

  /** What the elements are. */
  public enum Type {
    ENTITY(Resource.class), NODE(ResourceNode.class), PROJECTION(ResourceProjection.class);

    private final Class<?> storedClass;

    Type(Class<?> storedClass) {
      this.storedClass = storedClass;
    }

    public Class<?> getStoredClass() {
      return storedClass;
    }
  }

  private final Type type;
  private final List<A> page;
  private final int startPos;
  private final int pageSize;
  private final int totalSize;
  private final URL nextPageUrl;
  private final boolean byValue;

  public RestGenericCollection(Type type, List<A> page, int startPos, int pageSize, int totalSize,
      URL nextPageUrl, boolean byValue) {
    this.type = type;
    this.page = Collections.unmodifiableList(page);
    this.startPos = startPos;
    this.pageSize = pageSize;
    this.totalSize = totalSize;
    this.nextPageUrl = nextPageUrl;
    this.byValue = byValue;
  }

  public Type getType() {
    return type;
  }

  public List<A> getPage() {
    return page;
  }

  public int getStartPos() {
    return startPos;
  }

  public int getPageSize() {
    return pageSize;
  }

  public int getTotalSize() {
    return totalSize;
  }

  /** The next page, or null on the last one. */
  public URL getNextPageUrl() {
    return nextPageUrl;
  }

  /** Whether the elements are the values themselves rather than links to them. */
  public boolean isByValue() {
    return byValue;
  }
}
