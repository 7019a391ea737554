/*
 * Collects a special instruction note for one cart product in a bottom sheet and hands it to a
 * listener. The note field is prefilled from saved preferences, and the confirm button passes
 * non-blank text to the listener and then closes the sheet. A sheet that has no listener dismisses
 * itself in onCreate.
 */
package za.co.alletro.dash.fragments.cart

import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import za.co.alletro.dash.R
import za.co.alletro.dash.helper.Functions
import za.co.alletro.dash.helper.PrefUtils
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.ui.DashboardActivity

class AddSpecialInstructionsFragment(
    host: DashboardActivity? = null,
    val product: Product = Product(),
    private val addSpecialInstructionsListener: AddSpecialInstructions? = null
) : BottomSheetDialogFragment() {

    // A sheet the framework recreates has no host and uses the activity it is attached to.
    val dashboardActivity: DashboardActivity by lazy { host ?: activity as DashboardActivity }

    /**
     * Receives the text exactly as typed, untrimmed, together with the sheet's product, and only
     * after a confirm with non-blank text.
     */
    interface AddSpecialInstructions {
        fun onAddInstructions(instructions: String, product: Product)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated sheet has no product or listener for the note, so it closes.
        if (addSpecialInstructionsListener == null) dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_add_special_instructions, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Prefill the note when this product is among the saved products with notes
        if (PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity) != null) {
            val productWithNotes = PrefUtils.getSubstitutesAndProductNoteData(dashboardActivity).productsWithNotes
            // The !! calls mean that productsWithNotes, and each entry in it, must be non-null
            // whenever saved data exists; an empty list leaves the field blank.
            if (productWithNotes!!.isNotEmpty()) {
                for (mProduct in productWithNotes) {
                    // Products are matched by ID, and the text set is this sheet's own
                    // product.note, so several matching entries just set the same text again.
                    if (mProduct!!.ID == product.ID) {
                        view?.findViewById<EditText>(R.id.edtAddSpecialInstructions)?.setText(product.note)
                    }
                }
            }
        }

        view?.findViewById<EditText>(R.id.edtAddSpecialInstructions)?.imeOptions = EditorInfo.IME_ACTION_DONE
        // Plain text without the multi-line flag lets the keyboard show the Done action set above
        // instead of a newline key.
        view?.findViewById<EditText>(R.id.edtAddSpecialInstructions)?.setRawInputType(InputType.TYPE_CLASS_TEXT)
        view?.findViewById<TextView>(R.id.txtConfirmInstructions)
            ?.setOnClickListener {
                val instructions =
                    view.findViewById<EditText>(R.id.edtAddSpecialInstructions).text.toString()
                // isBlank treats empty and whitespace-only text as missing, so '   ' shows the
                // toast and keeps the sheet open.
                if (instructions.isBlank()) {
                    Functions.showToast(dashboardActivity, "Please insert instructions", 0)
                } else {
                    addSpecialInstructionsListener?.onAddInstructions(instructions, product)
                    dismiss()
                }
            }
    }

    /**
     * The theme passed here comes from getTheme below, so the sheet is styled by
     * BottomSheetDialogTheme.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return BottomSheetDialog(requireContext(), theme)
    }

    override fun getTheme() = R.style.BottomSheetDialogTheme
}
