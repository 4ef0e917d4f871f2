/*
 * Alert with a single OK button showing a text; create() puts the text in the fragment arguments,
 * which survive recreation, and shows the dialog under the tag "message".
 */
package com.callavia.android.base

import android.app.AlertDialog
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

class DialogSimpleMessage : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?) = AlertDialog.Builder(requireContext())
        .setMessage(requireArguments().getString("message"))
        .setPositiveButton(android.R.string.ok, null)
        .create()

    companion object {
        fun create(message: String, manager: FragmentManager) =
            DialogSimpleMessage().apply { arguments = bundleOf("message" to message) }.show(manager, "message")
    }
}
