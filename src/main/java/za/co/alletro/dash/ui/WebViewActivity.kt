/*
 * Shows one of a fixed set of web pages inside a WebView, chosen by an integer passed in the
 * launching intent. The companion's startActivity puts that integer under LINK_IDENTIFIER.
 * onCreate reads it once and uses it twice: first to set the header title, then to pick the URL to
 * load. A custom WebViewClient ties page-load events to the base activity's progress indicator.
 */
package za.co.alletro.dash.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView

import za.co.alletro.dash.R
import za.co.alletro.dash.helper.Functions

class WebViewActivity : BaseActivity() {

    companion object {

        const val LINK_IDENTIFIER = "LINK_IDENTIFIER"

        /**
         * Each id maps to both a title string and a URL, in the two when blocks of onCreate, so a
         * new id needs a branch in each.
         */
        const val LINK_FAQ = 1
        const val LINK_TERMS_CONDITIONS = 2
        const val PRIVACY_POLICY = 3


        /**
         * Does nothing when activity is null.
         */
        fun startActivity(activity: BaseActivity?,linkID: Int) {
            activity?.let {
                val intent = Intent(activity, WebViewActivity::class.java)
                intent.putExtra(LINK_IDENTIFIER,linkID)
                Functions.fireIntent(activity, intent, true)
            }
        }

    }



    @SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)


        // A missing extra yields 0, which matches no branch, so the title keeps its layout text
        // and no URL is loaded.
        val linkIdentifier = intent.getIntExtra(LINK_IDENTIFIER,0)

        when (linkIdentifier) {
            LINK_FAQ -> { findViewById<TextView>(R.id.txtWebViewTitle).text = resources.getText(R.string.faq) }
            LINK_TERMS_CONDITIONS -> { findViewById<TextView>(R.id.txtWebViewTitle).text = resources.getText(R.string.terms_and_conditions) }
            PRIVACY_POLICY -> { findViewById<TextView>(R.id.txtWebViewTitle).text = resources.getText(R.string.privacy_policy) }
        }

        findViewById<ImageView>(R.id.exitWebView)?.setOnClickListener {

            onBackPressed()

        }


        val webView: WebView = findViewById(R.id.webview)
        val webSettings: WebSettings = webView.settings

        webSettings.run {
            // getDimension returns pixels as a float, and toInt drops any fraction.
            defaultFontSize = resources.getDimension(R.dimen.text_size_14).toInt()

            javaScriptEnabled = true
            domStorageEnabled = true
            loadWithOverviewMode = true
            useWideViewPort = true

        }

        findViewById<WebView>(R.id.webview).webChromeClient = WebChromeClient()
        findViewById<WebView>(R.id.webview).webViewClient = object : WebViewClient() {

            // Returning true stops the WebView from loading URLs that contain the custom scheme,
            // while every other URL loads in place.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return url.contains("retailer://")
            }

            // Progress opens at each page start and closes at each finish, so a chain of redirects
            // shows and hides it more than once.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                showProgress()
                super.onPageStarted(view, url, favicon)
            }


            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                closeProgress()
            }


        }

        when (linkIdentifier) {
            LINK_FAQ -> { findViewById<WebView>(R.id.webview).loadUrl("https://www.retailer.example/corporate/cmp212087") }

            LINK_TERMS_CONDITIONS -> { findViewById<WebView>(R.id.webview).loadUrl("https://www.retailer.example/corporate/cmp212007") }

            PRIVACY_POLICY -> { findViewById<WebView>(R.id.webview).loadUrl("https://www.retailer.example/corporate/cmp205289") }
        }
    }
}
