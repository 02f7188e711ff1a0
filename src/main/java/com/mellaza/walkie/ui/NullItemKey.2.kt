package com.mellaza.walkie.ui

/**
 * Key function that returns null for every item, whatever its type.
 */
object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
