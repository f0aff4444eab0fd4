/*
 * Wraps one named private SharedPreferences file so int counters can be stored and read.
 */
package com.quavoto.ocr_module;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPreferences 读写（保存未授权时的运行次数）
 */
public class SPUtils {
    private final SharedPreferences sp;

    private SPUtils(Context context, String name) {
        sp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Builds a new wrapper on every call; wrappers with the same name read and write the same
     * file.
     */
    public static SPUtils getInstance(Context context, String name) {
        return new SPUtils(context, name);
    }

    public boolean contains(String key) {
        return sp.contains(key);
    }

    public void put(String key, int value) {
        sp.edit().putInt(key, value).apply();
    }

    /**
     * An absent key reads as 0, so use contains to tell a missing counter from a stored zero.
     */
    public int getInt(String key) {
        return sp.getInt(key, 0);
    }
}
