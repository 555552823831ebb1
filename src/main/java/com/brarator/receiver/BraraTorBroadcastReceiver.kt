/*
 * Rewrites each incoming Parse push before the base receiver handles it. It parses the JSON
 * payload, swaps the alert for a localized string picked by the "type" field, and adds intent
 * extras that the target activity reads. getActivity later reads the same rewritten payload to
 * choose which activity the notification opens, and getSmallIconId sets a fixed icon. All edits
 * happen before super.onPushReceive, so the base handling sees the new payload and extras.
 */
package com.brarator.receiver

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.brarator.R
import com.brarator.activity.HomeActivity
import com.brarator.activity.ModelActivity
import com.parse.ParsePushBroadcastReceiver
import org.json.JSONException
import org.json.JSONObject

class BraraTorBroadcastReceiver : ParsePushBroadcastReceiver() {

    companion object {
        private const val KEY_ALERT: String = "alert"
        private const val KEY_ID: String = "id"
        private const val KEY_TYPE: String = "type"
        private const val TYPE_APPLICATION: String = "Application"
        private const val TYPE_JOB: String = "Job"
        private const val TYPE_JOIN: String = "Join"
        private const val TYPE_MESSAGE: String = "Message"
        private const val TYPE_VIEW: String = "View"
    }

    override fun onPushReceive(context: Context, intent: Intent) {
        // With no payload extra the intent passes to super unchanged.
        intent.getStringExtra(KEY_PUSH_DATA)?.let { data ->
            try {
                val pushData = JSONObject(data)

                // getString throws if "id" or "type" is missing, and the catch below then leaves
                // the intent as it came, since no extra has been added yet.
                val id = pushData.getString(KEY_ID)
                val type = pushData.getString(KEY_TYPE)

                // A type outside these five keeps the payload's own alert and gets no extras, e.g.
                // "Job" sets position 1 and the job alert.
                when (type) {
                    TYPE_APPLICATION -> {
                        pushData.put(KEY_ALERT, context.getString(R.string.text_notification_alert_application))
                    }
                    TYPE_JOB -> {
                        intent.putExtra(HomeActivity.EXTRA_POSITION, 1)
                        pushData.put(KEY_ALERT, context.getString(R.string.text_notification_alert_job))
                    }
                    TYPE_JOIN -> {
                        pushData.put(KEY_ALERT, context.getString(R.string.text_notification_alert_join))
                    }
                    TYPE_MESSAGE -> {
                        intent.putExtra(HomeActivity.EXTRA_POSITION, 0)
                        pushData.put(KEY_ALERT, context.getString(R.string.text_notification_alert_message))
                    }
                    TYPE_VIEW -> {
                        pushData.put(KEY_ALERT, context.getString(R.string.text_notification_alert_view))
                    }
                }

                // Pushes that open ModelActivity carry the id of the item to show
                when (type) {
                    TYPE_APPLICATION, TYPE_JOIN, TYPE_VIEW -> {
                        intent.putExtra(ModelActivity.EXTRA_ID, id)
                    }
                }

                // Writes the edited JSON back under the same key; without this the new alert would
                // exist only in the local JSONObject.
                intent.putExtra(KEY_PUSH_DATA, pushData.toString())
            } catch (ignored: JSONException) {}
        }

        // Runs even after a parse failure, so every push still gets the base handling.
        super.onPushReceive(context, intent)
    }

    override fun getActivity(context: Context, intent: Intent): Class<out Activity> {
        intent.getStringExtra(KEY_PUSH_DATA)?.let { data ->
            val pushData = try {
                JSONObject(data)
            } catch (ignored: JSONException) {
                return super.getActivity(context, intent)
            }
            // optString gives an empty string when "type" is absent, which falls to the default
            // activity; Job and Message open HomeActivity with the position set earlier.
            return when (pushData.optString(KEY_TYPE)) {
                TYPE_APPLICATION -> ModelActivity::class.java
                TYPE_JOIN -> ModelActivity::class.java
                TYPE_VIEW -> ModelActivity::class.java
                TYPE_JOB -> HomeActivity::class.java
                TYPE_MESSAGE -> HomeActivity::class.java
                else -> super.getActivity(context, intent)
            }
        }

        return super.getActivity(context, intent)
    }

    override fun getSmallIconId(context: Context, intent: Intent): Int {
        return R.drawable.ic_orbit
    }
}
