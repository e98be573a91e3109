package com.ralnotor.reader.listeners;

/**
 * This callback gets called when user reaches end of bread crumb trail and
 * what action to take is pass in with 'nextAction' parameter.
 */
public interface EndBreadCrumbTrailListener {
  /**
   * The chosen value is passed to onEndBreadCrumbTrailListener, and the receiver decides what to
   * show from it.
   */
  public enum NextAction {
    DO_NOTHING,

    // Let manager jump to add bookmark view.
    SHOW_ADD_BOOKMARK,

    // Let manager jump to jump-to view.
    SHOW_JUMPTO_VIEW,
  }
  
  /**
   * Received at the end of bread crumb trail.
   *
   * @param nextAction The next action to be taken.
   */
  public void onEndBreadCrumbTrailListener(NextAction nextAction);
}
