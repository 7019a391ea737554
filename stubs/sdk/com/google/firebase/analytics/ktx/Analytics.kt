// Stand-in for Firebase Analytics (ktx): Firebase.analytics and the builder of event parameters.
package com.google.firebase.analytics.ktx

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.shared()

/**
 * This stub takes only String and Double values; the SDK's builder also takes Long and Bundle
 * values.
 */
class ParametersBuilder {
    private val bundle = Bundle()

    fun param(key: String, value: String) = bundle.putString(key, value)

    fun param(key: String, value: Double) = bundle.putDouble(key, value)

    fun getBundle(): Bundle = bundle
}
