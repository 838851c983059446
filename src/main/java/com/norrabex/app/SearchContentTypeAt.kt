package com.norrabex.app

class SearchContentTypeAt(
  private val contentType: (TokenBasic) -> Any?,
  private val items: List<TokenBasic>,
) : (Int) -> Any? {
  /**
   * The index must lie within items; a null result is passed through.
   */
  override fun invoke(index: Int): Any? = contentType(items[index])
}
