/*
 * Lets a user ask for a password reset by email in two chained requests. onClick trims the field,
 * checks it with verify, disables the button and calls getUserByEmail. onGetUserByEmailSuccess
 * then calls resetPassword with the same stored email. Each failure callback re-enables the button
 * and shows a snackbar, while success hides the form and shows a confirmation text. The email
 * property links onClick to the lookup callback, so it must be set before the lookup starts.
 */
package com.brarator.fragment

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.brarator.R
import com.brarator.misc.isValidEmail
import com.brarator.misc.showSnackBar
import com.brarator.parse.GetUserByEmailCallback
import com.brarator.parse.ResetPasswordCallback
import com.brarator.parse.getUserByEmail
import com.brarator.parse.resetPassword

/**
 * Implements both callback interfaces so the fragment itself receives the results of the lookup
 * and of the reset request.
 */
class ResetPasswordFragment : Fragment(R.layout.fragment_reset_password), View.OnClickListener,
        GetUserByEmailCallback, ResetPasswordCallback {

    companion object {

        @JvmStatic
        fun newInstance() = ResetPasswordFragment()
    }

    /**
     * Set in onClick before any request starts and read again in onGetUserByEmailSuccess; reading
     * it before the first click would throw UninitializedPropertyAccessException.
     */
    private lateinit var email: String

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<MaterialButton>(R.id.fragment_reset_password_button_reset_pwd)
                .setOnClickListener(this)
        // Typing in the field turns the layout's error off, so an error from verify disappears
        // once the user edits the address.
        requireView().findViewById<TextInputEditText>(R.id.fragment_reset_password_et_email)
                .addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(s: Editable?) {
                        requireView().findViewById<TextInputLayout>(R.id.fragment_reset_password_til_email)
                                .isErrorEnabled = false
                    }
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                })
    }

    override fun onClick(view: View?) {
        email = requireView().findViewById<TextInputEditText>(R.id.fragment_reset_password_et_email).text.toString()
                .trim()
        if (verify(email)) {
            // The button is disabled before the request so further clicks cannot start another
            // lookup while one is pending.
            enableButton(false)
            getUserByEmail(email, this)
        }
    }

    /**
     * The empty check comes first, so a blank field gets the "required" message rather than the
     * format message. Either failure sets the error on the layout and returns false.
     */
    private fun verify(email: String): Boolean {
        return when {
            email.isEmpty() -> {
                requireView().findViewById<TextInputLayout>(R.id.fragment_reset_password_til_email).error = getString(R.string.text_error_email_required)
                false
            }
            !email.isValidEmail() -> {
                requireView().findViewById<TextInputLayout>(R.id.fragment_reset_password_til_email).error = getString(R.string.text_error_email_format)
                false
            }
            else -> true
        }
    }

    /**
     * Answers can arrive after the view is gone, so this and the callbacks below skip the views
     * when there is none.
     */
    private fun enableButton(enable: Boolean) {
        view?.findViewById<MaterialButton>(R.id.fragment_reset_password_button_reset_pwd)
                ?.apply {
                    isEnabled = enable
                    setText(if (enable) R.string.button_send else R.string.button_sending)
                }
    }

    /**
     * The button is not re-enabled here, so it stays disabled until resetPassword reports a
     * result.
     */
    override fun onGetUserByEmailSuccess() {
        resetPassword(email, this)
    }

    override fun onGetUserByEmailNoResults() {
        enableButton(true)
        showSnackBar(view, R.string.text_error_email_not_found)
    }

    override fun onGetUserByEmailConnectionError() {
        enableButton(true)
        showSnackBar(view, R.string.text_error_connection_problem)
    }

    override fun onGetUserByEmailUnknownError() {
        enableButton(true)
        showSnackBar(view, R.string.text_error_unknown_problem)
    }

    /**
     * The button is re-enabled but then hidden together with the input, which leaves only the
     * confirmation text on screen.
     */
    override fun onResetPasswordSuccess() {
        enableButton(true)
        view?.findViewById<MaterialTextView>(R.id.fragment_reset_password_tv_reset_pwd)
                ?.visibility = View.VISIBLE
        view?.findViewById<MaterialButton>(R.id.fragment_reset_password_button_reset_pwd)
                ?.visibility = View.GONE
        view?.findViewById<TextInputLayout>(R.id.fragment_reset_password_til_email)
                ?.visibility = View.GONE
    }

    override fun onResetPasswordConnectionError() {
        enableButton(true)
        showSnackBar(view, R.string.text_error_connection_problem)
    }

    override fun onResetPasswordUnknownError() {
        enableButton(true)
        showSnackBar(view, R.string.text_error_unknown_problem)
    }
}
