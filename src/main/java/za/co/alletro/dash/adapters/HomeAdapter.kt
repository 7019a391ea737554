/*
 * Drives a vertical home screen: row 0 holds an auto-advancing promo slider and a horizontal
 * category strip, and each later row shows one titled product section in its own horizontal list.
 * Callers fill the three data sets through the setters, and each setter replaces its list and
 * redraws every row. Events from the nested product and category adapters come back to this
 * adapter, which forwards them to the one registered ClickListener. A scroll listener asks that
 * listener for more sections when the list reaches its bottom, at most once per setHomeData call.
 */
package za.co.alletro.dash.adapters

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import za.co.alletro.dash.R
import za.co.alletro.dash.helper.SharedPrefManager
import za.co.alletro.dash.model.responseModels.Product
import za.co.alletro.dash.model.responseModels.ProductCategory
import za.co.alletro.dash.model.responseModels.SliderResponse
import za.co.alletro.dash.model.responseModels.home.HomeModel
import za.co.alletro.dash.ui.DashboardActivity

class HomeAdapter(val dashboardActivity: DashboardActivity) : RecyclerView.Adapter<HomeAdapter.CategorisedProductsVH>(), ProductsAdapter.ClickListener,
    CategoriesAdapter.CategoryListener{


    private val adapterListOfSliders: MutableList<SliderResponse> = mutableListOf()

    private val adapterCategoriesLIst: MutableList<ProductCategory> = mutableListOf()

    /**
     * Recreated on each bind of row 0, so it points at the category adapter from the latest bind.
     */
    var categoriesAdapter : CategoriesAdapter? = null

    /**
     * Shared by all holders: each bind of row 0 overwrites it, and resetTimer cancels and reposts
     * whatever runnable it holds at that moment.
     */
    internal lateinit var promoPagerRunnable: Runnable

    /**
     * A Handler built with no arguments uses the creating thread's looper, so the adapter must be
     * built on the main thread for the slider runnable to move views.
     */
    internal var handler = Handler()


    private val homeProductsAdapterList: MutableList<HomeModel> = mutableListOf()

    private var clickListener : ClickListener? = null


    /**
     * One-shot gate for load-more: it is cleared when a request fires and set back to true only by
     * setHomeData.
     */
    var detectScroll : Boolean = true

    companion object{
        /**
         * Delay in milliseconds between slider moves, which is 5 seconds.
         */
        private const val DELAY: Long = 5_000
    }

    fun setHomeSlides(adapterListOfSliders : List<SliderResponse>){
        this.adapterListOfSliders.clear()
        this.adapterListOfSliders.addAll(adapterListOfSliders)
        notifyDataSetChanged()
    }

    fun setHomeCategories(adapterCategoriesLIst : List<ProductCategory>){
        this.adapterCategoriesLIst.clear()
        this.adapterCategoriesLIst.addAll(adapterCategoriesLIst)
        notifyDataSetChanged()
    }

    fun setHomeData(homeProductsAdapterList : List<HomeModel>){
        this.homeProductsAdapterList.clear()
        this.homeProductsAdapterList.addAll(homeProductsAdapterList)
        // Re-arms the load-more gate because a new page of sections has arrived.
        detectScroll = true
        notifyDataSetChanged()
    }

    fun setClickListener(clickListener : ClickListener?){
        this.clickListener = clickListener
    }

    @Synchronized
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Clearing first keeps a reattach from stacking duplicate listeners, but it also removes
        // listeners added to this RecyclerView by other code.
        recyclerView.clearOnScrollListeners()
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener(){
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Request the next page once the list reaches its bottom; the flag is re-armed by setHomeData
                val cache = detectScroll
                // At the bottom with the gate true, the request fires and the gate stays false
                // until setHomeData; anywhere else the saved value is restored.
                detectScroll = false
                // canScrollVertically(1) returns false once nothing is left to scroll downward.
                if (cache && !recyclerView.canScrollVertically(1)){
                    clickListener?.onLoadMoreHomeProducts()
                }else {
                    detectScroll = cache
                }
                super.onScrollStateChanged(recyclerView, newState)
            }
        })
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CategorisedProductsVH {


        val itemView: View
        // Type 0 is the header row; every other type gets the product-section layout.
        if (viewType == 0) {
            itemView = LayoutInflater.from(dashboardActivity).inflate(
                R.layout.item_home_slider_and_categories, parent,
                false
            )
        }else{
            itemView = LayoutInflater.from(dashboardActivity).inflate(
                R.layout.item_home, parent, false)
        }
        return CategorisedProductsVH(
            itemView
        )

    }

    override fun getItemCount(): Int {
        // One extra for the header, so an empty section list still shows the slider and
        // categories.
        return homeProductsAdapterList.size + 1
    }


    override fun onBindViewHolder(holder: CategorisedProductsVH, pos: Int){

        val adapterPosition : Int = holder.adapterPosition

        when (holder.itemViewType) {
            0 -> {
                holder.bindHomeSlider(adapterListOfSliders)
                holder.bindHomeCategories(adapterCategoriesLIst)
            }
            else -> {
                // Sections are shifted by one because of the header, so adapter position 3 shows
                // homeProductsAdapterList[2].
                val homeModel = homeProductsAdapterList[adapterPosition - 1]
                holder.bindView(homeModel)
            }
        }
    }



    override fun getItemViewType(position: Int): Int {
        // Each non-header position returns its own number as view type, so rows 1, 2 and 3 get
        // types 1, 2 and 3 and never share recycled holders, although they use the same layout.
        return if (position == 0)  0 else position
    }

    override fun onIncrementQuantity(
        product: Product, qty: Int,
        incrementQuantityForProductCallBack: () -> Unit, isSubstitute: Boolean
    ) {
        clickListener?.onIncrementQuantity(product, qty, incrementQuantityForProductCallBack)
    }

    override fun onDecrementQuantity(
        product: Product, qty: Int,
        decrementQuantityForProductCallBack: () -> Unit
    ) {
        clickListener?.onDecrementQuantity(product, qty, decrementQuantityForProductCallBack)
    }

    override fun onClickProduct(product: Product) {
        clickListener?.onClickProduct(product)
    }

    override fun onAddToWishlist(product: Product) {
        clickListener?.onAddToWishlist(product)
    }

    override fun onRemoveFromWishlist(product: Product) {
        clickListener?.onRemoveFromWishlist(product)
    }

    override fun onSelectCategory(productCategory: ProductCategory) {
        // Unlike the other forwards, this one asserts a listener is set and throws
        // NullPointerException if none is.
        clickListener!!.onHomeCategorySelected(productCategory)
    }


    inner class CategorisedProductsVH(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * Lets See All report the section this holder last bound; it is null until bindView runs,
         * so a click before then does nothing.
         */
        private var currentHomeModel: HomeModel? = null

        private var pager = itemView.findViewById<ViewPager>(R.id.pager)

        private var dots = itemView.findViewById<TabLayout>(R.id.dots)


        init{
            // The safe call skips wiring when the inflated layout has no txtSeeAll view.
            itemView.findViewById<TextView>(R.id.txtSeeAll)?.setOnClickListener{
                if (currentHomeModel != null){
                    clickListener?.onSeeAllClicked(currentHomeModel!!)
                }

            }
        }

        fun bindHomeSlider(adapterListOfSliders : MutableList<SliderResponse>){


            val adapter = CustomPagerAdapter(
                dashboardActivity, adapterListOfSliders
            )
            pager.adapter = adapter
            // Passing true makes the dots refresh when the pager's adapter changes, so the dot
            // count follows the slide count.
            dots.setupWithViewPager(pager, true)
            // Each call to autoPager posts a delayed advance on the shared handler, and it returns
            // the runnable that resetTimer reschedules.
            promoPagerRunnable = autoPager(adapterListOfSliders.size)
            // Every page change, by a swipe or by the timer, restarts the countdown through
            // resetTimer.
            pager.addOnPageChangeListener(resetTimer)
        }

        fun bindHomeCategories(adapterCategoriesLIst : MutableList<ProductCategory>){
            categoriesAdapter = CategoriesAdapter(dashboardActivity)
            // Category taps reach onSelectCategory above.
            categoriesAdapter!!.setClickListener(this@HomeAdapter)
            categoriesAdapter!!.setCategories(adapterCategoriesLIst)
            itemView.findViewById<RecyclerView>(R.id.rvCategories).layoutManager = LinearLayoutManager(
                dashboardActivity,
                LinearLayoutManager.HORIZONTAL, false
            )
            itemView.findViewById<RecyclerView>(R.id.rvCategories).adapter = categoriesAdapter
        }


        fun bindView(homeModel: HomeModel){
            currentHomeModel = homeModel
            itemView.findViewById<TextView>(R.id.sectionTitle).text = homeModel.name
            // A new ProductsAdapter is created on every bind, and its events return through this
            // adapter's overrides.
            val adapter = ProductsAdapter(dashboardActivity)



            // Cart products are passed on only when both the stored cart and its product list are
            // non-null.
            SharedPrefManager.getCartData(dashboardActivity)?.let {
                if (it.products != null){
                    adapter.setCartData(SharedPrefManager.getCartData(dashboardActivity)!!.products!!)
                }
            }

            itemView.findViewById<RecyclerView>(R.id.rvProducts).layoutManager = LinearLayoutManager(dashboardActivity, LinearLayoutManager.HORIZONTAL, false)
            itemView.findViewById<RecyclerView>(R.id.rvProducts).adapter = adapter

            if (homeModel.products != null){
                adapter.setProducts(homeModel.products!!.toMutableList())
            }
            adapter.setClickListener(this@HomeAdapter)

        }



        private val resetTimer = object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // Cancelling before reposting leaves a single pending advance, so the slider waits
                // a full DELAY after any page change.
                handler.removeCallbacks(promoPagerRunnable)
                handler.postDelayed(promoPagerRunnable, DELAY)
            }
        }

        // Moves the slider to the next page, wrapping back to the first after the last
        private fun autoPager(size: Int): Runnable {

            var counter = 0
             var adapterRunnable = Runnable {
                 // Counting starts from the pager's current page, so a manual swipe is respected;
                 // with 3 slides, page 2 wraps to 0 and page 1 goes to 2.
                 counter = pager?.currentItem ?: 0
                 if (counter == size - 1){
                     counter = 0
                 }else{
                     counter++
                 }
                 try {
                     pager?.setCurrentItem(counter, true)
                 } catch (e: Exception) {
                     e.printStackTrace()
                 }

            }
            // Only the first advance is scheduled here; later advances follow because each
            // setCurrentItem fires onPageSelected, and that reposts the runnable.
            handler.postDelayed(adapterRunnable, DELAY)

            return adapterRunnable
        }
    }

    interface ClickListener{
        fun onIncrementQuantity(
            product: Product, qty: Int,
            incrementQuantityForProductCallBack: () -> Unit
        )

        fun onDecrementQuantity(
            product: Product, qty: Int,
            decrementQuantityForProductCallBack: () -> Unit
        )

        fun onClickProduct(product: Product)

        fun onAddToWishlist(product: Product)
        fun onRemoveFromWishlist(product: Product)
        fun onHomeCategorySelected(productCategory: ProductCategory)
        fun onSeeAllClicked(homeModel: HomeModel)
        fun onLoadMoreHomeProducts()
    }
}
