package com.brarator.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.brarator.R
import com.brarator.fragment.ResetPasswordFragment
import com.brarator.fragment.SignInFragment
import com.brarator.fragment.SignUpFragment
import com.brarator.fragment.StartFragment

class AccountActivity
    : AppCompatActivity(R.layout.activity_account),
    StartFragment.Callback,
    SignInFragment.Callback {
    // region Life cycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity keeps the fragments and back stack it restored.
        if (savedInstanceState == null) addFragment(StartFragment.newInstance())
    }
    // endregion
    // region Start fragment callback
    override fun onLogInClicked() = addFragment(SignInFragment.newInstance(), addToBackStack = true)

    override fun onSignUpClicked() = addFragment(SignUpFragment.newInstance(), addToBackStack = true)
    // endregion
    // region Sign in fragment callback
    override fun onResetPasswordClicked() =
        addFragment(ResetPasswordFragment.newInstance(), addToBackStack = true)
    // endregion
    // region Internal
    private fun addFragment(fragment: Fragment, addToBackStack: Boolean = false) {
        with(supportFragmentManager.beginTransaction()) {
            // A replace with no back stack entry leaves only the new fragment showing. Back then
            // finishes the activity instead of returning to the previous screen.
            replace(R.id.activity_account_cl_container, fragment)
            if (addToBackStack) {
                // A null name means the entry can only be popped by order, not by name.
                addToBackStack(null)
            }
            commit()
        }
    }
    // endregion
}
