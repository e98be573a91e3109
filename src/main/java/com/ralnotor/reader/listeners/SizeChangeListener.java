package com.ralnotor.reader.listeners;

/**
 * Both callbacks report new dimensions in pixels; implementers may ignore either one.
 */
public interface SizeChangeListener {
  /**
   * Received on the size change callback.
   *
   * @param buttonHeight New value in pixels.
   */
  public void buttonSizeChanged(int buttonHeight);
  
  /**
   * Received on the size change callback.
   *
   * @param width New value in pixels.
   * @param height New value in pixels.
   */
  public void sizeChanged(int width, int height);
}
