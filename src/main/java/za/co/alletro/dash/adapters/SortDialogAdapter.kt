/*
 * Shows sort option strings as dialog rows, one per string, with a divider under every row except
 * the last. Tapping a row reports its position to OnCategoryItemClick.
 */
package za.co.alletro.dash.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.co.alletro.dash.R
import za.co.alletro.dash.ui.BaseActivity

class SortDialogAdapter(
    val context: BaseActivity,
    private val sortOptions: List<String>,
    private val onCategoryItemClick: OnCategoryItemClick
) : RecyclerView.Adapter<SortDialogAdapter.SortVH>() {

    interface OnCategoryItemClick {
        fun onCategoryItemClick(pos : Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SortVH {
        return SortVH(
            LayoutInflater.from(context).inflate(R.layout.item_category_list_dialog, parent, false)
        )
    }

    override fun getItemCount(): Int = sortOptions.size

    override fun onBindViewHolder(holder: SortVH, position: Int) {
        // Visibility is set in both branches because a recycled holder may still carry the
        // previous row's setting.
        if (position == sortOptions.size - 1){
            holder.viewCategory.visibility= View.GONE
        }else{
            holder.viewCategory.visibility= View.VISIBLE
        }
        holder.txtCategoryName.text = sortOptions[position]
        // The position is captured at bind time, and a new listener replaces the old one on each
        // bind.
        holder.itemView.setOnClickListener {
            onCategoryItemClick.onCategoryItemClick(position)
        }
    }

    inner class SortVH(view: View) : RecyclerView.ViewHolder(view) {
        var txtCategoryName: TextView = view.findViewById(R.id.txtCategoryName)
        var viewCategory: View = view.findViewById(R.id.view_category)
    }

}
