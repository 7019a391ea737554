/*
 * Shows product categories as rows with an icon and a name, and reports the tapped category to a
 * listener. The owner fills the list through setCategories and registers a CategoryListener
 * through setClickListener or the public field. Each holder stores the category it last bound, and
 * its single click handler forwards that category to the listener when the row is tapped.
 */
package za.co.alletro.dash.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.facebook.drawee.view.SimpleDraweeView

import za.co.alletro.dash.R
import za.co.alletro.dash.model.responseModels.ProductCategory
import za.co.alletro.dash.ui.DashboardActivity

class CategoriesAdapter(val dashboardActivity: DashboardActivity) :
    RecyclerView.Adapter<CategoriesAdapter.CategoriesVH>() {

    /**
     * Adapter-owned copy of the categories. setCategories replaces it wholesale, so later changes
     * to the caller's list are not seen until setCategories is called again.
     */
    private val categoriesAdapterList: MutableList<ProductCategory> = mutableListOf()
    public var categoryListener: CategoryListener? = null

    fun setClickListener(listener: CategoryListener) {
        this.categoryListener = listener
    }

    fun setCategories(categories: List<ProductCategory>) {
        categoriesAdapterList.clear()
        categoriesAdapterList.addAll(categories)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategoriesVH {
        val v =
            LayoutInflater.from(dashboardActivity).inflate(R.layout.item_category, parent, false)
        return CategoriesVH(v);
    }


    override fun getItemCount(): Int {
        return categoriesAdapterList.size
    }

    override fun onBindViewHolder(holder: CategoriesVH, position: Int) {
        val category: ProductCategory = categoriesAdapterList[holder.adapterPosition]
        holder.bindCategory(category)
    }

    /**
     * Each position gets its own view type, so the RecyclerView only reuses a holder for the same
     * position it was created for.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    inner class CategoriesVH(view: View) : RecyclerView.ViewHolder(view) {

        var productCategory: ProductCategory? = null

        init {
            // The handler is set once per holder. It reads productCategory at tap time, so it
            // targets whichever category was bound last, and does nothing before the first bind.
            itemView.setOnClickListener {
                productCategory?.let { it1 ->
                    categoryListener!!.onSelectCategory(
                        it1
                    )
                }
            }
        }

        fun bindCategory(category: ProductCategory) {
            this.productCategory = category
            itemView.findViewById<SimpleDraweeView>(R.id.categoryIcon)
                .setImageURI(productCategory?.imageURL)
            itemView.findViewById<TextView>(R.id.txtCategoryName).text = productCategory?.name
        }
    }


    interface CategoryListener {
        fun onSelectCategory(productCategory: ProductCategory)
    }
}
