/*
 * A bottom sheet that shows the bitmap in imgPreview above a caption box. Send reads the caption
 * as typed, hands it to onSend and then dismisses. Close calls onDismiss and then dismisses.
 * Closing by back or by a swipe calls neither listener method, because only the two buttons call
 * the listener.
 */
package za.co.alletro.dash.fragments

import android.app.Dialog
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import za.co.alletro.dash.R

/**
 * Shows a picked photo with a caption field before it is sent. Send passes the caption to the
 * listener and closes the sheet; close only closes it.
 */
class ImagePreviewFragment(
    private val bitmap: Bitmap,
    private val dismissListener: DismissListener
) : BottomSheetDialogFragment() {

    interface DismissListener {
        fun onDismiss()
        fun onSend(caption: String)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_image_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<ImageView>(R.id.imgPreview)?.setImageBitmap(bitmap)
        view.findViewById<TextView>(R.id.txtSend)?.setOnClickListener {
            // The caption is read at tap time, so an empty field gives an empty string, not null.
            // The listener runs before dismiss, while the view still exists.
            dismissListener.onSend(view.findViewById<EditText>(R.id.edtCaption).text.toString())
            dismiss()
        }
        view.findViewById<ImageView>(R.id.imgClose)?.setOnClickListener {
            // Same order as Send: the listener runs first, then the sheet closes.
            dismissListener.onDismiss()
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // theme comes from getTheme below, so the sheet uses BottomSheetDialogTheme.
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun getTheme() = R.style.BottomSheetDialogTheme
}
