/*
 * Signs a user in with a username and password. onAttach requires the host context to implement
 * Callback, which receives reset-password clicks. onClick tells the two buttons apart by id. For
 * sign-in it trims both fields, validates them with verify, disables the button and calls signIn.
 * On success it saves the current user through Installation, sets RESULT_OK and finishes the host
 * activity. Each failure callback re-enables the button and shows a matching snackbar message.
 */
package com.brarator.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brarator.R
import com.brarator.misc.showSnackBar
import com.brarator.parse.Installation
import com.brarator.parse.SignInCallback
import com.brarator.parse.signIn

class SignInFragment : Fragment(R.layout.fragment_sign_in), View.OnClickListener, SignInCallback {

    companion object {

        @JvmStatic
        fun newInstance() = SignInFragment()
    }

    /**
     * Implemented by the host; onAttach checks for it, so a host without it cannot attach this
     * fragment.
     */
    interface Callback {

        fun onResetPasswordClicked()
    }

    /**
     * Assigned in onAttach, which runs before the view exists, so it is ready before any click can
     * reach onClick.
     */
    private lateinit var callback: Callback

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast yields null for a context that does not implement Callback, and the elvis
        // then throws, so a wrong host fails at attach time rather than on the first click.
        callback = context as? Callback ?: throw IllegalArgumentException()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each watcher clears only its own field's error, so editing the username leaves an error
        // on the password field in place.
        requireView().findViewById<TextInputEditText>(R.id.fragment_sign_in_et_username)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        requireView().findViewById<TextInputLayout>(R.id.fragment_sign_in_til_username).isErrorEnabled = false
                    }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })
        requireView().findViewById<TextInputEditText>(R.id.fragment_sign_in_et_password)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        requireView().findViewById<TextInputLayout>(R.id.fragment_sign_in_til_password).isErrorEnabled = false
                    }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })

        requireView().findViewById<MaterialButton>(R.id.fragment_sign_in_btn_sign_in).setOnClickListener(this)
        requireView().findViewById<MaterialButton>(R.id.fragment_sign_in_button_reset_password).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        // The clicked view's id is compared with each button's id in the layout; a null view
        // matches neither branch, so nothing happens.
        if (view?.id == requireView().findViewById<MaterialButton>(R.id.fragment_sign_in_button_reset_password).id) {
            callback.onResetPasswordClicked()
        } else if (view?.id == requireView().findViewById<MaterialButton>(R.id.fragment_sign_in_btn_sign_in).id) {
            val username = requireView().findViewById<TextInputEditText>(R.id.fragment_sign_in_et_username)
                    .text
                    .toString()
                    .trim()
            // The password is trimmed as well: surrounding spaces are dropped before sending, and
            // a password made only of spaces counts as empty in verify.
            val password = requireView().findViewById<TextInputEditText>(R.id.fragment_sign_in_et_password)
                    .text
                    .toString()
                    .trim()
            if (verify(username, password)) {
                // The button is disabled before signIn so repeated clicks cannot send more
                // requests while one is pending.
                enableButton(false)
                signIn(username, password, this)
            }
        }
    }

    /**
     * If the fragment is no longer attached, activity is null, so neither the result is set nor
     * the activity finished; the user is still saved.
     */
    override fun onSignInSuccess() {
        enableButton(true)
        Installation.saveCurrentUser()
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }

    /**
     * Each failure callback maps one sign-in outcome to its own message string and re-enables the
     * button so the user can try again.
     */
    override fun onSignInNotFound() {
        enableButton(true)
        showSnackBar(view, R.string.text_error_wrong_credentials)
    }

    override fun onSignInUsernameMissing() {
        enableButton(true)
        showSnackBar(view, R.string.text_error_username_missing)
    }

    override fun onSignInPasswordMissing() {
        enableButton(true)
        showSnackBar(view, R.string.text_error_password_missing)
    }

    override fun onSignInConnectionProblem() {
        enableButton(true)
        showSnackBar(view, R.string.text_error_connection_problem)
    }

    override fun onSignInUnknownProblem() {
        enableButton(true)
        showSnackBar(view, R.string.text_error_unknown_problem)
    }

    /**
     * Answers can arrive after the view is gone, so the button and snackbars are skipped then.
     */
    private fun enableButton(enable: Boolean) {
        view?.findViewById<MaterialButton>(R.id.fragment_sign_in_btn_sign_in)
                ?.apply {
                    isEnabled = enable
                    setText(if (enable) R.string.button_log_in else R.string.button_signing_in)
                }
    }

    /**
     * The username is checked first. When both fields are empty, only the username error is shown
     * and false is returned; the password error appears only on a later click once the username is
     * filled.
     */
    private fun verify(usernameOrEmail: String, password: String): Boolean {
        return when {
            usernameOrEmail.isEmpty() -> {
                requireView().findViewById<TextInputLayout>(R.id.fragment_sign_in_til_username)
                        .error = getString(R.string.text_error_username_required)
                false
            }
            password.isEmpty() -> {
                requireView().findViewById<TextInputLayout>(R.id.fragment_sign_in_til_password)
                        .error = getString(R.string.text_error_password_required)
                false
            }
            else -> true
        }
    }
}
