/*
 * Stores and reads string values in one private SharedPreferences file, reached through a
 * statically held CordovaActivity. setActivity must be called first: until then saves are dropped
 * silently and loads return null. DorianUUID persists its identifiers through these methods.
 */
package com.torsarix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.apache.cordova.CordovaActivity;

public class DorianSharedPreferences {
    public final static String TAG = "DorianSharedPreferences";
    
    /**
     * Used only for its application context, which opens the preferences file.
     */
    private static CordovaActivity cordovaActivity;
    private final static String PREFS_FILE = "com.torsarix.stores.storage";

    public static void setActivity(CordovaActivity _cordovaActivity) {
        cordovaActivity = _cordovaActivity;
    }

    //Persistance Data
    public static void SaveToPreferences(String key, String value) {
        if(cordovaActivity != null){
            SharedPreferences sharedPref = cordovaActivity.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(key, value);
            // commit writes synchronously, so the value is persisted before the method returns,
            // blocking the calling thread meanwhile.
            editor.commit();

            Log.d(TAG, "SaveToPreferences {" + key + " : " + value + "}");
        }
    }

    public static String LoadFromPreferences(String key) { 
        String result = null;

        if(cordovaActivity != null){
            SharedPreferences sharedPref = cordovaActivity.getApplicationContext().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
            // The null default marks an absent key, which callers such as DorianUUID treat as
            // missing.
            result = sharedPref.getString(key, null);

            Log.d(TAG, "LoadFromPreferences {" + key + " : " + result + "}");
        }        

        return result;
    }
}
