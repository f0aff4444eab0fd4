/*
 * Wraps a native OCR engine behind a long handle. The constructor loads the ocr library unless the
 * config type is one of four excluded strings, works out a config path, and calls init with every
 * model file name and CPU setting from Config. The handle that init returns is passed to every
 * later native call, so initYolo, the run methods and the release methods all act on the same
 * native instance. initYolo replaces the handle with whatever the native side returns. After
 * destory zeroes the handle, destoryYolo does nothing.
 */
package com.quavoto.ocr_module;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class OCRPredictorNative {
    /**
     * Shared by every instance in the process. It is true once a load has been claimed, and it is
     * reset to false if the load throws, so a later call can retry.
     */
    private static final AtomicBoolean isSOLoaded = new AtomicBoolean();
    private String configPath = "";

    /**
     * Loads libocr only when type is none of the four listed strings. A null type also loads,
     * because equals is called on the literals.
     */
    public static void loadLibrary(String type) throws RuntimeException {
        if (!"ec".equals(type) && !"aj".equals(type) && !"yjw".equals(type) && !"so".equals(type)) {
            // compareAndSet lets exactly one thread attempt the load, and the get before it skips
            // the CAS once loading is done. A thread that loses the race returns at once, possibly
            // before the winner has finished loading.
            if (!isSOLoaded.get() && isSOLoaded.compareAndSet(false, true)) {
                try {
                    System.loadLibrary("ocr");
                } catch (Throwable e) {
                    e.printStackTrace();
                    // Clearing the flag before rethrowing lets a later constructor attempt the
                    // load again instead of treating it as done.
                    isSOLoaded.set(false);
                    throw new RuntimeException("Load libocr.so failed, please check it exists in apk file.", e);
                }
            }
        }
    }

    /**
     * Native handle, where zero means no engine. It is also passed to init as basePtr, so a new
     * object starts from zero.
     */
    private long nativePointer = 0L;
    private Config config;

    public OCRPredictorNative(Context mContext, Config config) {
        this.config = config;
        // The library load runs before any native method. If it throws, the constructor aborts and
        // init is never reached.
        loadLibrary(config.type);
        // Any exception while resolving the directory, such as getExternalFilesDir returning null,
        // is swallowed and configPath keeps its initial value.
        try{
            // On versions newer than Q, the path is in the app-specific external files dir when a
            // Context is given. Without a Context, and on Q or older, it is at the root of shared
            // external storage.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                if(mContext!=null){
                    this.configPath =mContext.getExternalFilesDir(null).getAbsolutePath()+"/.tmo_config";
                }else{
                    this.configPath =Environment.getExternalStorageDirectory().getPath()+"/.tmo_config";
                }
            }else{
                this.configPath =Environment.getExternalStorageDirectory().getPath()+"/.tmo_config";
            }
        }catch (Exception e){

        }

        // The returned value becomes the handle used by every other method in this class.
        this.nativePointer = init(this.nativePointer, this.configPath, config.detModelFilename, config.clsModelFilename, config.recModelFilename, config.rec2ModelFilename, config.numberModelFilename, config.chtModelFilename, config.japanModelFilename, config.koreanModelFilename, config.ppocrv5ModelFilename, config.useOpencl, config.cpuThreadNum, config.cpuPower);
        Log.i("OCRPredictorNative", "load success " + this.nativePointer);

    }

    public void initYolo(String yoloKey, String  yolo_model_path, String yolo_label_path){
        // Registers the model under yoloKey on the existing handle, reusing the OpenCL and CPU
        // settings given at construction. The returned value overwrites nativePointer.
        this.nativePointer = initYolo(this.nativePointer,this.configPath, yoloKey, yolo_model_path,yolo_label_path, this.config.useOpencl, this.config.cpuThreadNum, this.config.cpuPower);
    }

    public String runFilterColor(Bitmap originalImage, OCRConfig ocrConfig) {
        return forwardFilterColor(this.nativePointer, originalImage, ocrConfig.getFilterColor(), ocrConfig.getBackgroundColor(), ocrConfig.getFilterColorPath());
    }
    public String runImage(Bitmap originalImage, OCRConfig ocrConfig) {
        Log.i("OCRPredictorNative", "begin to run image ");
        // Flattens every OCRConfig getter into one native call on the handle and returns its
        // string unchanged.
        return forward(this.nativePointer, originalImage, ocrConfig.getRunPlugin(), ocrConfig.getRunMode(), ocrConfig.getDetTransform(), ocrConfig.getDetTransformSize(), ocrConfig.getFilterColor(),
                ocrConfig.getBackgroundColor(), ocrConfig.getFilterColorPath(), ocrConfig.getRunDet(), ocrConfig.getDetLimitType(), ocrConfig.getDetLimitSideLen(), ocrConfig.getDetScoreThreshold(), ocrConfig.getDetBoxScoreThreshold(), ocrConfig.getDetUnclipRatio(), ocrConfig.getDetBoxType(),
                ocrConfig.getRunCls(), ocrConfig.getClsScoreThreshold(), ocrConfig.getRunRec(), ocrConfig.getRecImgHeight(), ocrConfig.getRecScoreThreshold(), ocrConfig.getRecType(), ocrConfig.getRunBinary(), ocrConfig.getBinaryThresh(), ocrConfig.getBinaryPath(),
                ocrConfig.getReturnType());
    }

    public String runImageYolo(String key, Bitmap originalImage, int target_size, float  scoreThreshold, float nms_threshold) {
        return forwardYolo(this.nativePointer, key, originalImage,target_size,scoreThreshold,nms_threshold);
    }
    /**
     * Releases the native engine once, and zeroing the handle makes repeated calls no-ops.
     */
    public void destory() {
        if (this.nativePointer != 0L) {
            release(this.nativePointer);
            this.nativePointer = 0L;
        }

    }

    /**
     * Frees only the YOLO model stored under key. The handle stays set, so the main engine remains
     * usable.
     */
    public void destoryYolo(String key) {
        if (this.nativePointer != 0L) {
            releaseYolo(this.nativePointer,key);
        }
    }

    protected native long init(long basePtr, String configPath, String detModel, String clsModel, String recModel, String rec2Model, String numberModel, String chtModel, String japanModel, String koreanModel,String ppocrv5Model, int useOpencl, int cpuThreadNum, String cpuPower);

    protected native long  initYolo(long basePtr, String configPath, String yoloKey, String yoloModelPath, String yoloLabelPath, int useOpencl, int cpuThreadNum, String cpuPower);

    protected native void release(long basePtr);

    protected native void  releaseYolo(long basePtr, String yoloKey);

    protected native String forward(long basePtr, Bitmap originalImage, int runPlugin, String runMode, int detTransform, int detTransformSize, String filterColor, String backgroundColor, String filterColorPath, int runDet, String detLimitType, int detLimitSideLen, float detScoreThreshold, float detBoxScoreThreshold, float detUnclipRatio, String detBoxType, int runCls, float clsScoreThreshold, int runRec, int recImgHeight, float recScoreThreshold, String recType, int runBinary, int binaryThresh, String binaryPath, String returnType);

    protected native String forwardFilterColor(long basePtr, Bitmap originalImage, String filterColor, String backgroundColor, String filterColorPath);

    protected native String forwardYolo(long basePtr, String yoloKey,Bitmap originalImage, int target_size, float  scoreThreshold, float nms_threshold);

    /**
     * These native methods take no handle and have no caller in this class. Predictor reaches them
     * through its paddlePredictor field.
     */
    protected native String setLicense(String tag_type, String lice_param, String app_key, String run_mode, String remark);

    protected native int getLicenseFlag();

    protected native void setHttpIntervalTime(int second);

    protected native String findTapPoint(String targetImgBase64);


    /**
     * Plain holder of the values handed to init. Its type field also decides whether loadLibrary
     * loads the library at all.
     */
    public static class Config {
        public String detModelFilename;
        public String clsModelFilename;
        public String recModelFilename;
        public String rec2ModelFilename;
        public String chtModelFilename;
        public String japanModelFilename;
        public String koreanModelFilename;
        public String ppocrv5ModelFilename;
        public String numberModelFilename;
        public int useOpencl;
        public int cpuThreadNum;
        public String cpuPower;
        public String type;

        public Config() {
        }
    }
}
