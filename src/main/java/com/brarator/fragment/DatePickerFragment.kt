package com.brarator.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.widget.DatePicker
import androidx.fragment.app.DialogFragment
import java.util.Calendar
import java.util.Date

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {
    private lateinit var datePickerListener: DatePickerFragmentListener
    private fun setDatePickerListener(listener: DatePickerFragmentListener) {
        datePickerListener = listener
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val c = Calendar.getInstance()
        val year = c[Calendar.YEAR]
        val month = c[Calendar.MONTH]
        // Opens on today's date.
        val day = c[Calendar.DAY_OF_MONTH]
        // The listener is held in a plain field, not in the arguments, so a dialog recreated by
        // the system reports to its host activity instead.
        if (!::datePickerListener.isInitialized) datePickerListener = activity as DatePickerFragmentListener
        return DatePickerDialog(activity!!, this, year, month, day)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        val c = Calendar.getInstance()
        // Sets year, month and day of month; the hour, minute and second stay those of the moment
        // of selection.
        c[year, month] = day
        val date = c.time
        datePickerListener.onDateSet(date)
    }

    interface DatePickerFragmentListener {
        fun onDateSet(date: Date)
    }

    companion object {
        /**
         * Sets the listener; a fragment the system recreates takes its activity instead.
         */
        fun newInstance(listener: DatePickerFragmentListener): DatePickerFragment {
            val fragment = DatePickerFragment()
            fragment.setDatePickerListener(listener)
            return fragment
        }
    }
}
