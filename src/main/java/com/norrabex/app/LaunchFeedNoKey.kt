/*
 * Maps every feed item to null, so no per-item value is supplied.
 */
package com.norrabex.app

class LaunchFeedNoKey : (DevFeedItem) -> Any? {
  override fun invoke(item: DevFeedItem): Any? = null
}
