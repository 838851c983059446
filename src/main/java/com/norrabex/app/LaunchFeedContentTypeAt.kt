package com.norrabex.app

class LaunchFeedContentTypeAt(
  private val contentType: (DevFeedItem) -> Any?,
  private val items: List<DevFeedItem>,
) : (Int) -> Any? {
  /**
   * The index must lie within items; a null result is passed through.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
