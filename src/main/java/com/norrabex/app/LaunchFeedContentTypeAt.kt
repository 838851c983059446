package com.norrabex.app

class LaunchFeedContentTypeAt(
  private val contentType: (DevFeedItem) -> Any?,
  private val items: List<DevFeedItem>,
) : (Int) -> Any? {
  /**
   * p1 must be a valid index into items; a null result is passed through.
   */
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}
