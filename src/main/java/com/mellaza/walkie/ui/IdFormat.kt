package com.mellaza.walkie.ui

// Keeps the first six characters; a full six-character id is shown as two groups of three.
fun formatSixDigits(id: String): String {
    var clean = id.take(6)
    // Shorter input, including empty, comes back unsplit; "1234567" becomes "123 456".
    if (clean.length == 6) {
        clean = clean.substring(0, 3) + " " + clean.substring(3, 6)
    }
    return clean
}
