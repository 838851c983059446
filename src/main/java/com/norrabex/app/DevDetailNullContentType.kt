/*
 * A content-type function that returns null for every item it receives.
 */
package com.norrabex.app

object DevDetailNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
