package com.mellaza.walkie.ui

/**
 * Turns a per-item span function into the index-based form a lazy grid asks for, passing the
 * grid's scope through unchanged.
 */
class ItemSpanProvider(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Any?) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: kotlin.collections.List<Any?>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, index: Int): androidx.compose.foundation.lazy.grid.GridItemSpan = span(scope, items[index])
}
