/*
 * Provides OCR and YOLO detection entry points that take a file path, a base64 string or a Bitmap
 * and return strings, passing the work to a Predictor. Each file and base64 entry decodes and
 * rotates the image, takes the static lock and hands off to runModel or runModelYolo. Those two
 * check the stored run counter, call the predictor, turn known error codes into a JSON message and
 * release the lock. Recognition settings are stored per thread by the setters and read back by
 * runModel into an OCRConfig, with defaults for anything unset. runModel also keeps the calling
 * thread's last boxes, which findTapPoint and findTapPoints read on that same thread to work out
 * tap coordinates.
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

public class BaseOCRApi {
    /**
     * Key under which spUtils keeps the run count that runModel and runModelYolo check and raise
     * while licenseFlag is false.
     */
    protected final String KEY_SP_LICENSE = "license";
    /**
     * Runs are refused once the stored count is greater than this value. With the default 0, a
     * stored count of 0 lets one run through and stores 1, and the next call sees 1 > 0 and gets
     * the message instead.
     */
    protected int KEY_SP_LICENSE_NUM = 0;
    /**
     * When true, both run paths skip the counter check and the counter update entirely.
     */
    protected boolean licenseFlag = false;
    protected String mode = "dev";
    protected Context mSelfContext = null;
    /**
     * When null and licenseFlag is false, both run paths return the license message without
     * calling the model.
     */
    protected SPUtils spUtils = null;
    /**
     * Message put in the JSON reply when a run is refused and the predictor's licensed flag is not
     * -1. setExpiredErrorText replaces it for this instance and every thread using it, not per
     * thread.
     */
    protected String expiredErrorText = "初始化异常或权限到期，请登录https://www.ocr-sdk.example或联系作者【QQ:10000001】购买。";

    /**
     * initYolo, releaseYolo, release and setHttpIntervalTime do nothing when this is null; the run
     * paths call it without a check.
     */
    protected Predictor mPredictor;

    /**
     * Static, so one lock covers every instance: only one recognition or detection runs at a time
     * in the process. Entry points acquire it and runModel or runModelYolo releases it in a
     * finally block. Any new path into those two must therefore hold the lock exactly once, or
     * ReentrantLock.unlock throws IllegalMonitorStateException or leaves it held.
     */
    private static final Lock lock = new ReentrantLock();
    /**
     * Per-thread recognition settings and the last run's boxes, keyed by Thread.getId(). Settings
     * made on one thread never reach a call made on another. Nothing in this class removes an
     * entry, and Java may reuse the id of a finished thread. Threads add their entries at the same
     * time, so the outer map is synchronized.
     */
    private static final Map<Long, Map<String, Object>> threadMap =
            Collections.synchronizedMap(new HashMap<Long, Map<String, Object>>());
    public static volatile boolean isLocked = false;

    /**
     * Adds or overwrites one setting for the calling thread, creating its inner map on first use.
     * The check-then-put on the outer map cannot race on the same key, because each thread writes
     * only under its own id. Each inner HashMap is read and written here only by its owning
     * thread.
     */
    protected void putThreadMap(String key, Object value) {
        long threadId = Thread.currentThread().getId();
        if (!threadMap.containsKey(threadId)) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put(key, value);
            threadMap.put(threadId, map);
        } else {
            Map<String, Object> map = threadMap.get(threadId);
            // A null stored under this id is replaced by a fresh map instead of failing on put.
            if (map == null)
                map = new HashMap<String, Object>();
            map.put(key, value);
            threadMap.put(threadId, map);
        }
    }


    // ///////////////////////////////////////////////////////////////////////////////////////////
    // ////                              Yolo - 对外接口
    // ///////////////////////////////////////////////////////////////////////////////////////////

    public void initYolo(String index, String yoloModelPath, String yoloLabelPath) {
        // Silently does nothing before a predictor exists.
        if (mPredictor != null)
            mPredictor.initYolo(index, yoloModelPath, yoloLabelPath);
    }

    /**
     * yolo接口--输入文件路径 返回字符串
     *
     * @param index     模型索引
     * @param file      文件路径
     * @param target_size 目标检测尺寸
     * @param score_threshold 阈值
     * @param nms_threshold NMS
     * @return 返回模型结果字符串 或 异常信息
     */
    public String yoloFile(String index, String file, int target_size, float score_threshold, float nms_threshold) {
        // Taken before decoding. On success runModelYolo releases it; on a decode failure one of
        // the catch blocks does.
        lock.lock();
        Bitmap bmp = null, rotated = null;
        String result;
        try {
            // A substring test, so any path containing ".jpg" takes the Exif branch. A mixed-case
            // ending such as ".Jpg" goes to the else branch and is decoded without orientation
            // correction.
            if (file.contains(".jpg") || file.contains(".JPG") || file.contains(".jpeg") || file.contains(".JPEG")) {
                ExifInterface exif = new ExifInterface(file);
                // ORIENTATION_UNDEFINED is used when the file has no orientation tag, and it goes
                // into Utils.rotateBitmap as is.
                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                bmp = BitmapFactory.decodeFile(file);
                rotated = Utils.rotateBitmap(bmp, rotation);
            } else {
                rotated = BitmapFactory.decodeFile(file);
            }
        } catch (IOException e) {
            // The IOException comes from reading Exif, before runModelYolo is reached, so the lock
            // is released here and the caller gets "".
            e.printStackTrace();
            lock.unlock();
            if (bmp != null && !bmp.isRecycled())
                bmp.recycle();
            return "";
        } catch (RuntimeException | Error e) {
            // runModelYolo is not reached here either, so the lock is released before rethrowing.
            lock.unlock();
            if (bmp != null && !bmp.isRecycled())
                bmp.recycle();
            throw e;
        }
        try {
            // runModelYolo releases the lock in its own finally. The finally below only recycles
            // the image after the run, including when the run throws.
            result = runModelYolo(index, rotated, target_size, score_threshold, nms_threshold);
        } finally {
            if (rotated != null && !rotated.isRecycled())
                rotated.recycle();
        }
        return result;
    }


    /**
     * yolo接口--输入Base64字符串 返回字符串
     *
     * @param index     模型索引
     * @param base64      base64字符串
     * @param target_size 目标检测尺寸
     * @param score_threshold 阈值
     * @param nms_threshold NMS
     * @return 返回模型结果字符串 或 异常信息
     */
    public String yoloBase64(String index, String base64, int target_size, float score_threshold, float nms_threshold) {
        // Malformed base64 throws here, before the lock is taken.
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        lock.lock();
        // decodeByteArray gives null for bytes it cannot decode, and that null is passed on as is.
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Releases the lock taken just above.
        String result = runModelYolo(index, bmp, target_size, score_threshold, nms_threshold);
        if (bmp != null && !bmp.isRecycled())
            bmp.recycle();
        return result;
    }

    /**
     * yolo接口--输入 {@link Bitmap}图片 返回字符串
     *
     * @param index     模型索引
     * @param bitmap      bitmap
     * @param target_size 目标检测尺寸
     * @param score_threshold 阈值
     * @param nms_threshold NMS
     * @return 返回模型结果字符串 或 异常信息
     */
    public String yoloBitmap(String index, Bitmap bitmap, int target_size, float score_threshold, float nms_threshold) {
        lock.lock();
        try {
            // Goes to the predictor directly rather than through runModelYolo, so this method
            // releases the lock itself. The counter check and the errorMap translation do not
            // apply to this result.
            return mPredictor.runModelYolo(index, bitmap, target_size, score_threshold, nms_threshold);
        } finally {
            lock.unlock();
        }
    }

    /**
     * yolo接口
     *
     * @param index     模型索引
     * @param bitmap      bitmap
     * @param target_size 目标检测尺寸
     * @param score_threshold 阈值
     * @param nms_threshold NMS
     * @return 返回模型结果字符串 或 异常信息
     */
    private String runModelYolo(String index, Bitmap bitmap, int target_size, float score_threshold, float nms_threshold) {
        String result = "";
        // The caller must already hold the lock. The finally below releases it on every exit,
        // including the early license returns.
        try {
            if (!licenseFlag) {
                // An interrupt during this 10 ms sleep is wrapped by the catch below into a
                // RuntimeException.
                Thread.sleep(10);
                if (spUtils == null) {
                    JSONObject obj = new JSONObject();
                    // A licensed flag of -1 picks the fixed authorization-failure text; any other
                    // value uses expiredErrorText.
                    if (mPredictor.getLicensedFlag() == -1) {
                        obj.put("message", "授权失败，请检查授权返回值。");
                        result = obj.toJSONString();
                    } else {
                        obj.put("message", expiredErrorText);
                        result = obj.toJSONString();
                    }
                    return result;
                }
                // Same gate as in runModel. For example, KEY_SP_LICENSE_NUM 0 with a stored count
                // of 1 is refused here.
                if (spUtils.getInt(KEY_SP_LICENSE) > KEY_SP_LICENSE_NUM) {
                    Log.d("****************", "无法运行！");
                    JSONObject obj = new JSONObject();
                    if (mPredictor.getLicensedFlag() == -1) {
                        obj.put("message", "授权失败，请检查授权返回值。");
                        result = obj.toJSONString();
                    } else {
                        obj.put("message", expiredErrorText);
                        result = obj.toJSONString();
                    }
                    return result;
                }
                int license = spUtils.getInt(KEY_SP_LICENSE);
                // The count rises before the model runs, so a run that later fails or throws still
                // counts.
                spUtils.put(KEY_SP_LICENSE, license + 1);
            }
            result = mPredictor.runModelYolo(index, bitmap, target_size, score_threshold, nms_threshold);

            // errorMap keys are predictor result codes. A match is replaced by {"message": text},
            // so callers can tell an error from a result only by that JSON shape.
            if (OCRPredictor.errorMap.containsKey(result)) {
                String error = OCRPredictor.errorMap.get(result);
                Log.d("OCROCR", result);
                JSONObject obj = new JSONObject();
                obj.put("message", error);
                result = obj.toJSONString();
            } else if (TextUtils.isEmpty(result)) {
                result = "";
            }
        } catch (Exception e) {
            // Checked and unchecked exceptions alike are wrapped. The finally still releases the
            // lock.
            throw new RuntimeException(e);
        } finally {
            lock.unlock();
        }
        return result;
    }

    public void releaseYolo(String index) {
        // Skips the release when no predictor exists.
        if (mPredictor != null) {
            mPredictor.releaseModelYolo(index);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // ////                              通用设置
    // ///////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 运行模式设置，仅支持 dev 与 debug，其他值按 dev 处理
     *
     * @param mode 开发模式：dev；debug模式：debug。默认为：dev
     */
    public void setMode(String mode) {
        // Null, empty or any unsupported value such as "release" all leave mode at "dev".
        if (TextUtils.isEmpty(mode)) {
            this.mode = "dev";
        } else if ("debug".equals(mode) || "dev".equals(mode)) {
            this.mode = mode;
        } else {
            this.mode = "dev";
        }
    }

    /**
     * 设置验证间隔时间
     *
     * @param second 间隔秒数
     */
    public void setHttpIntervalTime(int second) {
        if (mPredictor != null) {
            mPredictor.setHttpIntervalTime(second);
        }
    }

    /**
     * SDK版本号
     */
    public String getVersionName() {
        return "2.0.0";
    }

    /**
     * SDK版本号
     */
    public int getVersionCode() {
        return 20;
    }

    /**
     * 回收模型资源
     */
    public void release() {
        if (mPredictor != null) {
            mPredictor.releaseModel();
        }
    }

    /**
     * 文件识别：普通检测识别方法，默认输入参数box模式是：rect
     *
     * @param file 文件路径
     */
    public String ocrFile(final String file) {
        // -1 reaches the last branch of the three-argument overload, so all three stages run.
        return ocrFile(file, -1);
    }

    /**
     * 文件识别：普通检测识别方法，默认输入参数box模式是：rect
     *
     * @param file 文件路径
     */
    public String ocrFile(final String file, int model) {
        // Angle 0 is passed on to Utils.rotateBitmapForAngle.
        return ocrFile(file, model, 0);
    }

    /**
     * 文件识别：普通检测识别方法，默认输入参数box模式是：rect
     *
     * @param file 文件路径
     */
    public String ocrFile(final String file, int model, int angle) {
        // Maps model to (runDet, runCls, runRec): 1 gives (0,1,1), 2 gives (0,0,1), 0 gives
        // (1,0,0), 3 gives (1,0,1), and anything else gives (1,1,1). Tap lookup needs det and rec
        // both 1, so only 3 and the fallback leave tap data.
        if (model == 1 || model == 2) {
            if (model == 1)
                return ocrFile(file, 0, 1, 1, angle);
            return ocrFile(file, 0, 0, 1, angle);
        } else if (model == 0) {
            return ocrFile(file, 1, 0, 0, angle);
        } else if (model == 3) {
            return ocrFile(file, 1, 0, 1, angle);
        } else {
            return ocrFile(file, 1, 1, 1, angle);
        }
    }

    private String ocrFile(final String file, int runDet, int runCls, int runRec, int angle) {
        // The lock is held from here on; runModel releases it.
        lock.lock();
        Bitmap bitmap = null;
        // Set once runModel is entered. From then on runModel's finally owns the unlock, so the
        // catch must not unlock a second time.
        boolean running = false;
        try {
            if (file.contains(".jpg") || file.contains(".JPG") || file.contains(".jpeg") || file.contains(".JPEG")) {
                ExifInterface exif = new ExifInterface(file);
                int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                bitmap = BitmapFactory.decodeFile(file);
                bitmap = Utils.rotateBitmap(bitmap, rotation);
                // The caller's angle is applied after the Exif orientation.
                bitmap = Utils.rotateBitmapForAngle(bitmap, angle);
            } else {
                bitmap = BitmapFactory.decodeFile(file);
                bitmap = Utils.rotateBitmapForAngle(bitmap, angle);
            }
            // The input is set while the lock is held, so no other thread can replace it before
            // runModel reads it.
            mPredictor.setInputImage(bitmap);
            running = true;
            return runModel(runDet, runCls, runRec);
        } catch (IOException e) {
            // The IOException comes from reading Exif before runModel, so the lock is released
            // here and the method falls through to return "".
            e.printStackTrace();
            lock.unlock();
        } catch (RuntimeException | Error e) {
            // A failure before runModel leaves the lock to be released here.
            if (!running)
                lock.unlock();
            throw e;
        } finally {
            // Recycles the image after runModel returns or throws, and also on the IOException
            // path.
            if (bitmap != null && !bitmap.isRecycled())
                bitmap.recycle();
        }
        return "";
    }

    /**
     * Bitmap文件识别：普通检测识别方法，默认输入参数box模式是：rect
     *
     * @param mapBitmap bitmap
     */
    public String ocrBitmap(final Bitmap mapBitmap) {
        // -1 selects the full three-stage run, as in ocrFile.
        return ocrBitmap(mapBitmap, -1);
    }

    /**
     * Bitmap文件识别：普通检测识别方法，默认输入参数box模式是：rect
     *
     * @param mapBitmap bitmap
     */
    public String ocrBitmap(final Bitmap mapBitmap, int model) {
        return ocrBitmap(mapBitmap, model, 0);
    }

    /**
     * Bitmap文件识别：普通检测识别方法，默认输入参数box模式是：rect
     *
     * @param mapBitmap bitmap
     */
    public String ocrBitmap(final Bitmap mapBitmap, int model, int angle) {
        // Same model-to-stage mapping as ocrFile.
        if (model == 1 || model == 2) {
            if (model == 1)
                return ocrBitmap(mapBitmap, 0, 1, 1, angle);
            return ocrBitmap(mapBitmap, 0, 0, 1, angle);
        } else if (model == 0) {
            return ocrBitmap(mapBitmap, 1, 0, 0, angle);
        } else if (model == 3) {
            return ocrBitmap(mapBitmap, 1, 0, 1, angle);
        } else {
            return ocrBitmap(mapBitmap, 1, 1, 1, angle);
        }
    }

    private String ocrBitmap(Bitmap mapBitmap, int runDet, int runCls, int runRec, int angle) {
        // runModel releases this lock. No bitmap is recycled here.
        lock.lock();
        mapBitmap = Utils.rotateBitmapForAngle(mapBitmap, angle);
        mPredictor.setInputImage(mapBitmap);
        return runModel(runDet, runCls, runRec);
    }

    /**
     * Base64文件识别：普通检测识别方法，默认输入参数box模式是：rect
     *
     * @param base64Str base64字符串
     */
    public String ocrBase64(final String base64Str) {
        return ocrBase64(base64Str, -1);
    }

    /**
     * Base64文件识别：普通检测识别方法，默认输入参数box模式是：rect
     *
     * @param base64Str base64字符串
     */
    public String ocrBase64(final String base64Str, int model) {
        return ocrBase64(base64Str, model, 0);
    }

    /**
     * Base64文件识别：普通检测识别方法，默认输入参数box模式是：rect
     *
     * @param base64Str base64字符串
     */
    public String ocrBase64(final String base64Str, int model, int angle) {
        // Same model-to-stage mapping as ocrFile.
        if (model == 1 || model == 2) {
            if (model == 1)
                return ocrBase64(base64Str, 0, 1, 1, angle);
            return ocrBase64(base64Str, 0, 0, 1, angle);
        } else if (model == 0) {
            return ocrBase64(base64Str, 1, 0, 0, angle);
        } else if (model == 3) {
            return ocrBase64(base64Str, 1, 0, 1, angle);
        } else {
            return ocrBase64(base64Str, 1, 1, 1, angle);
        }
    }

    private String ocrBase64(String base64Str, int runDet, int runCls, int runRec, int angle) {
        // Malformed base64 throws here, before the lock is taken.
        byte[] bytes = Base64.decode(base64Str, Base64.DEFAULT);
        lock.lock();
        // Decoding happens under the lock taken just above.
        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        bmp = Utils.rotateBitmapForAngle(bmp, angle);
        mPredictor.setInputImage(bmp);
        if (bmp != null)
            bmp.recycle();
        // Releases the lock taken above.
        return runModel(runDet, runCls, runRec);
    }


    // ##################################### 以下为：识别参数设置十余项 ###########################################
    // ##################################### 以下为：识别参数设置十余项 ###########################################
    // ##################################### 以下为：识别参数设置十余项 ###########################################

    /**
     * 识别参数设置：模型库设置，未设置时默认为 ch-3.0<br/>
     * <p>
     * <br/>
     *
     * @param recType 识别模型参数
     */
    public void setRecType(String recType) {
        // Each setter stores its value for the calling thread only, and runModel reads it only for
        // that same thread. Here runModel uses "ch-3.0" when no value is set.
        putThreadMap("recType", recType);
    }

    /**
     * 识别参数设置：DetBoxType。rect：返回结果是矩形模式；其他值按 quad（四边形模式）处理<br/>
     * <p>
     * <br/>
     *
     * @param detBoxType 检测框类型
     */
    public void setDetBoxType(String detBoxType) {
        // Null and every value other than "rect" are stored as "quad".
        if (!"rect".equals(detBoxType)) {
            detBoxType = "quad";
        }
        putThreadMap("detBoxType", detBoxType);
    }

    /**
     * 识别参数设置：detUnclipRatio，取值范围 1.6 ~ 2.5，超出范围时忽略<br/>
     * <p>
     * <br/>
     *
     * @param detUnclipRatio 检测框外扩比例
     */
    public void setDetUnclipRatio(float detUnclipRatio) {
        // Bounds are inclusive. A value such as 1.5 or 2.6 is silently ignored, leaving any
        // earlier value or runModel's default 1.9.
        if (detUnclipRatio >= 1.6F && detUnclipRatio <= 2.5F) {
            putThreadMap("detUnclipRatio", detUnclipRatio);
        }
    }

    /**
     * 识别参数设置：recScoreThreshold，取值范围 0 ~ 1，超出范围时忽略<br/>
     * <p>
     * <br/>
     *
     * @param recScoreThreshold 识别分数阈值
     */
    public void setRecScoreThreshold(float recScoreThreshold) {
        // Inclusive 0 to 1. Values outside that range are ignored, leaving any earlier value or
        // the default 0.1.
        if (recScoreThreshold >= 0.0F && recScoreThreshold <= 1.0F) {
            putThreadMap("recScoreThreshold", recScoreThreshold);
        }
    }

    /**
     * 识别参数设置：binaryThresh，取值范围 -255 ~ 255，超出范围时忽略；为 0 时不做二值化<br/>
     * <p>
     * <br/>
     *
     * @param binaryThresh 二值化阈值
     */
    public void setBinaryThresh(int binaryThresh) {
        // 0 is stored, but runModel reads it as binarization off, the same as never setting it.
        // For example, -128 gives runBinary 1 with threshold -128.
        if (binaryThresh >= -255 && binaryThresh <= 255) {
            putThreadMap("binaryThresh", binaryThresh);
        }
    }

    /**
     * 识别参数设置：returnType，未设置时默认为 json<br/>
     * <p>
     * <br/>
     *
     * @param returnType 配置返回类型
     */
    public void setReturnType(String returnType) {
        // Stored unchecked; runModel uses "json" when it is unset.
        putThreadMap("returnType", returnType);
    }

    /**
     * 识别参数设置：运行模式配置接口。slow 或 fast，非 slow 的值按 fast 处理；未设置时默认为 slow<br/>
     * <p>
     * <br/>
     *
     * @param runMode 运行模式
     */
    public void setRunMode(String runMode) {
        // Null, "SLOW" and any other value apart from exactly "slow" are stored as "fast".
        if (!"slow".equals(runMode)) {
            runMode = "fast";
        }
        putThreadMap("runMode", runMode);
    }

    /**
     * 识别参数设置：滤色器配置，背景替换颜色使用 black<br/>
     * <p>
     * <br/>
     *
     * @param filterColor 滤色器设置，根据颜色丢弃，达到过滤的目的<br/>
     */
    public void setFilterColor(String filterColor) {
        // Also overwrites this thread's backgroundColor with "black", replacing an earlier
        // setBackgroundColor.
        setFilterColor(filterColor, "black");
    }

    /**
     * 识别参数设置：滤色器配置<br/>
     * <p>
     * <br/>
     *
     * @param filterColor     滤色器设置，根据颜色丢弃，达到过滤的目的
     * @param backgroundColor 滤色后背景替换颜色设置
     */
    public void setFilterColor(String filterColor, String backgroundColor) {
        // Writes both keys, so a later setBackgroundColor call still wins for the background.
        putThreadMap("filterColor", filterColor);
        putThreadMap("backgroundColor", backgroundColor);
    }

    /**
     * 识别参数设置：背景色设置，未设置时默认为 black<br/>
     * <p>
     * <br/>
     *
     * @param backgroundColor 滤色后背景替换颜色
     */
    public void setBackgroundColor(String backgroundColor) {
        putThreadMap("backgroundColor", backgroundColor);
    }

    /**
     * 识别参数设置：滤色器路径<br/>
     * <p>
     * <br/>
     *
     * @param filterColorPath 滤色器路径
     */
    public void setFilterColorPath(String filterColorPath) {
        // Stored unchecked; runModel uses "" when it is unset.
        putThreadMap("filterColorPath", filterColorPath);
    }

    /**
     * 识别参数设置：到期后提示文本。<br/>
     * <p>
     * <br/>
     *
     * @param expiredErrorText 到期后提示文本
     */
    public void setExpiredErrorText(String expiredErrorText) {
        // An instance field, not a per-thread setting, so the change affects every thread using
        // this object.
        this.expiredErrorText = expiredErrorText;
    }

    /**
     * 模型主方法，并且需部分重要的参数处理
     *
     * @param runDet Det检测阶段
     * @param runCls Cls分类阶段
     * @param runRec Rec识别阶段
     * @return 识别模型结果字符串（在此处对点击位置进行记录）
     */
    private String runModel(int runDet, int runCls, int runRec) {
        // The caller must hold the lock. Every exit, early returns included, passes through the
        // finally that releases it.
        Log.d("OCR线程：", String.valueOf(Thread.currentThread().getId()));
        String result = "";
        try {
            // The same counter gate as runModelYolo: 10 ms sleep, null spUtils check, threshold
            // compare, then increment.
            if (!licenseFlag) {
                Thread.sleep(10);
                if (spUtils == null) {
                    JSONObject obj = new JSONObject();
                    if (mPredictor.getLicensedFlag() == -1) {
                        obj.put("message", "授权失败，请检查授权返回值。");
                        result = obj.toJSONString();
                    } else {
                        obj.put("message", expiredErrorText);
                        result = obj.toJSONString();
                    }
                    return result;
                }
                // With KEY_SP_LICENSE_NUM 0 and a stored count of 0 the run continues and stores
                // 1; the next call sees 1 > 0 and returns the message.
                if (spUtils.getInt(KEY_SP_LICENSE) > KEY_SP_LICENSE_NUM) {
                    Log.d("****************", "无法运行！");
                    JSONObject obj = new JSONObject();
                    if (mPredictor.getLicensedFlag() == -1) {
                        obj.put("message", "授权失败，请检查授权返回值。");
                        result = obj.toJSONString();
                    } else {
                        obj.put("message", expiredErrorText);
                        result = obj.toJSONString();
                    }
                    return result;
                }
                int license = spUtils.getInt(KEY_SP_LICENSE);
                // The count rises before the model runs, so failed runs count too.
                spUtils.put(KEY_SP_LICENSE, license + 1);
            }
            // Built fresh on every call from this thread's settings. Missing keys fall back to
            // defaults, and the else branch repeats the same defaults for a thread with no map, so
            // a default change must be made in both places.
            OCRConfig config = new OCRConfig();
            long threadId = Thread.currentThread().getId();
            if (threadMap.containsKey(threadId)) {
                Map<String, Object> map = threadMap.get(threadId);
                if (map.containsKey("recType")) {
                    config.setRecType(String.valueOf(map.get("recType")));
                } else {
                    config.setRecType("ch-3.0");
                }

                config.setRunDet(runDet);
                config.setRunCls(runCls);
                config.setRunRec(runRec);

                if (map.containsKey("detBoxType")) {
                    config.setDetBoxType(String.valueOf(map.get("detBoxType")));
                } else {
                    config.setDetBoxType("rect");
                }
                if (map.containsKey("detUnclipRatio")) {
                    // The cast unboxes the Float that setDetUnclipRatio stored through autoboxing.
                    config.setDetUnclipRatio((float) map.get("detUnclipRatio"));
                } else {
                    config.setDetUnclipRatio(1.9F);
                }
                if (map.containsKey("recScoreThreshold")) {
                    config.setRecScoreThreshold((float) map.get("recScoreThreshold"));
                } else {
                    config.setRecScoreThreshold(0.1F);
                }
                if (map.containsKey("binaryThresh")) {
                    Integer binaryThresh = (Integer) map.get("binaryThresh");
                    // 0 means binarization off; any other stored value switches it on with that
                    // threshold.
                    if (binaryThresh != 0) {
                        config.setRunBinary(1);
                        config.setBinaryThresh(binaryThresh);
                    } else {
                        config.setRunBinary(0);
                    }
                } else {
                    config.setRunBinary(0);
                }
                if (map.containsKey("returnType")) {
                    config.setReturnType(String.valueOf(map.get("returnType")));
                } else {
                    config.setReturnType("json");
                }
                if (map.containsKey("runMode")) {
                    config.setRunMode(String.valueOf(map.get("runMode")));
                } else {
                    config.setRunMode("slow");
                }
                if (map.containsKey("filterColor")) {
                    config.setFilterColor(String.valueOf(map.get("filterColor")));
                } else {
                    config.setFilterColor("");
                }
                if (map.containsKey("backgroundColor")) {
                    config.setBackgroundColor(String.valueOf(map.get("backgroundColor")));
                } else {
                    config.setBackgroundColor("black");
                }
                if (map.containsKey("filterColorPath")) {
                    config.setFilterColorPath(String.valueOf(map.get("filterColorPath")));
                } else {
                    config.setFilterColorPath("");
                }
            } else {
                // Same defaults as the missing-key cases above.
                config.setRecType("ch-3.0");
                config.setRunDet(runDet);
                config.setRunCls(runCls);
                config.setRunRec(runRec);
                config.setDetBoxType("rect");
                config.setDetUnclipRatio(1.9F);
                config.setRecScoreThreshold(0.1F);
                config.setRunBinary(0);
                config.setReturnType("json");
                config.setRunMode("slow");
                config.setFilterColor("");
                config.setBackgroundColor("black");
                config.setFilterColorPath("");
            }
            // 在线程中记录runDet runRec 参数
            putThreadMap("run_det", runDet);
            putThreadMap("run_rec", runRec);
            // Reset before the run, so an error code or an empty result leaves no boxes from an
            // earlier call for findTapPoint to use.
            putThreadMap("result", new JSONArray());
            config.setRunPlugin(1);
            result = mPredictor.runModel(config);
            // A known error code becomes {"message": text}, the same as in runModelYolo.
            if (OCRPredictor.errorMap.containsKey(result)) {
                String error = OCRPredictor.errorMap.get(result);
                Log.d("OCROCR", result);
                // For this one code, the placeholder text rec_type in the message is replaced with
                // the recType actually used.
                if ("***4***".equals(result)) {
                    error = error.replace("rec_type", config.getRecType());
                }
                Log.d("OCROCR", error);
                JSONObject obj = new JSONObject();
                obj.put("message", error);
                result = obj.toJSONString();
            } else {
                if (!TextUtils.isEmpty(result)) {
                    // 记录识别结果的位置信息，供 findTapPoint / findTapPoints 使用
                    JSONObject obj = JSON.parseObject(result);
                    putThreadMap("result", obj.getJSONArray("result"));
                    result = obj.getString("final_result");
                } else {
                    result = "";
                }
            }
        } catch (Exception e) {
            // Wrapping keeps the signature free of checked exceptions; the finally still releases
            // the lock.
            throw new RuntimeException(e);
        } finally {
            lock.unlock();
        }
        return result;
    }


    /**
     * 目标点击检测（本函数只能针对一句话中的连续文字）
     *
     * @param content 文字内容
     * @return 返回目标文字点击位置点
     */
    public String findTapPoint(String content) {
        // Reads only the calling thread's last runModel output and takes no lock, so it means
        // something only after an OCR call on the same thread.
        long threadId = Thread.currentThread().getId();
        if (TextUtils.isEmpty(content))
            return "";
        if (threadMap.containsKey(threadId)) {
            Map<String, Object> map = threadMap.get(threadId);
            if (map == null)
                return "";
            if (map.containsKey("run_det")
                    && map.containsKey("run_rec")
                    && map.containsKey("result")) {
                // 取出 runDet runRec
                int runDet = (int) map.get("run_det");
                int runRec = (int) map.get("run_rec");
                // 只记录runDet==1 && runRec == 1 情况
                if (runDet == 1 && runRec == 1) {
                    JSONArray resultJson = (JSONArray) map.get("result");
                    if (resultJson == null || resultJson.isEmpty())
                        return "";
                    try {
                        JSONArray tapArray = null;     // 返回值model
                        int contentLength = content.length(); // 文字长度
                        // Boxes are searched in result order; the first box whose words contain
                        // content decides the answer.
                        for (int i = 0; i < resultJson.size(); i++) {
                            JSONObject sourceObj = resultJson.getJSONObject(i);
                            String words = String.valueOf(sourceObj.get("words"));
                            // 模型识别的文字
                            JSONArray location = sourceObj.getJSONArray("location");  // 文字框坐标
                            int wordsLength = words.length();
                            // 模型识别文字长度
                            // 查询包含成功后记录位置
                            int findIndex = words.indexOf(content);
                            if (findIndex >= 0) {
                                tapArray = new JSONArray();
                                // 查询到  开始组阵
                                int topLeftX = location.getJSONArray(0).getInteger(0);
                                int topLeftY = location.getJSONArray(0).getInteger(1);
                                int bottomRightX = location.getJSONArray(2).getInteger(0);
                                int bottomRightY = location.getJSONArray(2).getInteger(1);
                                // 根据findIndex和文字长度按文字宽度来计算文字点击点
                                double xUnit = (bottomRightX - topLeftX) / (double) wordsLength;
                                double realX = xUnit * (contentLength + 2 * findIndex) / 2;
                                // Integer division halves the box height. For y 50 to 70 that
                                // gives 10, so the tap Y becomes (int)(50 + 10 + 0.5) = 60.
                                int realY = (bottomRightY - topLeftY) / 2;
                                // Adding 0.5 before the int cast rounds non-negative values. In
                                // the example, 100 + 154.5 + 0.5 gives X 255, so the reply is
                                // [255,60].
                                int realTapX = (int) (topLeftX + realX + 0.5);
                                int realTapY = (int) (topLeftY + realY + 0.5);
                                tapArray.add(realTapX);
                                tapArray.add(realTapY);
                                // 返回真实点点
                                return tapArray.toJSONString();
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // Reached when there is no data for this thread, no box matches, or a box is malformed and
        // its exception was swallowed.
        return "";
    }

    /**
     * 目标点击检测（本函数只能针对一句话中的连续文字）
     *
     * @param content 文字内容
     * @return 返回目标文字点击模板数组
     */
    public String findTapPoints(String content) {
        // Works like findTapPoint, but collects every matching box as {"words", "point":[x,y]}
        // instead of stopping at the first.
        long threadId = Thread.currentThread().getId();
        if (TextUtils.isEmpty(content))
            return "";
        if (threadMap.containsKey(threadId)) {
            Map<String, Object> map = threadMap.get(threadId);
            if (map == null)
                return "";
            if (map.containsKey("run_det")
                    && map.containsKey("run_rec")
                    && map.containsKey("result")) {
                // 取出 runDet runRec
                int runDet = (int) map.get("run_det");
                int runRec = (int) map.get("run_rec");
                // 只记录runDet==1 && runRec == 1 情况
                if (runDet == 1 && runRec == 1) {
                    JSONArray resultJson = (JSONArray) map.get("result");
                    try {
                        // A null stored array throws here inside the try and ends in the catch,
                        // giving "".
                        if (resultJson.isEmpty())
                            return "";
                        int contentLength = content.length(); // 文字长度
                        JSONArray tapArrays = new JSONArray();     // 返回值model
                        for (int i = 0; i < resultJson.size(); i++) {
                            JSONObject sourceObj = resultJson.getJSONObject(i);
                            String words = String.valueOf(sourceObj.get("words"));
                            // 模型识别的文字
                            JSONArray location = sourceObj.getJSONArray("location");  // 文字框坐标
                            int wordsLength = words.length();
                            // 模型识别文字长度
                            // 查询包含成功后记录位置
                            int findIndex = words.indexOf(content);
                            // indexOf finds only the first occurrence within each box, so one box
                            // yields at most one point.
                            if (findIndex >= 0) {
                                JSONArray tapArray = new JSONArray();
                                JSONObject resultDict = new JSONObject();
                                // 查询到  开始组阵
                                int topLeftX = location.getJSONArray(0).getInteger(0);
                                int topLeftY = location.getJSONArray(0).getInteger(1);
                                int bottomRightX = location.getJSONArray(2).getInteger(0);
                                int bottomRightY = location.getJSONArray(2).getInteger(1);
                                // 根据findIndex和文字长度按文字宽度来计算文字点击点
                                double xUnit = (bottomRightX - topLeftX) / (double) wordsLength;
                                double realX = xUnit * (contentLength + 2 * findIndex) / 2;
                                int realY = (bottomRightY - topLeftY) / 2;
                                int realTapX = (int) (topLeftX + realX + 0.5);
                                int realTapY = (int) (topLeftY + realY + 0.5);
                                tapArray.add(realTapX);
                                tapArray.add(realTapY);
                                // 返回真实点点
                                resultDict.put("words", words);
                                resultDict.put("point", tapArray);
                                // Entries keep the order of the recognition result.
                                tapArrays.add(resultDict);
                            }
                        }
                        // No match gives "" rather than "[]", the same as findTapPoint.
                        if (tapArrays.isEmpty())
                            return "";
                        return tapArrays.toJSONString();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return "";
    }
}
