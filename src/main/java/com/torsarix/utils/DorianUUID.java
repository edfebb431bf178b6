/*
 * Provides two random UUID-based identifiers stored under separate preference keys, plus a SHA-256
 * helper. Each getter reloads its value from DorianSharedPreferences on every call and creates and
 * saves a new UUID when the stored value is missing or shorter than 32 characters. The static
 * fields hold only the last value returned. When no activity has been set, nothing is saved, so
 * each call yields a different ID.
 */
package com.torsarix.utils;

import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class DorianUUID {
    
    public final static String KEY_ID_UUID = "dorian_uuid_native";
    private static String dorianUuid = null;

    public final static String KEY_SHARED_ID = "dorian_shared_id";
    private static String dorianSharedId = null;

    public static String getUUID(){
        try{
            dorianUuid = DorianSharedPreferences.LoadFromPreferences(KEY_ID_UUID);

            // A standard UUID string has 36 characters and passes; an empty or shorter stored
            // value is replaced.
            if(dorianUuid == null || dorianUuid.equals("") || dorianUuid.length() < 32 ){
                dorianUuid = createUUID();
            }  
        } catch(Exception e){

        }

        return dorianUuid;
    }

    private static String createUUID(){
        String result = null;
        try {
            result = UUID.randomUUID().toString();
            DorianSharedPreferences.SaveToPreferences(KEY_ID_UUID, result);
            Log.d("JLEE", "DorianUUID KEY_ID_UUID : "+result);
        } catch(Exception e){

        }

        return result;
    }

    public static String getSharedID() {
        try{
            dorianSharedId = DorianSharedPreferences.LoadFromPreferences(KEY_SHARED_ID);

            if(dorianSharedId == null || dorianSharedId.equals("") || dorianSharedId.length() < 32 ){
                dorianSharedId = createSharedID();
            }
        } catch(Exception e){
            
        }

        return dorianSharedId;
    }

    private static String createSharedID() {
        String result = null;
        try {
            result = UUID.randomUUID().toString();
            DorianSharedPreferences.SaveToPreferences(KEY_SHARED_ID, result);
            Log.d("JLEE", "DorianUUID KEY_SHARED_ID : "+result);
        } catch(Exception e) {

        }

        return result;
    }

    /**
     * Hashes the bytes in the platform default charset. The 32-byte digest becomes 44 Base64
     * characters, followed by a line break because DEFAULT wraps. The input is returned unchanged
     * if SHA-256 is unavailable.
     */
    public static String SHA256(final String baseString){
        try{
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(baseString.getBytes());
            return Base64.encodeToString(digest.digest(), Base64.DEFAULT);
        } catch(NoSuchAlgorithmException e){
            return baseString;
        }
    }
    
}
