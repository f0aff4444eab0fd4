/*
 * Java-side driver for OCRPredictorNative. loadModel resolves the model file paths, copying asset
 * directories to the cache when needed, and builds the native wrapper. runModel and runFilterColor
 * then run that wrapper on the bitmap stored by setInputImage. The OCRConfig passed to a run is
 * kept and read later by getOutputResult, drawResults and drawBinaryResults, so those need a run
 * first. Licensing, tap-point and YOLO calls pass straight through to the wrapper, and
 * releaseModel tears it down and resets the load state.
 */
package com.quavoto.ocr_module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class Predictor {
    private static final String TAG = "Predictor";

    public Predictor predictor;
    public boolean isLoaded = false;
    public int cpuThreadNum = Runtime.getRuntime().availableProcessors();
    public String cpuPowerMode = "LITE_POWER_HIGH";
    public String modelPath = "";
    public String modelName = "";
    public String rec_type = "ch-3.0";
    /**
     * Milliseconds spent in the last runModel or runFilterColor native call, and zero until one
     * runs.
     */
    private long inferenceTime = 0L;

    protected OCRPredictorNative paddlePredictor = null;

    protected Vector<String> wordLabels = new Vector<>();
    protected Bitmap inputImage = null;
    protected Bitmap outputImage = null;
    protected volatile String outputResult = "";
    public volatile ArrayList<OCRResultModel> outputResultList = new ArrayList<>();
    private OCRConfig ocrConfig;

    /**
     * These are optional override paths. When one is empty, loadModel falls back to a fixed file
     * name in the model directory. The ppocrv5 and number paths have no setter in this class.
     */
    private String chtModelPath;
    private String japanModelPath;
    private String koreanModelPath;
    private String ppocrv5ModelPath;
    private String numberModelPath;



    public Predictor() {

    }

    public Predictor(String rec_type) {
        this.rec_type = rec_type;
    }


    public boolean init(Context appCtx, String modelPath, int useOpencl, int cpuThreadNum, String cpuPowerMode) {
        return init(appCtx,"",modelPath,useOpencl,cpuThreadNum,cpuPowerMode);
    }

    /**
     * loadModel has already called releaseModel, so a failed reload leaves no model loaded and
     * isLoaded false.
     */
    public boolean init(Context appCtx,String type, String modelPath, int useOpencl, int cpuThreadNum, String cpuPowerMode) {
        boolean isload = this.loadModel(appCtx, type, modelPath, useOpencl, cpuThreadNum, cpuPowerMode);
        this.isLoaded = isload;
        return isload;
    }

    public void initYolo( String yoloKey, String  yolo_model_path, String yolo_label_path){
        // Requires a successful loadModel first, because with paddlePredictor null this call
        // throws NullPointerException.
        paddlePredictor.initYolo(yoloKey,yolo_model_path,yolo_label_path);
    }
    public String runModelYolo(String yoloKey,Bitmap originalImage, int target_size, float  scoreThreshold, float nms_threshold) {
        return paddlePredictor.runImageYolo(yoloKey,originalImage,target_size,scoreThreshold,nms_threshold);
    }


    public String setLicense(String params,String type) {
        return  this.paddlePredictor.setLicense(params,type,"","dev","");
    }

    public String setLicense(String params,String type,String userId,String mode,String remark) {
        // A null or empty mode is replaced by dev before it reaches native code.
        mode = TextUtils.isEmpty(mode)?"dev":mode;
        return  this.paddlePredictor.setLicense(params,type,userId,mode,remark);
    }

    public int getLicensedFlag() {
        return  this.paddlePredictor.getLicenseFlag();
    }

    public void setHttpIntervalTime(int second) {this.paddlePredictor.setHttpIntervalTime(second);}

    public String findTapPoint( String targetImgBase64){
        return  this.paddlePredictor.findTapPoint(targetImgBase64);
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

    protected boolean loadModel(Context appContext, String type, String modelPath, int useOpencl, int threadNum, String cpuPowerMode) {
        // From 4 threads up, the count is halved by integer division: 8 cores give 4 threads and 5
        // give 2. Counts of 3 or fewer stay unchanged.
        if (threadNum >= 4) {
            threadNum = threadNum / 2;
        }

        // Any previous native engine is freed before loading, so even a failing call leaves the
        // predictor unloaded.
        this.releaseModel();
        // An empty model path returns false with nothing loaded.
        if (modelPath.isEmpty()) {
            return false;
        } else {
            // relative paths are asset directories, copied to the cache dir first
            if (modelPath.charAt(0) != '/') {
                // For example, models/ocr becomes the cache dir plus /models/ocr, and every
                // default file name below is then resolved inside that copy.
                String cacheDirPath = appContext.getCacheDir() + "/" + modelPath;
                Utils.copyDirectoryFromAssets(appContext, modelPath, cacheDirPath);
                modelPath = cacheDirPath;
            }

            OCRPredictorNative.Config config = new OCRPredictorNative.Config();
            config.type = type;
            config.useOpencl = useOpencl;
            config.cpuThreadNum = threadNum;
            config.cpuPower = cpuPowerMode;
            // The det, cls, rec and rec_v3 file names are fixed. The remaining five use their
            // override path when it is set and non-empty.
            config.detModelFilename = modelPath + File.separator + "det.opt";
            config.clsModelFilename = modelPath + File.separator + "cls.opt";
            config.recModelFilename = modelPath + File.separator + "rec.opt";
            config.rec2ModelFilename = modelPath + File.separator + "rec_v3.opt";

            if (!TextUtils.isEmpty(this.chtModelPath)) {
                config.chtModelFilename = this.chtModelPath;
            } else {
                config.chtModelFilename = modelPath + File.separator + "rec_cht.opt";
            }

            if (!TextUtils.isEmpty(this.japanModelPath)) {
                config.japanModelFilename = this.japanModelPath;
            } else {
                config.japanModelFilename = modelPath + File.separator + "rec_japan.opt";
            }

            if (!TextUtils.isEmpty(this.koreanModelPath)) {
                config.koreanModelFilename = this.koreanModelPath;
            } else {
                config.koreanModelFilename = modelPath + File.separator + "rec_korean.opt";
            }

            if (!TextUtils.isEmpty(this.ppocrv5ModelPath)) {
                config.ppocrv5ModelFilename = this.ppocrv5ModelPath;
            } else {
                config.ppocrv5ModelFilename = modelPath + File.separator + "ppocrv5.opt";
            }

            if (!TextUtils.isEmpty(this.numberModelPath)) {
                config.numberModelFilename = this.numberModelPath;
            } else {
                config.numberModelFilename = modelPath + File.separator + "rec_number.opt";
            }

            Log.e(TAG, "model path: " + config.detModelFilename + "; " + config.recModelFilename + "; " + config.clsModelFilename);

            try {
                // The native constructor throws RuntimeException when the library fails to load.
                // That is caught here and reported as false, and paddlePredictor stays null.
                this.paddlePredictor = new OCRPredictorNative(appContext, config);
                this.cpuThreadNum = threadNum;
                this.cpuPowerMode = cpuPowerMode;
                this.modelPath = modelPath;
                // modelName is the last path segment, so /x/models/ocr gives ocr. A path without a
                // slash gives the whole string, because lastIndexOf returns -1.
                this.modelName = modelPath.substring(modelPath.lastIndexOf("/") + 1);
                return true;
            } catch (Exception e) {
                Log.e(TAG, String.valueOf(e.getMessage()));
                return false;
            }
        }
    }

    /**
     * Also serves as the reset at the start of every loadModel. cpuThreadNum is left as it was.
     */
    public void releaseModel() {
        if (this.paddlePredictor != null) {
            this.paddlePredictor.destory();
            this.paddlePredictor = null;
        }

        this.isLoaded = false;
        this.cpuPowerMode = "LITE_POWER_HIGH";
        this.modelPath = "";
        this.modelName = "";
    }

    public void releaseModelYolo( String yoloKey) {
        // Releases only the keyed YOLO model and leaves the main engine loaded.
        if (this.paddlePredictor != null) {
            this.paddlePredictor.destoryYolo(yoloKey);
        }
    }

    public long getInferenceTime() {
        return inferenceTime;
    }

    /**
     * Returns the string ***-1*** when no input image is set and ***-2*** when no model is loaded.
     * Callers must check for these before treating the result as OCR output.
     */
    public String runModel(OCRConfig ocrConfig) {
        if (this.paddlePredictor != null && this.isLoaded) {
            if (this.inputImage == null) {
                return "***-1***";
            } else {
                this.ocrConfig = ocrConfig;
                // An empty recType is filled in on the caller's own OCRConfig object with this
                // predictor's rec_type, which defaults to ch-3.0 when that is empty too.
                if (TextUtils.isEmpty(this.ocrConfig.getRecType())) {
                    if (TextUtils.isEmpty(this.rec_type)) {
                        this.rec_type = "ch-3.0";
                    }
                    this.ocrConfig.setRecType(this.rec_type);
                }

                // run
                long start = System.currentTimeMillis();
                // Only the native call is timed, and the result string is returned as is.
                String results = paddlePredictor.runImage(inputImage, this.ocrConfig);
                inferenceTime = System.currentTimeMillis() - start;
                Log.i(TAG, "[stat] Inference Time: " + inferenceTime);
                return results;
            }
        } else {
            return "***-2***";
        }
    }

    /**
     * Applies the same guards and timing as runModel, but leaves recType untouched.
     */
    public String runFilterColor(OCRConfig ocrConfig) {
        if (this.paddlePredictor != null && this.isLoaded) {
            if (this.inputImage == null) {
                return "***-1***";
            } else {
                this.ocrConfig = ocrConfig;
                // run
                long start = System.currentTimeMillis();
                String results = paddlePredictor.runFilterColor(inputImage, this.ocrConfig);
                inferenceTime = System.currentTimeMillis() - start;
                Log.i(TAG, "[stat] Inference Time: " + inferenceTime);
                return results;
            }
        } else {
            return "***-2***";
        }
    }

    public boolean isLoaded() {
        return this.paddlePredictor != null && this.isLoaded;
    }

    public Bitmap getInputImage() {
        return this.inputImage;
    }

    public String getRecType() {
        // Returns an empty string until a run has stored an OCRConfig.
        return this.ocrConfig != null ? this.ocrConfig.getRecType() : "";
    }

    public void setInputImage(Bitmap image) {

        if (image == null) {
            return;
        }

        // Keeps a mutable ARGB_8888 copy, so drawResults can paint on it without changing the
        // caller's bitmap. A null image keeps the previous input.
        this.inputImage = image.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Joins the words with no separator. A return type of json, text or empty appends words
     * unchanged, and num keeps only digits. Any other non-empty string acts as a character
     * allowlist, so returnType ABC turns A1B2 into AB. A null return type appends nothing.
     */
    public String getOutputResult(List<OCRResultModel> results) {
        StringBuilder outputResultSb = new StringBuilder();
        for (OCRResultModel result : results) {
            String realResult = result.getWords();
            if (!TextUtils.isEmpty(realResult)) {
                if ("json".equals(this.ocrConfig.getReturnType())) {
                    outputResultSb.append(realResult);
                } else if ("text".equals(this.ocrConfig.getReturnType())) {
                    outputResultSb.append(realResult);
                } else if ("".equals(this.ocrConfig.getReturnType())) {
                    outputResultSb.append(realResult);
                } else if ("num".equals(this.ocrConfig.getReturnType())) {
                    for (int i = 0; i < realResult.length(); i++) {
                        char value = realResult.charAt(i);
                        if (Character.isDigit(value)) {
                            outputResultSb.append(value);
                        }
                    }
                } else if (!TextUtils.isEmpty(this.ocrConfig.getReturnType())) {
                    //按指定的文字保留
                    for (int i = 0; i < realResult.length(); i++) {
                        char value = realResult.charAt(i);
                        if (this.ocrConfig.getReturnType().contains(String.valueOf(value))) {
                            outputResultSb.append(value);
                        }
                    }
                }
            }
        }
        Log.d("OCR结果", outputResultSb.toString());
        return outputResultSb.toString();
    }

    public Bitmap drawResults(List<OCRResultModel> results) {
        // Draws onto the stored input copy itself, so repeated calls stack overlays on the same
        // bitmap. When a filter-color path is set, a fresh mutable decode of that file is used
        // instead.
        Bitmap outputImage = this.inputImage;
        if (!TextUtils.isEmpty(this.ocrConfig.getFilterColorPath())) {
            BitmapFactory.Options mutableOptions = new BitmapFactory.Options();
            // 设置为可变
            mutableOptions.inMutable = true;
            outputImage = BitmapFactory.decodeFile(this.ocrConfig.getFilterColorPath(), mutableOptions);
            // 过滤图不存在或无法解码时，在输入图上绘制
            if (outputImage == null) {
                outputImage = this.inputImage;
            }
        }
        Canvas canvas = new Canvas(outputImage);
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#3B85F5"));
        fillPaint.setAlpha(50);//设置不透明度，最大为255，最小为0


        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#3B85F5"));
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        for (OCRResultModel result : results) {
            Path targetPath = new Path();
            // Results with no points are skipped, because the path needs a first point to start
            // from.
            List<Point> points = result.getLocation();

            if (points.size() == 0) {
                continue;
            }

            // The path starts at the first point, walks the points in reverse and ends on the
            // first again, closing the polygon: points A, B, C, D trace A-D-C-B-A.
            targetPath.moveTo(points.get(0).x, points.get(0).y);
            for (int i = points.size() - 1; i >= 0; i--) {
                targetPath.lineTo(points.get(i).x, points.get(i).y);
            }

            // The 5px outline and the alpha-50 fill share the same blue, so each box shows a solid
            // edge over a translucent interior.
            canvas.drawPath(targetPath, paint);
            //填充路径内部
            canvas.drawPath(targetPath, fillPaint);
        }
        return outputImage;
    }



    /**
     * Returns null when the binary path is empty, the file is missing, or it fails to decode.
     * Otherwise it overlays the same boxes as drawResults on a mutable copy of that file.
     */
    public Bitmap drawBinaryResults(List<OCRResultModel> results) {
        String filePath = this.ocrConfig.getBinaryPath();
        Bitmap outputImage = null;
        if ( !TextUtils.isEmpty(filePath) && new File( filePath ).exists() ) {
            outputImage = BitmapFactory.decodeFile(filePath);
        } else {
            return null;
        }

        if( outputImage == null ){
            return null;
        }

        // decodeFile without inMutable gives an immutable bitmap, and constructing a Canvas on one
        // throws, hence the copy.
        outputImage = this.convertToMutable( outputImage );

        Canvas canvas = new Canvas(outputImage);
        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#3B85F5"));
        fillPaint.setAlpha(50);//设置不透明度，最大为255，最小为0


        Paint paint = new Paint();
        paint.setColor(Color.parseColor("#3B85F5"));
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);
        for (OCRResultModel result : results) {
            Path targetPath = new Path();
            List<Point> points = result.getLocation();

            if (points.size() == 0) {
                continue;
            }

            targetPath.moveTo(points.get(0).x, points.get(0).y);
            for (int i = points.size() - 1; i >= 0; i--) {
                targetPath.lineTo(points.get(i).x, points.get(i).y);
            }

            canvas.drawPath(targetPath, paint);
            //填充路径内部
            canvas.drawPath(targetPath, fillPaint);
        }
        return outputImage;
    }

    public Bitmap convertToMutable(Bitmap imgIn) {
        // get the width and height of the source bitmap.
        int width = imgIn.getWidth();
        int height = imgIn.getHeight();

        // draw the source onto a new, mutable bitmap of the same size and config
        Bitmap bitmap = Bitmap.createBitmap(width, height, imgIn.getConfig());
        Canvas canvas = new Canvas(bitmap);
        // Drawing at 0,0 with no paint copies the pixels one to one into the new mutable bitmap.
        // The source bitmap is left as it is.
        canvas.drawBitmap(imgIn,0,0,null);

        return bitmap;
    }


}
