package com.priraro.mobile.android.inject.spi;

/**
 * Generic view container for finding views in containers.
 *
 */
public interface ViewContainer {

  /**
   * Find a view by its identifier.
   * @param identifier The view's identifier
   * @return The view instance requested or null if cant be found (view container is invalid or
   * the view can't be found).
   */
  <T extends android.view.View> T findViewById(int identifier);
}
