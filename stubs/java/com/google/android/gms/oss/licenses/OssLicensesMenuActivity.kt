// Stand-in for Google Play services' open-source licenses screen, which is not served here: a plain
// screen built in code that shows the title set through setActivityTitle (also used as the window
// title); it lists no licenses.
package com.google.android.gms.oss.licenses

import android.app.Activity
import android.os.Bundle
import android.widget.TextView

class OssLicensesMenuActivity : Activity() {

    companion object {
        private var activityTitle: String? = null

        @JvmStatic
        fun setActivityTitle(title: String) {
            activityTitle = title
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val text = activityTitle ?: "Open source licenses"
        title = text
        val view = TextView(this)
        view.text = text
        setContentView(view)
    }
}
