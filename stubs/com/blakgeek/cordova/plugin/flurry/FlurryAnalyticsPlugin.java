/*
 * Stand-in for the Flurry Cordova plugin's start-up member, which its npm package doesn't have:
 * it reads flurry_api_key as the other plugins read their keys and hands on to the Flurry SDK.
 */
package com.blakgeek.cordova.plugin.flurry;

import android.app.Activity;

import com.flurry.android.FlurryAgent;

public class FlurryAnalyticsPlugin {

    public static void initializeFlurry(Activity activity) {
        int resId = activity.getResources().getIdentifier("flurry_api_key", "string", activity.getPackageName());
        String apiKey = activity.getString(resId);
        new FlurryAgent.Builder().withLogEnabled(true).build(activity, apiKey);
    }
}
