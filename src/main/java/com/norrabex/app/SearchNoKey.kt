package com.norrabex.app

class SearchNoKey : (TokenBasic) -> Any? {
  /**
   * Always returns null, whatever token it is given.
   */
  override fun invoke(p1: TokenBasic): Any? = null
}
