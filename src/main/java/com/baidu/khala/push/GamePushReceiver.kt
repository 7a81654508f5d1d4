/*
 * On a notification-click broadcast, opens MainActivity if it has already been created, or
 * SplashActivity otherwise, and passes the payload's task_id as "schema".
 */
package com.baidu.khala.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.khala.MainActivity;
import com.baidu.khala.SplashActivity;

import org.json.JSONObject;

class GamePushReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val methodName = intent?.getStringExtra("method")
        if (TextUtils.equals(methodName, "onNotificationClicked")) {
            val customContentString = intent?.getStringExtra("customContentString")
            context?.apply {
                val activityClass = if (MainActivity.isCreated) MainActivity::class.java else SplashActivity::class.java
                val newIntent = Intent(this, activityClass)
                if (customContentString != null) {
                    try {
                        // A payload of {"task_id":"7"} gives a schema of "7", and a missing key
                        // gives an empty string. Unparsable JSON is swallowed, so neither extra is
                        // set.
                        newIntent.putExtra("schema", JSONObject(customContentString).optString("task_id"))
                        newIntent.putExtra("fromPush", true)
                    } catch (e: Exception) {
                    }
                }
                // This flag is required because startActivity is called here from a receiver's
                // non-activity context.
                newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(newIntent)
            }
        }
    }
}
