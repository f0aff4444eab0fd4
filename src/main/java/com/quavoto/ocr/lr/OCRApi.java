/*
 * Builds one shared OCR engine on demand and exposes licensing and release around it. The first
 * init call stores the context and recognition type, and the private constructor picks a model
 * directory and initializes a Predictor held in the inherited mPredictor field. setLicense asks
 * that predictor to check a token and turns its flag into licenseFlag and KEY_SP_LICENSE_NUM, and
 * release frees the model and clears the shared instance so a later init builds a fresh one.
 */
package com.quavoto.ocr.lr;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.quavoto.ocr_module.BaseOCRApi;
import com.quavoto.ocr_module.Predictor;
import com.quavoto.ocr_module.SPUtils;
import com.quavoto.ocr_module.Utils;

/**
 * ocr 统一接口函数
 */
public class OCRApi extends BaseOCRApi {

    private static Context _mContext;
    private static String _rec_type;
    protected int run_det = 1;  //预测是否运行det模块
    protected int run_cls = 1; //预测是否运行cls模块
    protected int run_rec = 1; //预测是否运行rec模块
    /**
     * Shared instance; null before the first init and again after release.
     */
    private static OCRApi ocrApi = null;

    private final int useOpencl = 0;
    public int cpuThreadNum = Runtime.getRuntime().availableProcessors(); ////运行模型的cpu线程数
    private final String cpuPowerMode = "LITE_POWER_HIGH";

    private String assetModelDirPath = "models/ocr"; //assets目录下的模型文件夹路径

    /**
     * The model path stays the relative "models/ocr" when the context is null or the "OCR"
     * preferences open; it gets the dataPath prefix when the cache dir is null, preference setup
     * throws, or the outer block fails.
     */
    private OCRApi(Context mContext, String rec_type) {

        String dataPath = "";
        try {
            if (mContext == null) {
                Log.d("OCR加载路径4", assetModelDirPath);
            } else {
                Log.d("OCR", "cache dir:" + mContext.getCacheDir());
                dataPath = Utils.setPathForDefaultDataForLr(mContext, getClass());
                if (mContext.getCacheDir() == null) {
                    assetModelDirPath = dataPath + assetModelDirPath;
                    Log.d("OCR加载路径1", assetModelDirPath);
                } else {
                    try {
                        spUtils = SPUtils.getInstance(mContext, "OCR");
                        // Seeds the license entry with 0 only when it is absent, so an existing
                        // stored value is kept.
                        if(!spUtils.contains("license")){
                            spUtils.put("license", 0);
                        }
                        Log.d("OCR加载路径2", dataPath);
                    } catch (Exception e) {
                        assetModelDirPath = dataPath + assetModelDirPath;
                        Log.d("OCR加载路径3", assetModelDirPath);
                    }
                }
            }
        } catch (Exception e) {
            Log.d("OCR error", String.valueOf(e.getMessage()));
            // dataPath is still empty if the failure came before it was set.
            assetModelDirPath = dataPath + assetModelDirPath;
            Log.d("OCR加载路径5", assetModelDirPath);
        }

        // Init failure is only logged, so the instance is still returned to callers.
        mPredictor = new Predictor(rec_type);

        if (!mPredictor.init(mContext, assetModelDirPath, useOpencl, cpuThreadNum, cpuPowerMode)) {
            Log.d("*************", "初始化失败");
        } else {
            Log.d("*************", "初始化成功");
        }

    }

    /**
     * init
     *
     * @param mContext
     * @return
     */
    public static OCRApi init(Context mContext) {
        // Default recognition type is "ch-3.0".
        return init(mContext, "ch-3.0");
    }

    /**
     * init with rec_type
     *
     * @param mContext
     * @return
     */
    public static OCRApi init(Context mContext, String rec_type) {
        // Once an instance exists, later calls return it and ignore their context and rec_type.
        if (ocrApi == null) {
            _mContext = mContext;
            _rec_type = rec_type;
            ocrApi = new OCRApi(mContext, rec_type);
        }
        return ocrApi;
    }

    /**
     * 资源释放
     */
    @Override
    public void release() {
        if (mPredictor != null) {
            mPredictor.releaseModel();
        }

        // Clearing the shared instance lets the next init construct and load a new predictor.
        if (ocrApi != null) {
            ocrApi = null;
        }
    }

    /**
     * Uses an empty remark.
     */
    public String setLicense(String token) {
        return setLicense(token, "");
    }

    /**
     * set License
     *
     * @param token
     * @return
     */
    public String setLicense(String token, String remark) {
        // Reset first so any flag other than 1 leaves licenseFlag false; for flag 2 the result
        // must be JSON whose "expiryNum" is an integer string, else parsing throws.
        licenseFlag = false;
        String result = mPredictor.setLicense(token, "lr", "", mode, remark);
        if (mPredictor.getLicensedFlag() == 2) {
            licenseFlag = false;
            KEY_SP_LICENSE_NUM = Integer.parseInt(JSONObject.parseObject(result).getString("expiryNum"));
        } else if (mPredictor.getLicensedFlag() == 1) {
            licenseFlag = true;
        }
        Log.d("******TomatoOCR*****", result);
        return result;
    }
}
