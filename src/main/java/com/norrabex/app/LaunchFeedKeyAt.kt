package com.norrabex.app

class LaunchFeedKeyAt(
  private val key: (DevFeedItem) -> Any,
  private val items: List<DevFeedItem>,
) : (Int) -> Any {
  /**
   * p1 must be a valid index into items, or the lookup throws.
   */
  override fun invoke(p1: Int): Any = key(items[p1])
}
