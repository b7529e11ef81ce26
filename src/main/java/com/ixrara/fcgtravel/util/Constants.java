/*
 * Holds constants shared across the app: favourites preference names and the WX app id.
 */
package com.ixrara.fcgtravel.util;

/**
 * 定义常量
 */
public interface Constants {

    //SharedPreferences
    public static final String SP_FAVORITE_NAME = "favorite";
    public static final String SP_FAVORITE_COUNT = "favoriteCount";
    
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";

}
