package com.mellaza.walkie.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

private fun readFingerHeld(fingerHeld: MutableState<Boolean>): Boolean {
    return fingerHeld.value
}

private fun writeFingerHeld(fingerHeld: MutableState<Boolean>, held: Boolean) {
    fingerHeld.value = held
}

private fun readPressDepth(pressDepth: State<Dp>): Float {
    // Returns the raw dp number, not pixels.
    return pressDepth.value.value
}

// Keeps the first six characters; a full six-character id is shown as two groups of three.
fun formatSixDigits(id: String): String {
    var clean = id.take(6)
    // Shorter input, including empty, comes back unsplit; "1234567" becomes "123 456".
    if (clean.length == 6) {
        clean = clean.substring(0, 3) + " " + clean.substring(3, 6)
    }
    return clean
}
