/*
 * Feeds a ViewPager with one slide per SliderResponse. Each slide is inflated from item_home_pager
 * and shows the slide's image, or a placeholder drawable when imageURL is empty. instantiateItem
 * adds the inflated view to the container and returns that view as the page key, which
 * isViewFromObject and destroyItem then compare and remove.
 */
package za.co.alletro.dash.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.viewpager.widget.PagerAdapter

import com.facebook.drawee.view.SimpleDraweeView

import za.co.alletro.dash.R
import za.co.alletro.dash.model.responseModels.SliderResponse

class CustomPagerAdapter(val context: Context, val details: List<SliderResponse>) :
    PagerAdapter() {
    private var inflater: LayoutInflater? = null

    override fun getCount(): Int = details.size

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Both this method and destroyItem cast the key to RelativeLayout, so the inflated
        // layout's root must be a RelativeLayout or the cast throws.
        return view === obj as RelativeLayout
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater!!.inflate(R.layout.item_home_pager, container, false)
        val imgFlag = itemView.findViewById(R.id.promotion_image) as SimpleDraweeView
        if (details[position].imageURL.isNotEmpty()) {
            imgFlag.setImageURI(details[position].imageURL)
            // Tapping a slide currently does nothing
            imgFlag.setOnClickListener {
            }
        } else {
            imgFlag.setActualImageResource(R.drawable.oc_placeholder)
        }
        container.addView(itemView)
        return itemView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as RelativeLayout)
    }
}
