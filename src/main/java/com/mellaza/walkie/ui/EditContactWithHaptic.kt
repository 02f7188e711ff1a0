/*
 * Binds one contact to an edit callback as a no-argument handler that adds long-press haptic
 * feedback.
 */
package com.mellaza.walkie.ui

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.mellaza.walkie.data.ContactEntry

internal class EditContactWithHaptic(
    private val haptic: HapticFeedback,
    private val onEditContact: (ContactEntry) -> Unit,
    private val contact: ContactEntry,
) : () -> Unit {
    override fun invoke() {
        // Feedback plays before the callback runs, so it still fires if the callback throws.
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onEditContact(contact)
    }
}
