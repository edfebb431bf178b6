/*
 * Maps fixed string keys to drawable and colour resource IDs from the app's generated R class. Any
 * unknown key returns 0, a value Android never assigns to a resource.
 */
package com.torsarix.utils;

import com.zenlavik.playtogether.R;

public class DorianUtils {

    /**
     * Recognises two drawable keys.
     */
    public static int getDrawable(String resourceKey){
        if (resourceKey.equals("notif_icon")){
            return R.drawable.notif_icon;
        } else if (resourceKey.equals("live_room_bg")){
            return R.drawable.live_room_bg;
        }
        return 0;
    }
    /**
     * Matching is exact and case-sensitive, e.g. "Blue" returns 0 while "blue" returns
     * R.color.blue.
     */
    public static int getColor(String resourceKey){
        if (resourceKey.equals("gray_light")){
            return R.color.gray_light;
        } else if (resourceKey.equals("blue")){
            return R.color.blue;
        } else if (resourceKey.equals("white")){
            return R.color.white;
        } else if (resourceKey.equals("primary")){
            return R.color.primary;
        } else if (resourceKey.equals("primary_dark")){
            return R.color.primary_dark;
        } else if (resourceKey.equals("green")){
            return R.color.green;
        }
        return 0;
    }
    
}
