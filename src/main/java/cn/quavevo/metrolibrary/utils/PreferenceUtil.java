/*
 * Static wrapper over one private SharedPreferences file. getPreferences binds the shared handle
 * and must run before any get or put, which then read and write that file.
 */
package cn.quavevo.metrolibrary.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 本地保存的登录信息和二维码数据。数据是静态的，getPreferences 之后可直接用类名调用。
 */
public class PreferenceUtil {
    private static final String NAME = "metro";
    private static PreferenceUtil mInstance;
    /**
     * Null until getPreferences runs; every static get and put goes through it, so calling any of
     * them first throws NullPointerException.
     */
    private static SharedPreferences mSP;

    public static PreferenceUtil getPreferences(Context context) {
        // Rebound on every call, always through the application context, so no Activity is held
        // here.
        mSP = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        if (mInstance == null) {
            mInstance = new PreferenceUtil();
        }
        return mInstance;
    }

    public static String getString(String key, String defValue) {
        return mSP.getString(key, defValue);
    }

    public static int getInt(String key, int defValue) {
        return mSP.getInt(key, defValue);
    }

    public static void put(String key, String value) {
        // commit writes synchronously, blocking the calling thread until the value is stored.
        mSP.edit().putString(key, value).commit();
    }

    public static void put(String key, int value) {
        mSP.edit().putInt(key, value).commit();
    }

    /**
     * 清除保存的所有数据
     */
    public static void reset(Context context) {
        // Works even if getPreferences has never run, and empties the same file the static methods
        // use.
        context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().clear().commit();
    }
}
