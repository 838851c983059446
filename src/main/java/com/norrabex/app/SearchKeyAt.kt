package com.norrabex.app

class SearchKeyAt(
  private val key: (TokenBasic) -> Any,
  private val items: List<TokenBasic>,
) : (Int) -> Any {
  /**
   * p1 must be a valid index into items, or the lookup throws.
   */
  override fun invoke(p1: Int): Any = key(items[p1])
}
