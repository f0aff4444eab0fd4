package com.quavoto.ocr_module;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/** Where findTapPoint should tap text in a recognised line: each character takes an equal share of the box's width. */
public final class TapPoint {
    private TapPoint() {
    }

    public static String of(JSONObject line, String text) {
        String words = line.getString("words");
        JSONArray box = line.getJSONArray("location");
        int left = box.getJSONArray(0).getIntValue(0), top = box.getJSONArray(0).getIntValue(1);
        int right = box.getJSONArray(2).getIntValue(0), bottom = box.getJSONArray(2).getIntValue(1);
        double x = left + (right - left) * (2.0 * words.indexOf(text) + text.length()) / (2 * words.length());
        return "[" + (int) (x + 0.5) + "," + (top + (bottom - top) / 2) + "]";
    }
}
