/*
 * Maps every token to null, so no per-token value is supplied.
 */
package com.norrabex.app

class SearchNoKey : (TokenBasic) -> Any? {
  override fun invoke(token: TokenBasic): Any? = null
}
