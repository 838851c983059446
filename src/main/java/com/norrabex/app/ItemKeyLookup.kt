/*
 * Maps an index to the key of the list item at that index.
 */
package com.norrabex.app

class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
