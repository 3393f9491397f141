/*
 * Static holder for values shared across the app: platform tag, web and mail flags, ad unit ids
 * and the active BookReader, which BookTip and BooksUtils read directly.
 */
package com.belberex.bedtimexpress;

import android.os.Build;

public class MyApp {
    //iPhone
    public static final String PLATFORM_NORMAL = "iphone4";
    //ipad
    public static final String PLATFORM_LARGE = "ipad";

    public static String PLATFORM = MyApp.PLATFORM_NORMAL;
    public static String webUrl = "";
    public static int useMail = 0;
    public static boolean isAmazon = false;

    /**
     * BooksUtils reads every asset through this reference; BookTip checks it for null first.
     */
    public static BookReader bookReader;

    //name
    public static String AppName;

    //ADMOB
    public static final String adMobInter = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
    public static final String adMobBanner = "YOUR_ADMOB_BANNER_AD_UNIT_ID";

    /**
     * True only for an exact manufacturer match plus a model that equals the named one or starts
     * with "KF".
     */
    public static boolean isKindleFire()
    {
        return (Build.MANUFACTURER.equals("Amazon") && (Build.MODEL.equals("Kindle Fire") || Build.MODEL.startsWith("KF")));
    }
}
