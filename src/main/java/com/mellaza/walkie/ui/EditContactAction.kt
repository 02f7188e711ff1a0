/*
 * Binds one contact to an edit callback, giving a no-argument handler that passes that contact on.
 */
package com.mellaza.walkie.ui

import com.mellaza.walkie.data.ContactEntry

internal class EditContactAction(
    private val onEditContact: (ContactEntry) -> Unit,
    private val contact: ContactEntry,
) : () -> Unit {
    override fun invoke() {
        onEditContact(contact)
    }
}
