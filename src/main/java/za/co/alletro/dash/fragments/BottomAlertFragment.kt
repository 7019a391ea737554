/*
 * A bottom sheet alert. The title and message passed in fill the fragment_bottom_alert layout, and
 * OK closes the sheet. Every close goes through the onDismiss override, which tells the listener.
 * onCreateDialog and getTheme together make it a BottomSheetDialog styled with
 * BottomSheetDialogTheme.
 */
package za.co.alletro.dash.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import za.co.alletro.dash.R

/**
 * Bottom sheet with a title, a message and an OK button. The listener's onDismiss runs however
 * the sheet is closed: OK, back, or a swipe or tap outside.
 */
class BottomAlertFragment(
    private val title: String?,
    private val message: String?,
    private val dismissListener: DismissListener
) : BottomSheetDialogFragment() {

    interface DismissListener {
        fun onDismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_bottom_alert, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A null title or message leaves its TextView empty. A view missing from the layout is
        // skipped by the safe call.
        view.findViewById<TextView>(R.id.txtAlertTitle)?.text = title
        view.findViewById<TextView>(R.id.txtAlertMessage)?.text = message
        view.findViewById<TextView>(R.id.txtAlertOk)?.setOnClickListener {
            // dismiss() leads to onDismiss below, so OK needs no direct listener call.
            dismiss()
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after super, so the fragment's own dismissal handling is done before the listener
        // runs.
        dismissListener.onDismiss()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // theme comes from getTheme below.
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun getTheme() = R.style.BottomSheetDialogTheme
}
