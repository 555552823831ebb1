/*
 * Routes at launch: an authenticated, non-anonymous current user goes straight to HomeActivity;
 * otherwise AccountActivity runs for a result, and on RESULT_OK the user's data is registered, the
 * last-opened time updated and HomeActivity opened.
 */
package com.brarator.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.brarator.misc.registerData
import com.brarator.parse.User
import com.brarator.parse.current
import com.parse.ParseAnonymousUtils

class MainActivity : AppCompatActivity() {
    companion object {
        private const val REQUEST_ACCOUNT = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (current != null) {
            // A user linked to an anonymous login counts as signed out and is sent to
            // AccountActivity.
            if (current!!.isAuthenticated && !ParseAnonymousUtils.isLinked(current)) {
                startActivity(Intent(this, HomeActivity::class.java))
                finish()
                return
            }
        }
        startActivityForResult(Intent(this, AccountActivity::class.java), REQUEST_ACCOUNT)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_ACCOUNT) {
                // Relies on AccountActivity leaving a non-null current user whenever it returns
                // RESULT_OK.
                registerData(current!!)
                User.updateLastOpenedAt()
                startActivity(Intent(this, HomeActivity::class.java))
            }
        }
        // Finishes whatever the result, so cancelling AccountActivity closes this screen too.
        finish()
    }
}
