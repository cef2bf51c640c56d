package com.torratec.pogo;

import android.content.Context;
import android.content.Intent;

import com.parse.ParseAnalytics;
import com.parse.ParsePushBroadcastReceiver;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Opening a push starts MainActivity with the push extras, so Parse's payload ("com.parse.Data",
 * a JSON object naming objectClass and objectId) rides on MainActivity's intent.
 */
public class PogoPushBroadcastReceiver extends ParsePushBroadcastReceiver {

    @Override
    protected void onPushOpen(Context context, Intent intent) {
        ParseAnalytics.trackAppOpenedInBackground(intent);

        Intent activityIntent = new Intent(context, MainActivity.class);
        if (intent.getExtras() != null) {
            activityIntent.putExtras(intent.getExtras());
        }
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(activityIntent);
    }

    /**
     * The push payload on the intent, or null when there is none or it is not valid JSON.
     */
    public static JSONObject getPushDataFromIntent(Intent intent) {
        if (intent == null) return null;
        String data = intent.getStringExtra(KEY_PUSH_DATA);
        if (data == null) return null;
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void removePushDataFromIntent(Intent intent) {
        if (intent != null) {
            intent.removeExtra(KEY_PUSH_DATA);
        }
    }
}
