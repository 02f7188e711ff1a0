/*
 * Binds one contact to a select callback as a no-argument handler, playing a text-handle-move
 * haptic before passing the contact on.
 */
package com.mellaza.walkie.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.mellaza.walkie.data.ContactEntry

internal class SelectContactWithHaptic(
    private val haptic: HapticFeedback,
    private val onSelectContact: (ContactEntry) -> Unit,
    private val contact: ContactEntry,
) : () -> Unit {
    override fun invoke() {
        haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        onSelectContact(contact)
    }
}
