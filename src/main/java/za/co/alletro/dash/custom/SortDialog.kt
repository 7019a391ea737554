/*
 * A centred dialog with no title that lists sort option labels in the category-list layout and
 * reports the tapped row's index. Building it also shows it. init inflates the layout, sizes the
 * window to wrap its content on a transparent background and calls show(). Only after that does it
 * look up the list and buttons and wire them. Cancel, the outer layout and a tap outside each
 * close it without calling back.
 */
package za.co.alletro.dash.custom

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.SortDialogAdapter
import za.co.alletro.dash.ui.BaseActivity

/**
 * SortDialog shows the sort options in a list, like CategoriesDialog,
 * returns the selected position
 */
class SortDialog(
    val context: BaseActivity,
    private val sortOptions: List<String>,
    val onCategoryItemClick: OnCategoryItemClick
) : Dialog(context) {

    /**
     * Starts as a blank View so the non-null property has a value before init replaces it with the
     * inflated layout.
     */
    var view: View

    init {
        view = View(context)
        init()
    }

    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        view = LayoutInflater.from(context).inflate(R.layout.dialog_category_list, null)
        setContentView(view)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        val param = WindowManager.LayoutParams()
        // The current window attributes are copied so that only width, height and gravity change.
        param.copyFrom(this.window!!.attributes)
        param.width = WindowManager.LayoutParams.WRAP_CONTENT
        param.height = WindowManager.LayoutParams.WRAP_CONTENT
        param.gravity = Gravity.CENTER
        // A transparent window background lets only the inflated layout's own drawing show.
        this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.window!!.attributes = param
        show()

        // These lookups search the dialog's content view, so they must come after setContentView.
        findViewById<RecyclerView>(R.id.rvCategoryList).layoutManager = LinearLayoutManager(context)
        findViewById<RecyclerView>(R.id.rvCategoryList).adapter = SortDialogAdapter(context, sortOptions, object : SortDialogAdapter.OnCategoryItemClick {
            override fun onCategoryItemClick(pos: Int) {
                // Dismissed before the callback, so the caller's reload runs without this dialog
                // on top.
                dismiss()
                onCategoryItemClick.onCategoryItemClick(pos)
            }
        })
        findViewById<TextView>(R.id.txtCancelDialog).setOnClickListener {
            dismiss()
        }
        findViewById<RelativeLayout>(R.id.llCategory).setOnClickListener {
            dismiss()
        }
    }

    interface OnCategoryItemClick {
        fun onCategoryItemClick(pos: Int)
    }
}
