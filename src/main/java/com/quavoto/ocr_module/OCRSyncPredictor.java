/*
 * Lazily builds a Predictor from the bundled models/ocr assets and applies licensing to it.
 * getInstance keeps one shared instance. init creates the Predictor once, copying any custom cht,
 * japan and korean model paths into it first. setLicense then queries that Predictor, so init must
 * have run before setLicense is called.
 */
package com.quavoto.ocr_module;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

/**
 * OCR识别
 */
public class OCRSyncPredictor extends BaseOCRApi {

    protected int useOpencl = 0;
    protected int cpuThreadNum = Runtime.getRuntime().availableProcessors();
    protected String cpuPowerMode = "LITE_POWER_HIGH";
    private final String assetModelDirPath = "models/ocr";

    private String chtModelPath;
    private String japanModelPath;
    private String koreanModelPath;

    /**
     * getInstance keeps the context and rec_type of its first call, and the arguments of later
     * calls are ignored.
     */
    private static OCRSyncPredictor ocrPredictor;
    private String rec_type = "";
    private Context mContext = null;


    private final static String TAG = "OCRSyncPredictor";

    public OCRSyncPredictor(Context context) {
        mContext = context;
    }

    public OCRSyncPredictor(Context context, String rec_type) {
        this.rec_type = rec_type;
        mContext = context;
    }

    public static OCRSyncPredictor getInstance(Context mContext) {
        return getInstance(mContext, "");
    }

    public static OCRSyncPredictor getInstance(Context mContext, String rec_type) {
        if (ocrPredictor == null) {
            ocrPredictor = new OCRSyncPredictor(mContext, rec_type);
        }

        return ocrPredictor;
    }

    public void setChtModelPath(String chtModelPath) {
        this.chtModelPath = chtModelPath;
    }

    public void setJapanModelPath(String japanModelPath) {
        this.japanModelPath = japanModelPath;
    }

    public void setKoreanModelPath(String koreanModelPath) {
        this.koreanModelPath = koreanModelPath;
    }

    /**
     * OCR初始化
     */
    public boolean init() {
        if (mContext == null) {
            return false;
        }
        // Model paths set after the first successful creation have no effect, because once
        // mPredictor exists this returns true without reloading.
        if (this.mPredictor == null) {
            this.mPredictor = new Predictor(this.rec_type);
            this.mPredictor.setChtModelPath(this.chtModelPath);
            this.mPredictor.setJapanModelPath(this.japanModelPath);
            this.mPredictor.setKoreanModelPath(this.koreanModelPath);
            // The relative asset dir path makes Predictor copy the models into the cache dir
            // before loading them.
            return this.mPredictor.init(mContext, assetModelDirPath, useOpencl, cpuThreadNum, cpuPowerMode);
        } else {
            return true;
        }
    }

    public String setLicense(String params) {
        return setLicense(params, "");
    }


    /**
     * licenseFlag is cleared first, so any flag other than 1 leaves it false. Flag 2 also parses
     * expiryNum from the JSON result into KEY_SP_LICENSE_NUM, and Integer.parseInt throws if that
     * value is missing or not numeric.
     */
    public String setLicense(String params, String remark) {
        licenseFlag = false;
        String result = this.mPredictor.setLicense(params, "aw", "", mode, remark);
        if (this.mPredictor.getLicensedFlag() == 2) {
            licenseFlag = false;
            KEY_SP_LICENSE_NUM = Integer.parseInt(JSONObject.parseObject(result).getString("expiryNum"));
        } else if (this.mPredictor.getLicensedFlag() == 1) {
            licenseFlag = true;
        }
        return result;
    }
}
