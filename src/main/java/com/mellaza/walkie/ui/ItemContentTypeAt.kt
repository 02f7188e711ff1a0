/*
 * Turns a list index into contentType of the item at that position.
 */
package com.mellaza.walkie.ui

class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
