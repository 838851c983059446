package com.norrabex.app

class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? {
        val all = items
        return contentType(all[index])
    }
}
