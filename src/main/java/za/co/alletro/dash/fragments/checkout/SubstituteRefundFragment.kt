/*
 * Shows three substitution choices as rows with radio buttons and records the user's pick as a
 * localized string, which callers read through substituteOption. The pick and refundOptions are
 * kept in the fragment's arguments bundle: onCreateView reads them, and onViewCreated writes them
 * back before init wires up the views. The option strings come from the resources of the host
 * activity, whether it was passed in or taken from the attached activity. init must run only after
 * the view exists, because it looks up every row and radio button by id and throws if any is
 * missing.
 */
package za.co.alletro.dash.fragments.checkout

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import za.co.alletro.dash.R
import za.co.alletro.dash.ui.BaseActivity

/**
 * refundOptions is public and mutable, and onCreateView may replace the constructor value with the
 * one stored in the arguments.
 */
class SubstituteRefundFragment(
    host: BaseActivity? = null,
    var refundOptions: Int = ENABLE_WALLET,
): Fragment() {
    // A fragment the framework recreates has no host and uses the activity it is attached to.
    private val baseActivity: BaseActivity by lazy { host ?: activity as BaseActivity }
    /**
     * This is null when no host is passed in, and onCreateView assigns it before the view is
     * shown.
     */
    private var selectedSubstituteOption: String? = host?.resources?.getString(R.string.recommend_subs_to_me)

    /**
     * This throws if read while selectedSubstituteOption is null, as it is in a recreated fragment
     * until onCreateView. The other assignments all use resource strings or a string default.
     */
    val substituteOption
        get() = selectedSubstituteOption!!

    companion object {
        private const val REFUND_OPTIONS_KEY = "REFUND_OPTIONS"
        const val REFUND_WALLET = 1

        private const val SUBSTITUTE_OPTION_KEY = "SUBSTITUTE_OPTION"
        /**
         * This is the default for refundOptions and has the same value, 1, as REFUND_WALLET.
         */
        const val ENABLE_WALLET = 1
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val inflate = inflater.inflate(R.layout.fragment_substitute_refund, container, false)
        selectedSubstituteOption = baseActivity.resources.getString(R.string.recommend_subs_to_me)
        // If the key is missing, the value given to the constructor is kept.
        refundOptions = arguments?.getInt(REFUND_OPTIONS_KEY, refundOptions) ?: refundOptions
        // This falls back to the first option's string when either the bundle or the key is
        // missing.
        selectedSubstituteOption = (arguments?.getString(SUBSTITUTE_OPTION_KEY, baseActivity.resources.getString(R.string.recommend_subs_to_me))
            ?: baseActivity.resources.getString(R.string.recommend_subs_to_me))
        return inflate
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = with(view) {
        super.onViewCreated(view, savedInstanceState)
        // This sets the choice back to the first option, replacing what onCreateView read, which
        // matches init checking the first radio button.
        selectedSubstituteOption = baseActivity.resources.getString(R.string.recommend_subs_to_me)
        (arguments ?: Bundle()).apply {
            // The bundle is created if absent and assigned back, so the click listeners in init
            // can update it in place.
            putInt(REFUND_OPTIONS_KEY, refundOptions)
            putString(SUBSTITUTE_OPTION_KEY, selectedSubstituteOption)
        }.also { arguments = it }
        init()
    }

    private fun init() {
        view?.findViewById<RadioButton>(R.id.rbtnSubstitute1)!!.isChecked = true
        view?.findViewById<RadioButton>(R.id.rbtnSubstitute2)!!.isChecked = false
        view?.findViewById<RadioButton>(R.id.rbtnSubstitute3)!!.isChecked = false

        // Each listener sets all three buttons by hand so that only one is checked. It then stores
        // the matching string in both the field and the bundle, so substituteOption and the
        // arguments agree.
        val substitute1Click = View.OnClickListener {
            view?.findViewById<RadioButton>(R.id.rbtnSubstitute1)!!.isChecked = true
            view?.findViewById<RadioButton>(R.id.rbtnSubstitute2)!!.isChecked = false
            view?.findViewById<RadioButton>(R.id.rbtnSubstitute3)!!.isChecked = false
            selectedSubstituteOption = baseActivity.resources.getString(R.string.recommend_subs_to_me)
            arguments?.putString(SUBSTITUTE_OPTION_KEY, selectedSubstituteOption)
        }

        val substitute2Click = View.OnClickListener {
            view?.findViewById<RadioButton>(R.id.rbtnSubstitute1)!!.isChecked = false
            view?.findViewById<RadioButton>(R.id.rbtnSubstitute2)!!.isChecked = true
            view?.findViewById<RadioButton>(R.id.rbtnSubstitute3)!!.isChecked = false
            selectedSubstituteOption = baseActivity.resources.getString(R.string.choose_subs_for_me)
            arguments?.putString(SUBSTITUTE_OPTION_KEY, selectedSubstituteOption)
        }

        val substitute3Click = View.OnClickListener {
            view?.findViewById<RadioButton>(R.id.rbtnSubstitute1)!!.isChecked = false
            view?.findViewById<RadioButton>(R.id.rbtnSubstitute2)!!.isChecked = false
            view?.findViewById<RadioButton>(R.id.rbtnSubstitute3)!!.isChecked = true
            selectedSubstituteOption = baseActivity.resources.getString(R.string.no_subs)
            arguments?.putString(SUBSTITUTE_OPTION_KEY, selectedSubstituteOption)
        }

        // The row and its radio button share a listener, so tapping either one selects that
        // option.
        view?.findViewById<LinearLayout>(R.id.llSubstitute1)!!.setOnClickListener(substitute1Click)
        view?.findViewById<LinearLayout>(R.id.llSubstitute2)!!.setOnClickListener(substitute2Click)
        view?.findViewById<LinearLayout>(R.id.llSubstitute3)!!.setOnClickListener(substitute3Click)

        view?.findViewById<RadioButton>(R.id.rbtnSubstitute1)!!.setOnClickListener(substitute1Click)
        view?.findViewById<RadioButton>(R.id.rbtnSubstitute2)!!.setOnClickListener(substitute2Click)
        view?.findViewById<RadioButton>(R.id.rbtnSubstitute3)!!.setOnClickListener(substitute3Click)
    }
}
