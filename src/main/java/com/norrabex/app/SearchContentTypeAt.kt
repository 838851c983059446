package com.norrabex.app

class SearchContentTypeAt(
  private val contentType: (TokenBasic) -> Any?,
  private val items: List<TokenBasic>,
) : (Int) -> Any? {
  /**
   * p1 must be a valid index into items; a null result is passed through.
   */
  override fun invoke(p1: Int): Any? = contentType(items[p1])
}
