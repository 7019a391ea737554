/*
 * Shows a centred list of product categories and reports the tapped category's id and position
 * through onCategoryItemClick. Construction inflates the layout, shows the dialog and wires the
 * list, the cancel text and the llCategory container, each of which closes it. Unlike
 * CancelOrderDialog, it can be cancelled with back or an outside touch. Its window also watches
 * outside touches itself, and onTouchEvent handles them.
 */
package za.co.alletro.dash.custom

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.StrictMode
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import za.co.alletro.dash.R
import za.co.alletro.dash.adapters.CategoryListDialogAdapter
import za.co.alletro.dash.model.responseModels.ProductCategory
import za.co.alletro.dash.ui.BaseActivity

/**
 * CategoriesDialog initialises and shows all categories in list
 * returns selected cat
 */
class CategoriesDialog(
    val context: BaseActivity,
    private val categoryList: MutableList<ProductCategory>?,
    val onCategoryItemClick: OnCategoryItemClick
) : Dialog(context) {

    var view: View
    private lateinit var scalOut: Animation
    private lateinit var scalIn: Animation

    init {
        view = View(context)
        init()
    }

    @Suppress("DEPRECATION")
    private fun init() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        view = LayoutInflater.from(context).inflate(R.layout.dialog_category_list, null)
        setContentView(view)
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        val screenmetrics = DisplayMetrics()
        context.windowManager.getDefaultDisplay().getMetrics(screenmetrics)
        val width = screenmetrics.widthPixels
        val param = WindowManager.LayoutParams()
        param.copyFrom(this.window!!.attributes)
        param.width = WindowManager.LayoutParams.WRAP_CONTENT
        param.height = WindowManager.LayoutParams.WRAP_CONTENT
        param.gravity = Gravity.CENTER
        this.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        this.window!!.attributes = param

        // FLAG_NOT_TOUCH_MODAL lets touches outside the window reach the windows behind it, and
        // FLAG_WATCH_OUTSIDE_TOUCH still sends this dialog an ACTION_OUTSIDE event for each of
        // them.
        this.window!!.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL)
        this.window!!.setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH)

        val policy = StrictMode.ThreadPolicy.Builder().permitAll().build()
        StrictMode.setThreadPolicy(policy)

        show()
        scalIn = AnimationUtils.loadAnimation(context, R.anim.scale_in_dialog)
        scalOut = AnimationUtils.loadAnimation(context, R.anim.scale_out_dialog)

        show()
        // Cancelling starts the scale-out animation, and its listener dismisses the dialog when
        // the animation ends.
        setOnCancelListener { view.startAnimation(scalOut) }
        scalOut.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                dismiss()
            }

            override fun onAnimationRepeat(animation: Animation) {

            }


        })

        findViewById<RecyclerView>(R.id.rvCategoryList).layoutManager = LinearLayoutManager(context)
        // categoryList is handed to the list adapter as given, including when it is null.
        findViewById<RecyclerView>(R.id.rvCategoryList).adapter = CategoryListDialogAdapter(context, categoryList, object : CategoryListDialogAdapter.OnCategoryItemClick {
            override fun onCategoryItemClick(categoryId: Int, pos: Int) {

                // The dialog is dismissed before the caller's callback runs with the category id
                // and position.
                dismiss()
                onCategoryItemClick.onCategoryItemClick(categoryId, pos)
            }

        }
        )
        findViewById<TextView>(R.id.txtCancelDialog).setOnClickListener {
            dismiss()
        }
        // Tapping the llCategory container also closes the dialog.
        findViewById<RelativeLayout>(R.id.llCategory).setOnClickListener {
            dismiss()
        }

    }

    /**
     * An outside touch starts the scale-out animation, dismisses at once and returns true to
     * consume the event; every other event returns false and is not handled here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {

        if (event.action == MotionEvent.ACTION_OUTSIDE) {
            view.startAnimation(scalOut)
            dismiss()
            return true
        }
        return false
    }

    interface OnCategoryItemClick
    {
        // Receives the category id and its position in the list, after the dialog has already been
        // dismissed.
        fun onCategoryItemClick(categoryId: Int, pos: Int)
    }


}
