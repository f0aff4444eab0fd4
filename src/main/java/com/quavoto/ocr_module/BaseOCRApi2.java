/*
 * Wraps a shared predictor for OCR and YOLO detection, taking input as a file path, Base64 string
 * or Bitmap. Every run path takes one process-wide lock; all but yoloBitmap then hand off to
 * runModel or runModelYolo, which release that lock in their finally blocks, so an entry path
 * unlocks on its own only when it fails before reaching them. Settings made through the setters
 * are kept per thread in threadMap and read into an OCRConfig on each OCR run. That run also
 * stores the box list that findTapPoint and findTapPoints read afterwards. While licenseFlag is
 * false, runModel and runModelYolo count each run against a stored limit and return a JSON message
 * once the count is past it.
 */
package com.quavoto.ocr_module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BaseOCRApi2{
    /**
     * Key under which spUtils stores the count of runs made while licenseFlag is false.
     */
    protected final String KEY_SP_LICENSE = "license";
    /**
     * Limit for that stored count: a run is refused once the count is greater than this value.
     * With 0, a stored count of 0 still runs and is raised to 1, and the next call is refused.
     */
    protected int KEY_SP_LICENSE_NUM = 0;
    /**
     * When true, runModel and runModelYolo skip run counting and go straight to inference.
     */
    protected boolean licenseFlag = false;
    /**
     * Not null-checked on the OCR and YOLO run paths, so it must be assigned before any ocr or
     * yolo call; only the init, release and interval methods guard against null.
     */
    protected Predictor mPredictor;
    protected String mode = "dev";//dev或debug
    protected Context mSelfContext = null;
    /**
     * When null and licenseFlag is false, every counted run is refused with a message instead of
     * being counted.
     */
    protected SPUtils spUtils = null;
    /**
     * Message returned on refusal unless the predictor reports a licensed flag of -1;
     * setExpiredErrorText replaces it.
     */
    protected String expiredErrorText = "初始化异常或权限到期，请登录https://www.ocr-vendor.example或联系作者【QQ:10000000】购买。";
    /**
     * Static, so only one inference runs at a time across all instances in the process. The caller
     * locks, and runModel or runModelYolo unlock, so each lock() must be matched by exactly one
     * unlock on every path.
     */
    private static final Lock lock = new ReentrantLock();//运行锁
    /**
     * Per-thread settings and last results, keyed by thread id. The map is static, so the setters
     * affect every instance used from the same thread. Threads add their entries at the same time,
     * so the map is synchronized.
     */
    protected static final Map<Long, Map<String,Object>> threadMap =
            Collections.synchronizedMap(new HashMap<Long, Map<String,Object>>());

    /**
     * Adds or overwrites one setting for the calling thread, creating that thread's inner map on
     * first use. Entries are keyed by thread id and are kept after the thread finishes, so a new
     * thread that is given the same id sees the old settings.
     */
    protected void putThreadMap(String key,Object val){
        Long threadId = Thread.currentThread().getId();
        if(!threadMap.containsKey(threadId)){
            Map<String,Object> dMap = new HashMap<String,Object>();
            dMap.put(key,val);
            threadMap.put(threadId,dMap);
        }else{//线程Id存在
            Map<String,Object> dMap = threadMap.get(threadId);
            // Covers a key that is present but mapped to null; the fresh map is stored back on the
            // next put.
            if(dMap == null){
                dMap = new HashMap<String,Object>();
            }
            dMap.put(key,val);
            threadMap.put(threadId,dMap);
        }
    }

    /**
     * 初始化yolo
     */
    public void initYolo(String name,String model,String label) {
        // Without a predictor the call does nothing, so a later yolo run with this name is not
        // prepared by it.
        if (mPredictor != null) {
            mPredictor.initYolo(name,model,label);
        }
    }

    /**
     * 通过图片路径运行yolo
     * @param filePath              图片路径(JPG,jpg,jpeg,JPEG会按EXIF方向旋转)
     * @param target_size           目标尺寸
     * @param conf                  置信度
     * @param iou                   交并比(IoU, Intersection of union)阈值
     */
    public String yoloFile(String name,String filePath,int target_size,float conf,float iou) {
        lock.lock();//加锁
        Bitmap image = null;
        boolean running = false;
        try {
            // Uses contains rather than endsWith, so any path holding one of these substrings
            // takes the EXIF branch.
            if(filePath.contains(".jpg")||filePath.contains(".JPG")||filePath.contains(".jpeg")||filePath.contains(".JPEG")){
                ExifInterface exif = new ExifInterface(filePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                image = BitmapFactory.decodeFile(filePath);
                image = Utils.rotateBitmap(image,orientation);
            }else{
                image = BitmapFactory.decodeFile(filePath);
            }

            // Set just before the hand-off: past this point runModelYolo's finally owns the
            // unlock, so the catch below must not unlock again.
            running = true;
            return runModelYolo(name, image,target_size,conf,iou);
        } catch (IOException e) {
            e.printStackTrace();
            // No inference ran, so the lock is released here; the method then falls through to
            // return "".
            lock.unlock();//推理未执行，需自行释放锁
        } catch (RuntimeException | Error e) {
            // A RuntimeException or Error with running true came out of runModelYolo, which has
            // already unlocked; unlocking again would throw IllegalMonitorStateException.
            if(!running){
                lock.unlock();//推理未执行，需自行释放锁
            }
            throw e;
        } finally {
            //记得释放图片
            if (image != null && !image.isRecycled()) {
                // Recycled after inference has returned, since the predictor reads the bitmap
                // during the run.
                image.recycle();
                image=null;
            }
        }
        return "";
    }

    /**
     * 通过Base64运行yolo
     * @param base64                Base64字符串
     * @param target_size           目标尺寸
     * @param conf                  置信度
     * @param iou                   交并比(IoU, Intersection of union)阈值
     */
    public String yoloBase64(String name,String base64,int target_size,float conf,float iou) {
        // Malformed base64 throws here, before the lock is taken. runModelYolo releases the lock
        // whatever it returns.
        byte bytes[] = Base64.decode(base64, Base64.DEFAULT);
        lock.lock();//加锁
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        String resultStr = runModelYolo(name, image,target_size,conf,iou);
        // Recycled only after runModelYolo returns; if it throws, this bitmap is left for garbage
        // collection.
        if (image != null && !image.isRecycled()) {
            image.recycle();
            image=null;
        }
        return resultStr;
    }

    /**
     * 通过bitmap运行yolo
     * @param bitmap                bitmap
     * @param target_size           目标尺寸
     * @param conf                  置信度
     * @param iou                   交并比(IoU, Intersection of union)阈值
     */
    public String yoloBitmap(String name,Bitmap bitmap,int target_size,float conf,float iou) {
        lock.lock();//加锁
        try {
            return mPredictor.runModelYolo(name, bitmap,target_size,conf,iou);
        } finally {
            lock.unlock();//锁必须释放
        }
    }


    /**
     * 推理加锁
     */
    private String runModelYolo(String name,Bitmap image,int target_size,float conf,float iou) {
        try {
            if(!licenseFlag){//未授权时检查运行次数
                // Adds a 10 ms delay to each counted run; an InterruptedException here is wrapped
                // by the catch below, and the lock is still released.
                Thread.sleep(10);   // 延迟 0.01 秒
                if(spUtils==null){
                    JSONObject dataJson = new JSONObject();
                    if(mPredictor.getLicensedFlag()==-1){
                        dataJson.put("message", "授权失败，请检查授权返回值。");
                    }else{
                        dataJson.put("message", expiredErrorText);
                    }
                    return dataJson.toJSONString();
                }else{
                    if(spUtils.getInt(KEY_SP_LICENSE) > KEY_SP_LICENSE_NUM){//超过允许次数
                        Log.d("****************","无法运行！");
                        JSONObject dataJson = new JSONObject();
                        if(mPredictor.getLicensedFlag()==-1){
                            dataJson.put("message", "授权失败，请检查授权返回值。");
                        }else{
                            dataJson.put("message", expiredErrorText);
                        }
                        return dataJson.toJSONString();
                    }
                    // The count is read again and written back only after the check passes, so
                    // refused calls do not raise it.
                    int licNum = spUtils.getInt(KEY_SP_LICENSE) + 1;
                    spUtils.put(KEY_SP_LICENSE,licNum);
                }
            }
            String resultStr = mPredictor.runModelYolo(name, image,target_size,conf,iou);
            // errorMap turns known predictor return codes into readable text, returned as
            // {"message": ...}; any other non-empty string is passed through unchanged.
            if(OCRPredictor.errorMap.containsKey(resultStr)){
                String errorText = OCRPredictor.errorMap.get(resultStr);
                Log.d("OCROCR",resultStr);
                JSONObject dataJson = new JSONObject();
                dataJson.put("message", errorText);
                resultStr = dataJson.toJSONString();
            }else if(TextUtils.isEmpty(resultStr)){
                resultStr="";
            }
            return resultStr;
        } catch (Exception e) {
            // Checked exceptions from sleep or the predictor are wrapped, so callers see only
            // unchecked exceptions; finally still unlocks.
            throw new RuntimeException(e);
        } finally {
            lock.unlock();//锁必须释放
        }
    }

    /**
     * 释放yolo
     */
    public void releaseYolo(String name){
        if (mPredictor != null) {
            mPredictor.releaseModelYolo(name);
        }
    }

    /**
     * 设置模式
     * @param mode dev或debug，其他值按dev处理
     */
    public void setMode(final String mode){
        // Null, empty or unknown values all fall back to "dev"; only "debug" and "dev" are kept as
        // given.
        if (TextUtils.isEmpty(mode)) {
            this.mode = "dev";
        } else {
            if("debug".equals(mode)||"dev".equals(mode)){
                this.mode = mode;
            }else{
                this.mode = "dev";
            }
        }
    }

    /**
     * 设置访问间隔时间(秒单位)
     */
    public void setHttpIntervalTime(int time) {
        // Interval is in seconds and passed straight through; with no predictor the call is
        // ignored.
        if (mPredictor != null) {
            mPredictor.setHttpIntervalTime(time);
        }
    }

    /**
     * 释放引擎
     */
    public void release(){
        if (mPredictor != null) {
            mPredictor.releaseModel();
        }
    }

    /**
     * 通过图片路径OCR识别()
     *
     * @param filePath 图片路径
     */
    public String ocrFile(final String filePath) {
        // Model -1 falls to the else branch of the three-argument overload, which turns on
        // detection, classification and recognition.
        return ocrFile(filePath,-1);
    }
    public String ocrFile(final String filePath,int model) {
        return ocrFile(filePath,model,0);
    }
    /**
     * Maps model to run_det/run_cls/run_rec flags: 1 gives 0,1,1; 2 gives 0,0,1; 0 gives 1,0,0; 3
     * gives 1,0,1; any other value gives 1,1,1. Only 3 and the default run both detection and
     * recognition, which findTapPoint needs.
     */
    public String ocrFile(final String filePath,int model,int angle) {
        if(model == 1 || model == 2){//不运行检测
            if(model == 1){
                return ocrFile(filePath,0,1,1,angle);
            }else{
                return ocrFile(filePath,0,0,1,angle);
            }
        }else{
            if(model == 0){
                return ocrFile(filePath,1,0,0,angle);
            }else if(model ==3){
                return ocrFile(filePath,1,0,1,angle);
            }else{
                return ocrFile(filePath,1,1,1,angle);
            }
        }
    }
    /**
     * Same lock and failure handling as yoloFile, with an extra rotation by angle after the EXIF
     * rotation; setInputImage is called before running is set.
     */
    private String ocrFile(final String filePath,int run_det,int run_cls,int run_rec,int angle) {
        lock.lock();//加锁
        Bitmap image = null;
        boolean running = false;

        try {
            if(filePath.contains(".jpg")||filePath.contains(".JPG")||filePath.contains(".jpeg")||filePath.contains(".JPEG")){
                ExifInterface exif = new ExifInterface(filePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_UNDEFINED);
                image = BitmapFactory.decodeFile(filePath);
                image = Utils.rotateBitmap(image,orientation);
                // Rotation by angle is applied after EXIF orientation, so angle is measured from
                // the upright image.
                image = Utils.rotateBitmapForAngle(image,angle);
            }else{
                image = BitmapFactory.decodeFile(filePath);
                //旋转角度
                image = Utils.rotateBitmapForAngle(image,angle);
            }
            mPredictor.setInputImage(image);
            // From here on runModel's finally owns the unlock, so the catch below skips its own
            // unlock.
            running = true;
            return runModel(run_det,run_cls,run_rec);
        } catch (IOException e) {
            e.printStackTrace();
            lock.unlock();//推理未执行，需自行释放锁
        } catch (RuntimeException | Error e) {
            if(!running){
                lock.unlock();//推理未执行，需自行释放锁
            }
            throw e;
        } finally {
            //记得释放图片
            if (image != null && !image.isRecycled()) {
                // Recycled only after runModel has returned, since setInputImage was given this
                // bitmap.
                image.recycle();
                image=null;
            }
        }
        return "";
    }

    /**
     * 通过bitmap  OCR识别
     *
     * @param bitmap 图片bitmap
     */
    public String ocrBitmap(final Bitmap bitmap) {
        return ocrBitmap(bitmap,-1);
    }
    public String ocrBitmap(final Bitmap bitmap,int model) {
        return ocrBitmap(bitmap,model,0);
    }
    /**
     * Same model-to-flag mapping as ocrFile.
     */
    public String ocrBitmap(final Bitmap bitmap,int model,int angle) {
        if(model == 1 || model == 2){//不运行检测
            if(model == 1){
                return ocrBitmap(bitmap,0,1,1,angle);
            }else{
                return ocrBitmap(bitmap,0,0,1,angle);
            }
        }else{
            if(model == 0){
                return ocrBitmap(bitmap,1,0,0,angle);
            }else if(model ==3){
                return ocrBitmap(bitmap,1,0,1,angle);
            }else{
                return ocrBitmap(bitmap,1,1,1,angle);
            }
        }
    }
    /**
     * Takes the lock before rotating and relies on runModel to release it; the caller's bitmap is
     * not recycled here.
     */
    private String ocrBitmap(Bitmap bitmap,int run_det,int run_cls,int run_rec,int angle) {
        lock.lock();//加锁
        Bitmap image = Utils.rotateBitmapForAngle(bitmap,angle);
        mPredictor.setInputImage(image);
        return runModel(run_det,run_cls,run_rec);
    }

    /**
     * 通过Base64 OCR识别
     *
     * @param base64 base64
     */
    public String ocrBase64(final String base64) {
        return ocrBase64(base64,-1);
    }
    public String ocrBase64(final String base64,int model) {
        return ocrBase64(base64,model,0);
    }
    /**
     * Same model-to-flag mapping as ocrFile.
     */
    public String ocrBase64(final String base64,int model,int angle) {
        if(model == 1 || model == 2){//不运行检测
            if(model == 1){
                return ocrBase64(base64,0,1,1,angle);
            }else{
                return ocrBase64(base64,0,0,1,angle);
            }
        }else{
            if(model == 0){
                return ocrBase64(base64,1,0,0,angle);
            }else if(model ==3){
                return ocrBase64(base64,1,0,1,angle);
            }else{
                return ocrBase64(base64,1,1,1,angle);
            }
        }
    }
    private String ocrBase64(String base64,int run_det,int run_cls,int run_rec,int angle) {
        // Decoding comes before lock(), so a malformed string throws without leaving the lock
        // held.
        byte bytes[] = Base64.decode(base64, Base64.DEFAULT);//格式有误时在加锁前抛出
        lock.lock();//加锁
        Bitmap image = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        image = Utils.rotateBitmapForAngle(image,angle);
        mPredictor.setInputImage(image);
        if (image != null) {
            image.recycle();
            image = null;
        }
        return runModel(run_det,run_cls,run_rec);
    }

    /**
     * Stored as given with no check; runModel reads it back with String.valueOf, and "ch-3.0" is
     * used when unset.
     */
    public void setRecType(String recType){
        putThreadMap("recType",recType);
    }
    public void setDetBoxType(String detBoxType){
        // Anything but "rect", null included, is stored as "quad"; when never set, runModel uses
        // "rect".
        if(!"rect".equals(detBoxType)){
            detBoxType = "quad";
        }
        putThreadMap("detBoxType",detBoxType);
    }
    public void setDetUnclipRatio(float detUnclipRatio){
        // Values outside 1.6 to 2.5 are ignored and any earlier value stays in effect; when never
        // set, runModel uses 1.9.
        if(detUnclipRatio>=1.6F && detUnclipRatio<=2.5F){
            putThreadMap("detUnclipRatio",detUnclipRatio);
        }
    }
    public void setRecScoreThreshold(float recScoreThreshold){
        // Values outside 0 to 1 are ignored silently; when never set, runModel uses 0.1.
        if(recScoreThreshold>=0.0F && recScoreThreshold<=1.0F){
            putThreadMap("recScoreThreshold",recScoreThreshold);
        }
    }
    public void setBinaryThresh(int threshold){//阈值,0为关闭(默认),-255至255
        // Out-of-range values are dropped; 0 is stored and makes runModel turn binarization off.
        if(threshold<-255 || threshold>255){
            return;
        }
        putThreadMap("binaryThresh",threshold);
    }
    public void setReturnType(String returnType){
        putThreadMap("returnType",returnType);
    }
    public void setRunMode(String runMode){
        // Anything but "slow" becomes "fast"; when never set, runModel uses "slow".
        if(!"slow".equals(runMode)){
            runMode = "fast";
        }
        putThreadMap("runMode",runMode);
    }
    public void setFilterColor(String filterColor){
        // Also resets the background to "black", so a call to setBackgroundColor must come after
        // this one to keep its value.
        setFilterColor(filterColor,"black");
    }
    public void setFilterColor(String filterColor,String backgroundColor){
        putThreadMap("filterColor",filterColor);
        putThreadMap("backgroundColor",backgroundColor);
    }
    public void setBackgroundColor(String backgroundColor){
        putThreadMap("backgroundColor",backgroundColor);
    }
    public void setFilterColorPath(String filterColorPath){
        putThreadMap("filterColorPath",filterColorPath);
    }

    /**
     * Used only in refusal messages when the predictor's licensed flag is not -1.
     */
    public void setExpiredErrorText(String errorText){
        this.expiredErrorText = errorText;
    }

    /**
     * 推理加锁
     */
    private String runModel(int run_det,int run_cls,int run_rec) {
        Log.d("OCR线程：",String.valueOf(Thread.currentThread().getId()));
        try {
            if(!licenseFlag){//未授权时检查运行次数
                Thread.sleep(10);   // 延迟 0.01 秒
                if(spUtils==null){
                    JSONObject dataJson = new JSONObject();
                    if(mPredictor.getLicensedFlag()==-1){
                        dataJson.put("message", "授权失败，请检查授权返回值。");
                    }else{
                        dataJson.put("message", expiredErrorText);
                    }
                    return dataJson.toJSONString();
                }else{
                    if(spUtils.getInt(KEY_SP_LICENSE) > KEY_SP_LICENSE_NUM){//超过允许次数
                        Log.d("****************","无法运行！");
                        JSONObject dataJson = new JSONObject();
                        if(mPredictor.getLicensedFlag()==-1){
                            dataJson.put("message", "授权失败，请检查授权返回值。");
                        }else{
                            dataJson.put("message", expiredErrorText);
                        }
                        return dataJson.toJSONString();
                    }
                    int licNum = spUtils.getInt(KEY_SP_LICENSE) + 1;
                    spUtils.put(KEY_SP_LICENSE,licNum);
                }
            }
            OCRConfig config = new OCRConfig();
            //按线程读取识别配置
            Long key = Thread.currentThread().getId();
            // Each key missing from the thread's map falls back to the same value used in the
            // default branch below.
            if(threadMap.containsKey(key)){
                Map<String,Object> dMap = threadMap.get(key);
                if(dMap.containsKey("recType")){
                    config.setRecType(String.valueOf(dMap.get("recType")));
                }else{
                    config.setRecType("ch-3.0");
                }
                config.setRunDet(run_det);
                config.setRunCls(run_cls);
                config.setRunRec(run_rec);

                //检测
                if(dMap.containsKey("detBoxType")){
                    config.setDetBoxType(String.valueOf(dMap.get("detBoxType")));
                }else{
                    config.setDetBoxType("rect");
                }
                if(dMap.containsKey("detUnclipRatio")){
                    // The cast relies on this key being written only by setDetUnclipRatio, whose
                    // float argument is boxed to Float; the same holds for recScoreThreshold and
                    // for binaryThresh as Integer.
                    config.setDetUnclipRatio((Float)dMap.get("detUnclipRatio"));
                }else{
                    config.setDetUnclipRatio(1.9F);
                }
                if(dMap.containsKey("recScoreThreshold")){
                    config.setRecScoreThreshold((Float)dMap.get("recScoreThreshold"));
                }else{
                    config.setRecScoreThreshold(0.1F);
                }
                //二值化
                if(dMap.containsKey("binaryThresh")){
                    int binaryThresh = (Integer)dMap.get("binaryThresh");
                    // A stored threshold of 0 means off, so both the 0 case and the unset case set
                    // runBinary to 0.
                    if(binaryThresh != 0){
                        config.setRunBinary(1);
                        config.setBinaryThresh(binaryThresh);
                    }else{
                        config.setRunBinary(0);
                    }
                }else{
                    config.setRunBinary(0);
                }
                if(dMap.containsKey("returnType")){
                    config.setReturnType(String.valueOf(dMap.get("returnType")));
                }else{
                    config.setReturnType("json");
                }
                if(dMap.containsKey("runMode")){
                    config.setRunMode(String.valueOf(dMap.get("runMode")));
                }else{
                    config.setRunMode("slow");
                }
                //过滤颜色
                if(dMap.containsKey("filterColor")){
                    config.setFilterColor(String.valueOf(dMap.get("filterColor")));
                }else{
                    config.setFilterColor("");
                }
                if(dMap.containsKey("backgroundColor")){
                    config.setBackgroundColor(String.valueOf(dMap.get("backgroundColor")));
                }else{
                    config.setBackgroundColor("black");
                }
                if(dMap.containsKey("filterColorPath")){
                    config.setFilterColorPath(String.valueOf(dMap.get("filterColorPath")));
                }else{
                    config.setFilterColorPath("");
                }
            }else{//默认配置
                config.setRecType("ch-3.0");
                config.setRunDet(run_det);
                config.setRunCls(run_cls);
                config.setRunRec(run_rec);
                //检测
                config.setDetBoxType("rect");
                config.setDetUnclipRatio(1.9F);
                //识别
                config.setRecScoreThreshold(0.1F);
                //二值化，不开启
                config.setRunBinary(0);
                //返回类型
                config.setReturnType("json");
                //运行模式
                config.setRunMode("slow");
                //过滤颜色
                config.setFilterColor("");
                config.setBackgroundColor("black");
                config.setFilterColorPath("");
            }
            // Saved before inference so findTapPoint can check which stages ran; result is reset
            // to an empty array so an error or empty return leaves no coordinates from an earlier
            // run.
            putThreadMap("run_det",run_det);
            putThreadMap("run_rec",run_rec);
            putThreadMap("result",new JSONArray());
            //插件功能
            config.setRunPlugin(1);
            String resultStr = mPredictor.runModel(config);
            if(OCRPredictor.errorMap.containsKey(resultStr)){
                String errorText = OCRPredictor.errorMap.get(resultStr);
                Log.d("OCROCR",resultStr);
                // For this one error key, the placeholder rec_type in the message is replaced with
                // the recognition type used for this run.
                if("***4***".equals(resultStr)){//提示中填入当前识别类型
                    errorText = errorText.replace("rec_type", config.getRecType());
                }
                Log.d("OCROCR",errorText);
                JSONObject dataJson = new JSONObject();
                dataJson.put("message", errorText);
                return dataJson.toJSONString();
            }else if(TextUtils.isEmpty(resultStr)){
                return "";
            }else{
                // A successful result is JSON with a result array of boxes, cached per thread, and
                // a final_result string, which is what the caller gets back.
                JSONObject finalJson = JSON.parseObject(resultStr);
                //缓存识别的坐标数组
                putThreadMap("result",finalJson.getJSONArray("result"));
                return finalJson.getString("final_result");
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            lock.unlock();//锁必须释放
        }
    }

    /**
     * Returns "[x,y]" for the first box whose words contain text, or "" when text is empty, the
     * thread has no stored run, the last run lacked detection or recognition, nothing matches, or
     * reading the boxes throws.
     */
    public String findTapPoint(String text){
        Long key = Thread.currentThread().getId();

        if(TextUtils.isEmpty(text) || !threadMap.containsKey(key)){
            return "";
        }
        Map<String,Object> dMap = threadMap.get(key);
        if(dMap==null||!dMap.containsKey("run_det")||!dMap.containsKey("run_rec")||!dMap.containsKey("result")){
            return "";
        }
        int run_det = (Integer) dMap.get("run_det");
        int run_rec = (Integer) dMap.get("run_rec");
        // Boxes carry reliable word positions only when detection and recognition both ran, that
        // is for model 3 or the default.
        if(run_det != 1 || run_rec != 1){
            return "";
        }
        JSONArray resultArray = (JSONArray) dMap.get("result");
        if(resultArray == null || resultArray.isEmpty()){
            return "";
        }
        try{
            int textLength = text.length();
            for(int i=0;i<resultArray.size();i++){
                JSONObject obj = resultArray.getJSONObject(i);
                String words = String.valueOf(obj.get("words"));
                JSONArray location = obj.getJSONArray("location");
                int wordsLength = words.length();
                // Only the first occurrence in each box is used. Since text is non-empty, an empty
                // words string never matches, so wordsLength is never zero in the division below.
                int idx = words.indexOf(text);
                if(idx >= 0){
                    JSONArray resultPoint = new JSONArray();
                    // Takes the first and third points of location as opposite corners of the box.
                    int x1 = location.getJSONArray(0).getInteger(0);
                    int y1 = location.getJSONArray(0).getInteger(1);
                    int x2 = location.getJSONArray(2).getInteger(0);
                    int y2 = location.getJSONArray(2).getInteger(1);
                    // Width per character is a fraction, so a box width that does not divide evenly
                    // still centres the tap. Example: box x 100..300 with 10 characters gives 20
                    // each; "ab" found at index 3 gives textW = 20*(2+3*2) = 160, so realX =
                    // 100+80 = 180, the middle of the match (160..200).
                    double textW = (x2-x1)/(double)wordsLength*(textLength+idx*2);//单字宽度乘以(文字长度+2倍起始位置)
                    //坐标，检测框x+y坐标+文字所占宽度的二分之一
                    int realX = (int)(x1+textW/2+0.5);
                    // (y2-y1)/2 is integer division: y1 50 and y2 71 give 10, so realY is 60.
                    int realY = (int)(y1+(y2-y1)/2+0.5);
                    resultPoint.add(realX);
                    resultPoint.add(realY);
                    return resultPoint.toJSONString();
                }
            }
        }catch (Exception e) {
        }
        return "";
    }

    /**
     * Like findTapPoint but collects every box containing text, in result order, as objects with
     * words and point; returns "" when none match or on the same early exits.
     */
    public String findTapPoints(String text){
        Long key = Thread.currentThread().getId();
        if(TextUtils.isEmpty(text) || !threadMap.containsKey(key)){
            return "";
        }
        Map<String,Object> dMap = threadMap.get(key);
        if(dMap==null||!dMap.containsKey("run_det")||!dMap.containsKey("run_rec")||!dMap.containsKey("result")){
            return "";
        }
        int run_det = (Integer) dMap.get("run_det");
        int run_rec = (Integer) dMap.get("run_rec");
        if(run_det != 1 || run_rec != 1){
            return "";
        }
        JSONArray resultArray = (JSONArray) dMap.get("result");
        try{
            if(resultArray == null || resultArray.isEmpty()){
                return "";
            }
            int textLength = text.length();
            JSONArray resultPoints = new JSONArray();
            for(int i=0;i<resultArray.size();i++){
                JSONObject obj = resultArray.getJSONObject(i);
                String words = String.valueOf(obj.get("words"));
                JSONArray location = obj.getJSONArray("location");
                int wordsLength = words.length();
                int idx = words.indexOf(text);
                if(idx >= 0){
                    JSONArray resultPoint = new JSONArray();
                    JSONObject tempObj = new JSONObject();
                    int x1 = location.getJSONArray(0).getInteger(0);
                    int y1 = location.getJSONArray(0).getInteger(1);
                    int x2 = location.getJSONArray(2).getInteger(0);
                    int y2 = location.getJSONArray(2).getInteger(1);
                    // Same centring as findTapPoint: box x 0..90 with 9 characters gives 10 each;
                    // "c" at index 4 gives textW 90 and realX 45, the middle of the fifth
                    // character.
                    double textW = (x2-x1)/(double)wordsLength*(textLength+idx*2);//单字宽度乘以(文字长度+2倍起始位置)
                    //坐标，检测框x+y坐标+文字所占宽度的二分之一
                    int realX = (int)(x1+textW/2+0.5);
                    int realY = (int)(y1+(y2-y1)/2+0.5);
                    resultPoint.add(realX);
                    resultPoint.add(realY);
                    tempObj.put("words",words);
                    tempObj.put("point",resultPoint);
                    resultPoints.add(tempObj);
                }
            }
            // An empty match list gives "" rather than "[]", the same as the early exits.
            if(resultPoints.isEmpty()){
                return "";
            }else{
                return resultPoints.toJSONString();
            }
        }catch (Exception e) {
        }
        return "";
    }

    /**
     * 获取SDK版本
     */
    public String getVersionName() {
        // Fixed value, not read from build metadata.
        return "2.0.0";
    }

    /**
     * 获取SDK code
     */
    public int getVersionCode() {
        // Fixed code, kept as a literal alongside getVersionName.
        return 20;
    }
}
