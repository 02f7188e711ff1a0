/*
 * Binds one station to onToggleFavorite, giving a no-argument callback that toggles that station's
 * favorite.
 */
package com.mellaza.walkie.ui

import com.mellaza.walkie.data.FmStation

private class FavoriteToggleClick(
    private val onToggleFavorite: (FmStation) -> Unit,
    private val station: FmStation,
) : () -> Unit {
    override fun invoke() {
        onToggleFavorite(station)
    }
}
