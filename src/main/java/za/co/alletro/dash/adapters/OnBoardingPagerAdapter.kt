/*
 * Supplies onboarding pages to a ViewPager, one page per image resource given to
 * setImageResourceIDs. Each page is inflated from the same layout and gets fixed title and
 * description strings chosen by its position. Pages are added to and removed from the pager
 * directly, and each view is its own page key.
 */
package za.co.alletro.dash.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import za.co.alletro.dash.R
import za.co.alletro.dash.ui.BaseActivity

class OnBoardingPagerAdapter(private val context: BaseActivity) : PagerAdapter() {

    /**
     * The page count equals the size of this list.
     */
    private val animationResourceIDs: MutableList<Int> = mutableListOf()

    private var clickListener: ClickListener? = null

    fun setImageResourceIDs(imageResourceIDs : List<Int>){
        this.animationResourceIDs.clear()
        this.animationResourceIDs.addAll(imageResourceIDs)
        notifyDataSetChanged()
    }

    fun setClickListener(clickListener : ClickListener?){
        this.clickListener = clickListener
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater


        // Inflated without a parent, so the root's layout attributes are dropped and the pager
        // applies its own params in addView.
        val view = inflater.inflate(
            R.layout.item_on_boarding,
            null
        )
        val animationImageView =
            view.findViewById<ImageView>(R.id.onBoardingImageView)



        // The bound check keeps a position past the list from indexing out of range.
        if (position < animationResourceIDs.size){
            animationImageView.setImageResource(animationResourceIDs[position])
        }


        val txtOnBoardTitle = view.findViewById<TextView>(R.id.txtOnBoardTitle)
        val txtOnBoardingDescription = view.findViewById<TextView>(R.id.txtOnBoardingDescription)
        // Only positions 0 and 1 get text, using the third and fourth title and description
        // strings; any later page keeps the layout's default text.
        when(position){
            0 -> {
                txtOnBoardTitle.text = context.getString(R.string.onboarding_title_3)
                txtOnBoardingDescription.text = context.getString(R.string.onboarding_description_3)
            }
            1 -> {
                txtOnBoardTitle.text = context.getString(R.string.onboarding_title_4)
                txtOnBoardingDescription.text = context.getString(R.string.onboarding_description_4)
            }
        }
        val viewPager = container as ViewPager
        // The returned view is the key that isViewFromObject and destroyItem later receive.
        viewPager.addView(view, 0)
        return view
    }

    override fun getCount(): Int {
        return animationResourceIDs.size
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // Identity comparison works because instantiateItem returns the page view itself.
        return view == `object`
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as View)
    }

    interface ClickListener {
        fun onClickCheckItOut()
    }
}
