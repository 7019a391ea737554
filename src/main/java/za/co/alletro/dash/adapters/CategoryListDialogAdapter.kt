/*
 * Lists category names for a dialog, hides the divider under the last row, and reports the tapped
 * category's ID and position through OnCategoryItemClick. The list is fixed at construction, and a
 * null list shows no rows.
 */
package za.co.alletro.dash.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import za.co.alletro.dash.R
import za.co.alletro.dash.model.responseModels.ProductCategory
import za.co.alletro.dash.ui.BaseActivity

class CategoryListDialogAdapter(
    val context: BaseActivity,
    private val categoryList: List<ProductCategory>?,
    private val onCategoryItemClick: OnCategoryItemClick
) :
    RecyclerView.Adapter<CategoryListDialogAdapter.CategoryVH>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoryVH {
        val v =
            LayoutInflater.from(context).inflate(R.layout.item_category_list_dialog, parent, false)
        return CategoryVH(v)
    }
    override fun getItemCount(): Int {
        return categoryList?.size ?: 0
    }

    override fun onBindViewHolder(holder: CategoryVH, position: Int) {
        // Visibility is set in both branches because recycled holders keep their old state. For
        // three items, only position 2 gets GONE and positions 0 and 1 show the divider.
        if (categoryList != null && position == categoryList.size - 1) {
            holder.dividerView.visibility = View.GONE
        } else {
            holder.dividerView.visibility = View.VISIBLE
        }
        // The listener captures the position from this bind and looks the category up again when
        // tapped.
        holder.itemView.setOnClickListener {
            categoryList?.get(position)?.let { category ->onCategoryItemClick.onCategoryItemClick(category.ID, position)
            }
        }
        categoryList?.get(position)?.let {
            holder.txtCategoryName.text = it.name
        }
    }

    inner class CategoryVH(view: View) : RecyclerView.ViewHolder(view) {
        var txtCategoryName: TextView = view.findViewById(R.id.txtCategoryName)
        var dividerView: View = view.findViewById(R.id.view_category)
    }

    interface OnCategoryItemClick {
        fun onCategoryItemClick(categoryId: Int, pos: Int)
    }
}
