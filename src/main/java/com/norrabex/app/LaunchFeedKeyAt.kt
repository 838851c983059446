package com.norrabex.app

class LaunchFeedKeyAt(
  private val key: (DevFeedItem) -> Any,
  private val items: List<DevFeedItem>,
) : (Int) -> Any {
  /**
   * The index must lie within items, or the lookup throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
