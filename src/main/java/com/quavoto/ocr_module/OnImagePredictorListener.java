package com.quavoto.ocr_module;

import android.graphics.Bitmap;

import java.util.List;

public abstract class OnImagePredictorListener {

    /**
     * @param words result words
     * @param results recognized text regions
     * @param preview preview image
     * @param binaryImage binarized image
     */
    public abstract void success(String words, List<OCRResultModel> results, Bitmap preview,Bitmap binaryImage);

    /**
     * @param errorCode error code
     * @param errorMsg error message
     */
    public void failure(int errorCode, String errorMsg) {

    }
}
