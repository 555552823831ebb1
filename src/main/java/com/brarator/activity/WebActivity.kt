package com.brarator.activity

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.brarator.R

/**
 * The web content screen.
 */
class WebActivity : AppCompatActivity(R.layout.activity_web)
{
    companion object
    {
        const val EXTRA_WEB     = "com.brarator.activity.WebActivity.EXTRA_WEB"

        // Values for EXTRA_WEB; any value other than WEB_PRIVACY, including none, shows the terms
        // page.
        const val WEB_PRIVACY   = "WEB_PRIVACY"
        const val WEB_TERMS     = "WEB_TERMS"
    }

    /**
     * The page address comes from string resources, so the caller picks only which of the two
     * pages to show.
     */
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Getting the content to display.
        val web = intent.getStringExtra(EXTRA_WEB)

        // Loading the web page in the web view.
        findViewById<WebView>(R.id.activity_web_wv_content).loadUrl(getString(
                if(web == WEB_PRIVACY) R.string.privacy_file else R.string.terms_file))
    }
}
