/*
 * Shows a swipeable full-screen preview of gallery items and hands a set of chosen URIs back to
 * the caller. ResultContract packs the item list, mode, start position, limit and earlier
 * selection into intent extras; the lazy properties read them back, and parseResult unpacks
 * "uri_list". Each item becomes a VideoPage or ImagePage kept in fragments and served by a
 * ViewPager2 adapter, with currentIndex tracking the visible page. In multi-select mode the
 * checkbox edits checkedUris, and every edit rewrites the pending result, while single mode
 * returns only the current item on confirm. finish() fades the chrome and waits for the current
 * page's exit callback before the Activity really closes.
 */
package com.galbelix.school.ui.gallery

import android.animation.ArgbEvaluator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.galbelix.school.R
import com.galbelix.school.databinding.PreviewBinding

class PreviewActivity : AppCompatActivity() {

    private lateinit var mBinding: PreviewBinding

    /**
     * Read once on first access; the !! throws if the caller left out the extra, and each element
     * is cast to ItemInfo.
     */
    private val itemInfos by lazy { intent.getParcelableArrayExtra("item_info")!!.map { it as GalleryActivity.ItemInfo } }

    private val isSingle by lazy {
        intent.getBooleanExtra("single", false)
    }

    private val maxCount by lazy {
        // Defaults to 1 when the extra is absent; the checkbox uses it to cap how many items can
        // be selected.
        intent.getIntExtra("max_count",1)
    }

    private val checkedUris by lazy {
        // Mutable copy of the caller's earlier selection that the checkbox edits and that becomes
        // the returned list; being a set, checking a URI again adds no duplicate.
        intent.getParcelableArrayExtra("checked_set")!!.map { it as Uri }.toMutableSet()
    }

    /**
     * One page per entry of itemInfos, in the same order, so a pager position indexes both lists.
     */
    private val fragments = mutableListOf<PreviewPage>()

    private var currentIndex = 0

