package com.elralio.nfdc.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.elralio.nfdc.App;

// SharedPreferences 读写工具，全部设置存于同一个文件
public class SpUtils {
    private static final String FileName = "config";

    private static SharedPreferences sp() {
        return App.getContext().getSharedPreferences(FileName, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defValue) {
        return sp().getString(key, defValue);
    }

    public static void putString(String key, String value) {
        sp().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return sp().getBoolean(key, defValue);
    }

    public static void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defValue) {
        return sp().getInt(key, defValue);
    }

    public static void putInt(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }
}
