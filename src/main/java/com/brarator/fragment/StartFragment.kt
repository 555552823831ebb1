/*
 * Shows a start screen with log-in and sign-up buttons and forwards each tap to the host, which
 * must implement the nested Callback.
 */
package com.brarator.fragment

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.brarator.R

class StartFragment : Fragment(R.layout.fragment_start) {
    
    interface Callback {
        fun onLogInClicked()
        fun onSignUpClicked()
    }
    
    private lateinit var callback: Callback
    
    /**
     * A host context that does not implement Callback makes attaching fail with
     * IllegalArgumentException. Otherwise callback is set before onViewCreated runs, so the click
     * listeners can use it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        callback = context as? Callback ?: throw IllegalArgumentException()
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each button only forwards to one Callback method; the fragment keeps no state of its
        // own.
        requireView().findViewById<MaterialButton>(
            R.id.fragment_start_button_log_in
        ).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callback.onLogInClicked()
            }
        })
        requireView().findViewById<MaterialButton>(
            R.id.fragment_start_button_sign_up
        ).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                callback.onSignUpClicked()
            }
        })
    }
    
    companion object {
        @JvmStatic
        fun newInstance(): StartFragment {
            return StartFragment()
        }
    }
}