    /**
     * Overridden so every close path, back button and confirm included, first plays a 300 ms fade:
     * the background goes from black to transparent and the bars go from alpha 1 to 0.
     */
    override fun finish() {
        val anim = ValueAnimator()
        anim.duration = 300
        val backgroundColorValues = PropertyValuesHolder.ofInt(
            "backgroundColor", ResourcesCompat.getColor(resources,
                R.color.black, null), 0).apply {
            setEvaluator(ArgbEvaluator())
        }
        val alphaValues = PropertyValuesHolder.ofFloat(
            "alpha", 1f, 0f
        )
        anim.setValues(backgroundColorValues,alphaValues)
        anim.addUpdateListener { applyAnimatedAlpha(anim, it) }
        anim.start()
        // super.finish() runs only once the current page signals that its exit is done; the zero
        // transition then suppresses the system window animation.
        fragments[currentIndex].runOnExit {
            super.finish()
            overridePendingTransition(0,0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mBinding = PreviewBinding.inflate(layoutInflater)
        setContentView(mBinding.root)
        // Set before the pager is built, because the initial setCurrentItem and the show logic
        // below both read it.
        currentIndex = intent.getIntExtra("position",0)

        itemInfos.forEach {
            fragments.add(if (it.isVideo) VideoPage(it) else ImagePage(it))
        }
        mBinding.backButton.setOnClickListener(::onBackClicked)
        // Keeps up to 3 pages on each side alive, so nearby fragments stay created while swiping.
        mBinding.viewPager.offscreenPageLimit = 3
        // The adapter returns the prebuilt fragments instead of creating new ones, so the list and
        // the pager agree on count and order.
        mBinding.viewPager.adapter = object : FragmentStateAdapter(this){
            override fun getItemCount(): Int {
                return fragments.size
            }

            override fun createFragment(position: Int): Fragment {
                return fragments[position]
            }
        }
        mBinding.viewPager.setCurrentItem(currentIndex, false)
        // Keeps currentIndex, which finish, the checkbox and confirm all read, in step with
        // swipes.
        mBinding.viewPager.registerOnPageChangeCallback(object :
            ViewPager2.OnPageChangeCallback(){
            override fun onPageSelected(position: Int) {
                currentIndex = position
                updatePageIndicator()
            }
        })

        // Fades the top bar and footer in
        fun show(){
            val anim = ValueAnimator.ofFloat(0f, 1f)
            anim.duration = 200
            anim.addUpdateListener {
                mBinding.topBar.alpha = anim.animatedValue as Float
                mBinding.relativelayoutFooter.alpha = anim.animatedValue as Float
            }
            anim.start()
        }
        // If the pager has not been laid out yet, waiting for its layout lets the current page
        // exist before it is asked when it is ready; the listener removes itself so show runs only
        // once.
        if (!ViewCompat.isLaidOut(mBinding.viewPager)
            || mBinding.viewPager.isLayoutRequested){
            mBinding.viewPager.addOnLayoutChangeListener(object : View.OnLayoutChangeListener{
                override fun onLayoutChange(
                    v: View,
                    left: Int,
                    top: Int,
                    right: Int,
                    bottom: Int,
                    oldLeft: Int,
                    oldTop: Int,
                    oldRight: Int,
                    oldBottom: Int
                ) {
                    v.removeOnLayoutChangeListener(this)
                    fragments[currentIndex].runWhenReady(::show)
                }
            })
        }else{
            fragments[currentIndex].runWhenReady(::show)
        }

        // An empty listener still makes the bar clickable, so taps on it are consumed here and do
        // not fall through.
        mBinding.topBar.setOnClickListener {

        }
        mBinding.finishText.setOnClickListener(::onConfirmClicked)
        mBinding.relativelayoutFooter.setOnClickListener {

        }
        // Single mode shows the confirm text at once with no count and hides the footer.
        if (isSingle){
            mBinding.finishText.visibility = View.VISIBLE
            mBinding.finishText.text = "完成"
            mBinding.relativelayoutFooter.visibility = View.GONE
        }
        updatePageIndicator()
        // Default result, so leaving without confirming reports RESULT_CANCELED with an empty
        // list; parseResult needs the extra to be present.
        setResult(
            Activity.RESULT_CANCELED,
            Intent().putExtra("uri_list", emptyArray<Uri>())
        )
        // Shows and records the selection the preview opened with, so backing out unchanged keeps it.
        if (!isSingle) updateFinishText()
    }

    /**
     * Both values come from one animator; the colour is ARGB-interpolated, so halfway through it
     * is black at about half alpha, and the two bars share the same alpha.
     */
    private fun applyAnimatedAlpha(anim: ValueAnimator, it: ValueAnimator) {
        mBinding.background.setBackgroundColor(anim.getAnimatedValue("backgroundColor") as Int)
        val alpha = anim.getAnimatedValue("alpha") as Float
        mBinding.topBar.alpha = alpha
        mBinding.relativelayoutFooter.alpha = alpha
    }

    /**
     * Acts on whichever item is current, not on the view that fired; each toggle refreshes the
     * count text and the pending result.
     */
    private val checkChangeListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        val uri = itemInfos[currentIndex].uri
        if (isChecked) checkedUris.add(uri) else checkedUris.remove(uri)
        updateFinishText()
    }

    private fun onBackClicked(v : View) {
        finish()
    }

    private fun onConfirmClicked(v : View) {
        // Single mode ignores checkedUris and returns only the visible item's URI.
        if (isSingle){
            setResult(
                Activity.RESULT_OK,
                Intent().putExtra("uri_list", arrayOf(itemInfos[currentIndex].uri))
            )
        }else{
            setResult(
                Activity.RESULT_OK,
                Intent().putExtra("uri_list", checkedUris.toTypedArray())
            )
        }
        finish()
    }

    internal data class StartParameter(
        val itemInfos: List<GalleryActivity.ItemInfo>,
        val single : Boolean,
        val currentIndex: Int,
        val maxCount: Int,
        val checkedSet : Set<Uri>
    )
    internal data class Result(
        val result : Boolean,
        val resultList : List<Uri>
    )
    internal class ResultContract : ActivityResultContract<StartParameter, Result>(){

        override fun createIntent(context: Context, input: StartParameter): Intent {
            return Intent(context, PreviewActivity::class.java)
                .putExtra("item_info", input.itemInfos.toTypedArray())
                .putExtra("single", input.single)
                .putExtra("position", input.currentIndex)
                .putExtra("max_count", input.maxCount)
                .putExtra("checked_set", input.checkedSet.toTypedArray())
        }

        /**
         * Success means RESULT_OK only; a missing intent or extra makes the !! throw, so the
         * activity must have set a result that carries uri_list.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Result {
            val success = resultCode == Activity.RESULT_OK
            val uriList = intent!!.getParcelableArrayExtra("uri_list")!!.map { it as Uri }
            return Result(success, uriList)
        }

    }

    /**
     * Hides the confirm text when nothing is checked; for example, 2 checked with maxCount 9 gives
     * the count 2/9. The result is stored as cancelled but still carries the current set.
     */
    private fun updateFinishText() {
        mBinding.finishText.visibility = if (checkedUris.isNotEmpty()) View.VISIBLE else View.GONE
        mBinding.finishText.text = "完成(${checkedUris.size}/${maxCount})"
        setResult(Activity.RESULT_CANCELED, Intent().putExtra("uri_list", checkedUris.toTypedArray()))
    }

    private fun updatePageIndicator() {
        // The counter is 1-based, so index 0 of 5 items shows 1/5.
        mBinding.indexText.text = "${currentIndex + 1}/${itemInfos.size}"
        if (!isSingle) {
            // The listener is detached while the box is synced to the new page; otherwise setting
            // isChecked would fire it and add or remove the URI.
            mBinding.checkBox.setOnCheckedChangeListener(null)
            mBinding.checkBox.isChecked = checkedUris.contains(itemInfos[currentIndex].uri)
            mBinding.checkBox.setOnCheckedChangeListener(checkChangeListener)
            // A checked box stays enabled so it can be cleared, while an unchecked one is disabled
            // once the limit is reached, for example at 3 of maxCount 3.
            mBinding.checkBox.isEnabled = mBinding.checkBox.isChecked || checkedUris.size < maxCount
        }
    }
}
