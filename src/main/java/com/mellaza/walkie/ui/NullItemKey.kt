/*
 * Key function that ignores its item and always returns null.
 */
package com.mellaza.walkie.ui

object NullItemKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
