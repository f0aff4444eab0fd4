/*
 * Holds one recognised line: its box corners in the order they were added, the recognised words
 * (empty until set) and a float score.
 */
package com.quavoto.ocr_module;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * 识别结果：文字、分数与文字框坐标点
 */
public class OCRResultModel {
    private final List<Point> points = new ArrayList<>();
    private String words = "";
    private float score;

    public void addPoints(int x, int y) {
        points.add(new Point(x, y));
    }

    /**
     * Returns the live list rather than a copy, so a caller who edits it changes this line's box.
     */
    public List<Point> getLocation() {
        return points;
    }

    public String getWords() {
        return words;
    }

    public void setWords(String words) {
        this.words = words;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }
}
