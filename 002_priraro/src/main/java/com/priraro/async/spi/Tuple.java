/*
 * Immutable holder of up to four typed values, used to return several results at once; the two-
 * and three-value create forms fill their unused slots with null typed as Void.
 */
package com.priraro.async.spi;

public class Tuple<Q, R, S, T> {
  private final Q q;
  private final R r;
  private final S s;
  private final T t;

  /**
   * Protected, so instances come from the create factories or from subclasses.
   */
  protected Tuple(final Q q, final R r, final S s, final T t) {
    this.q = q;
    this.r = r;
    this.s = s;
    this.t = t;
  }

  public static <Q, R> Tuple<Q, R, Void, Void> create(final Q q, final R r) {
    return new Tuple<Q, R, Void, Void>(q, r, null, null);
  }

  public static <Q, R, S> Tuple<Q, R, S, Void> create(final Q q, final R r, final S s) {
    return new Tuple<Q, R, S, Void>(q, r, s, null);
  }

  public static <Q, R, S, T> Tuple<Q, R, S, T> create(final Q q, final R r, final S s, final T t) {
    return new Tuple<Q, R, S, T>(q, r, s, t);
  }

  public Q getParam1() {
    return q;
  }

  public R getParam2() {
    return r;
  }

  public S getParam3() {
    return s;
  }

  public T getParam4() {
    return t;
  }
}
