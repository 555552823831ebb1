/*
 * Collects a username, email, password and account type, checks them locally, and hands them to
 * signUp with this fragment as the SignUpCallback. A tap on the sign-up button reads and trims the
 * three fields and runs verify. Only if verify passes does it disable the button and start the
 * request. Each callback then re-enables the button and either finishes the host activity with
 * RESULT_OK or shows an error on the matching field or in a snackbar. Text watchers on the three
 * fields clear a shown error as soon as the user edits that field.
 */
package com.brarator.fragment

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.brarator.R
import com.brarator.misc.Account
import com.brarator.misc.isValidEmail
import com.brarator.misc.isValidPassword
import com.brarator.misc.isValidUsername
import com.brarator.misc.showSnackBar
import com.brarator.parse.Installation
import com.brarator.parse.SignUpCallback
import com.brarator.parse.signUp

/**
 * Acts as its own click listener and sign-up callback, so the result of signUp comes back to
 * methods on this same instance.
 */
class SignUpFragment : Fragment(R.layout.fragment_sign_up), View.OnClickListener, SignUpCallback {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each of the three watchers acts only after the text changes, turning off the error on
        // its own layout. Setting error later turns it back on, so a field's message stays until
        // the user types into that field again.
        requireView().findViewById<TextInputEditText>(
            R.id.fragment_sign_up_et_username
        ).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                requireView().findViewById<TextInputLayout>(
                    R.id.fragment_sign_up_til_username
                ).run {
                    // The isErrorEnabled check skips the write when no error is shown, so typing
                    // into a clean field changes nothing.
                    if (isErrorEnabled) isErrorEnabled = false
                }
            }
        })
        requireView().findViewById<TextInputEditText>(
            R.id.fragment_sign_up_et_email
        ).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                requireView().findViewById<TextInputLayout>(
                    R.id.fragment_sign_up_til_email
                ).run {
                    if (isErrorEnabled) isErrorEnabled = false
                }
            }
        })
        requireView().findViewById<TextInputEditText>(
            R.id.fragment_sign_up_et_password
        ).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                requireView().findViewById<TextInputLayout>(
                    R.id.fragment_sign_up_til_password
                ).run {
                    if (isErrorEnabled) isErrorEnabled = false
                }
            }
        })
        // Clicks reach onClick below because the fragment passes itself as the listener.
        requireView().findViewById<MaterialButton>(
            R.id.fragment_sign_up_button_sign_up
        ).setOnClickListener(this@SignUpFragment)
    }
    
    override fun onClick(view: View?) {
        view?.run {
            // The branch value is the sign-up button's id, looked up again from the view; any
            // other clicked view matches no branch and is ignored.
            when (this.id) {
                requireView().findViewById<MaterialButton>(
                    R.id.fragment_sign_up_button_sign_up
                ).id -> {
                    val username = requireView().findViewById<TextInputEditText>(
                        R.id.fragment_sign_up_et_username
                    ).text.toString().trim()
                    val email = requireView().findViewById<TextInputEditText>(
                        R.id.fragment_sign_up_et_email
                    ).text.toString().trim()
                    // The password is trimmed too, so leading or trailing spaces are never sent: "
                    // secret " goes out as "secret".
                    val password = requireView().findViewById<TextInputEditText>(
                        R.id.fragment_sign_up_et_password
                    ).text.toString().trim()
                    // Only a checked photographer button gives Recruiter; any other checked
                    // button, or none checked, gives Talent.
                    val type =
                        if (requireView().findViewById<MaterialButtonToggleGroup>(
                                R.id.fragment_sign_up_toggle_group_type
                            ).checkedButtonId == R.id.fragment_sign_up_button_photographer
                        )
                            Account.Recruiter
                        else
                            Account.Talent
                    if (verify(
                            username = username,
                            email = email,
                            password = password
                        )
                    ) {
                        // Disabling before the call means a second tap cannot start another
                        // request while one is pending; every callback method re-enables it.
                        enableButton(false)
                        // type.name sends the enum constant's name as a string, for example
                        // Talent.
                        signUp(
                            username = username,
                            email = email,
                            password = password,
                            account = type.name,
                            callback = this@SignUpFragment
                        )
                    }
                }
            }
        }
    }
    
    override fun onSignUpSuccess() {
        enableButton(true)
        // The current user is saved before the host is told of success and closed.
        Installation.saveCurrentUser()
        // activity is nullable, so if the fragment is already detached, neither the result nor
        // finish happens.
        activity?.setResult(Activity.RESULT_OK)
        activity?.finish()
    }
    
    /**
     * This and the following missing, invalid and taken callbacks each put one message on a single
     * field's layout; view?. makes them no-ops once the view is gone.
     */
    override fun onSignUpUsernameMissing() {
        enableButton(true)
        view?.findViewById<TextInputLayout>(
            R.id.fragment_sign_up_til_username
        )?.error = getString(R.string.text_error_username_missing)
    }
    
    override fun onSignUpEmailMissing() {
        enableButton(true)
        view?.findViewById<TextInputLayout>(
            R.id.fragment_sign_up_til_email
        )?.error = getString(R.string.text_error_email_missing)
    }
    
    override fun onSignUpPasswordMissing() {
        enableButton(true)
        view?.findViewById<TextInputLayout>(
            R.id.fragment_sign_up_til_password
        )?.error = getString(R.string.text_error_password_missing)
    }
    
    override fun onSignUpInvalidEmail() {
        enableButton(true)
        view?.findViewById<TextInputLayout>(
            R.id.fragment_sign_up_til_email
        )?.error = getString(R.string.text_error_email_format)
    }
    
    override fun onSignUpUsernameTaken() {
        enableButton(true)
        view?.findViewById<TextInputLayout>(
            R.id.fragment_sign_up_til_username
        )?.error = getString(R.string.text_error_username_taken)
    }
    
    override fun onSignUpEmailTaken() {
        enableButton(true)
        view?.findViewById<TextInputLayout>(
            R.id.fragment_sign_up_til_email
        )?.error = getString(R.string.text_error_email_taken)
    }
    
    override fun onSignUpConnectionProblem() {
        enableButton(true)
        // view may be null here if the callback arrives after the view was destroyed, which is why
        // this and enableButton use the nullable view instead of calling requireView.
        showSnackBar(
            view = view,
            msg = R.string.text_error_connection_problem
        )
    }
    
    /**
     * Uses a snackbar because this problem is not tied to any single field.
     */
    override fun onSignUpUnknownProblem() {
        enableButton(true)
        showSnackBar(
            view = view,
            msg = R.string.text_error_unknown_problem
        )
    }
    
    /**
     * Checks the fields in a fixed order and stops at the first failure, so at most one error is
     * shown per tap. With an empty username and a malformed email, only the username error
     * appears. Returns true only when all six checks pass.
     */
    private fun verify(
        username: String,
        email: String,
        password: String
    ): Boolean {
        requireView().findViewById<TextInputLayout>(
            R.id.fragment_sign_up_til_username
        ).let { tilUsername ->
            requireView().findViewById<TextInputLayout>(
                R.id.fragment_sign_up_til_email
            ).let { tilEmail ->
                requireView().findViewById<TextInputLayout>(
                    R.id.fragment_sign_up_til_password
                ).let { tilPassword ->
                    when {
                        // A whitespace-only username was trimmed to empty in onClick, so it lands
                        // here rather than in the format check.
                        username.isEmpty() -> {
                            tilUsername.error = getString(R.string.text_error_username_required)
                        }
                        !username.isValidUsername() -> {
                            tilUsername.error = getString(R.string.text_error_username_format)
                        }
                        email.isEmpty() -> {
                            tilEmail.error = getString(R.string.text_error_email_required)
                        }
                        !email.isValidEmail() -> {
                            tilEmail.error = getString(R.string.text_error_email_format)
                        }
                        password.isEmpty() -> {
                            tilPassword.error = getString(R.string.text_error_password_required)
                        }
                        !password.isValidPassword() -> {
                            tilPassword.error = getString(R.string.text_error_password_format)
                        }
                        else -> return true
                    }
                }
            }
        }
        // Reached by every branch that set an error.
        return false
    }
    
    /**
     * The label switches together with the enabled state, so a disabled button always shows the
     * in-progress text and an enabled one the normal sign-up text.
     */
    private fun enableButton(enable: Boolean) {
        view?.findViewById<MaterialButton>(
            R.id.fragment_sign_up_button_sign_up
        )?.run {
            this.isEnabled = enable
            this.text = getString(
                if (enable)
                    R.string.button_sign_up
                else
                    R.string.button_signing_up
            )
        }
    }
    
    companion object {
        /**
         * Builds the fragment with no arguments; all input comes from the layout.
         */
        @JvmStatic
        fun newInstance(): SignUpFragment {
            return SignUpFragment()
        }
    }
}
