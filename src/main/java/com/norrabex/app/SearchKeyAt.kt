package com.norrabex.app

class SearchKeyAt(
  private val key: (TokenBasic) -> Any,
  private val items: List<TokenBasic>,
) : (Int) -> Any {
  /**
   * The index must lie within items, or the lookup throws.
   */
  override fun invoke(index: Int): Any = key(items[index])
}
