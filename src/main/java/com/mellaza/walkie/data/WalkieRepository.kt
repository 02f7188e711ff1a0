/*
 * Holds one app-wide WalkieUiState in a StateFlow. Callers observe state, and changes go through
 * update, which applies the transform atomically against concurrent writers.
 */
package com.mellaza.walkie.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object WalkieRepository {
    private val _state = MutableStateFlow(WalkieUiState())
    val state: StateFlow<WalkieUiState> = _state.asStateFlow()

    fun update(transform: (WalkieUiState) -> WalkieUiState) {
        _state.update(transform)
    }
}
