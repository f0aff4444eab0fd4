/*
 * Runs OCR (text detection, angle classification, recognition) and YOLO object detection on images
 * from a file path, a Base64 string or a Bitmap, all through one shared static predictor. Each
 * entry method takes the shared lock, decodes and rotates the image, and hands it to runModel or
 * runModelYolo. Those two check and bump a stored usage count, call the predictor, turn known
 * error codes into a JSON message, and release the lock in their finally block. Settings made
 * through the setters go into one shared map and are read back into an OCRConfig on each OCR run.
 * The last detection result is kept there too, so findTapPoint and findTapPoints can later locate
 * text in it.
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

/**
 * Everything here is static, so all callers in the process share one predictor, one lock, one
 * settings map and one usage counter.
 */
public class BaseOCRApiStatic {
    protected static final String KEY_SP_LICENSE = "license";
    /**
     * Every OCR and YOLO run dereferences this, so it has to be set before those run. Only
     * initYolo, releaseYolo, setHttpIntervalTime and release check it for null first.
     */
    protected static Predictor mPredictor;
    /**
     * The lock is taken in the public entry methods but normally released in the finally block of
     * runModel or runModelYolo. Each entry path must therefore hand off to one of those, or unlock
     * on its own, exactly once.
     */
    protected static final Lock lock = new ReentrantLock();
    /**
     * Per-call settings and the last OCR result, held under the single key 520L. Every thread
     * reads and writes them, so the maps are synchronized.
     */
    protected static final Map<Long, Map<String, Object>> threadMap =
            Collections.synchronizedMap(new HashMap<>());

    /**
     * Highest stored usage count that still lets a run proceed while licenseFlag is false. With
     * the value 0, a stored count of 0 passes and becomes 1, and the next run is refused because 1
     * > 0.
     */
    protected static int KEY_SP_LICENSE_NUM = 0;

    /**
     * When true, runModel and runModelYolo skip the usage count entirely.
     */
    protected static boolean licenseFlag = false;

    /**
     * setMode only ever leaves "debug" or "dev" in this field.
     */
    protected static String mode = "dev";

    /**
     * When this is null and licenseFlag is false, every run returns the error JSON without calling
     * the model.
     */
    protected static SPUtils spUtils = null;

    /**
     * Message used in the error JSON whenever the predictor's licensed flag is anything other than
     * -1.
     */
    protected static String expiredErrorText = "初始化异常或权限到期，请登录https://www.ocr-vendor.example或联系作者【QQ:10000000】购买。";

    protected Context mSelfContext = null;

    // 原子写锁
    protected static volatile boolean isLocked = false;

    protected static void setExpiredErrorText(String errorText) {
        expiredErrorText = errorText;
    }

    /**
     * Synchronized on the class, so the check-then-create of the inner map cannot race and leave
     * two inner maps. A null inner map is replaced by a fresh one, and the value is then put into
     * it.
     */
    protected static synchronized void putThreadMap(String key, Object value) {
        // 所有线程共用同一个固定键
        Long threadId = 520L;
        // The first write creates the inner map with this one entry. Later writes reuse the
        // existing inner map.
        if (!threadMap.containsKey(threadId)) {
            Map<String, Object> thMap = Collections.synchronizedMap(new HashMap<>());
            thMap.put(key, value);
            threadMap.put(threadId, thMap);
        } else {
            Map<String, Object> thMap = threadMap.get(threadId);
            if (thMap == null) {
                thMap = Collections.synchronizedMap(new HashMap<>());
            }
            thMap.put(key, value);
            threadMap.put(threadId, thMap);
        }
    }

    /**
     * Does nothing until a predictor exists.
     */
    public static void initYolo(String type_set, String model, String label) {
        if (mPredictor != null) {
            mPredictor.initYolo(type_set, model, label);
        }
    }

    /**
     * Decodes the image file, applies the EXIF rotation for JPEG paths, and runs the model. On
     * success runModelYolo releases the lock. On an IOException it is released here and "" is
     * returned. A RuntimeException or Error thrown before the model step releases the lock here
     * and is rethrown.
     */
    public static String yoloFile(String type_set, String image_path, int size, float score_threshold, float nms_threshold) {
        lock.lock();
        Bitmap bitmap = null;
        boolean running = false;
        try {
            // The test uses contains, not endsWith, so any path that has ".jpg" or ".jpeg"
            // anywhere in it is read through ExifInterface.
            if (image_path.contains(".jpg") || image_path.contains(".JPG")
                    || image_path.contains(".jpeg") || image_path.contains(".JPEG")) {
                ExifInterface exif = new ExifInterface(image_path);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                bitmap = BitmapFactory.decodeFile(image_path);

                bitmap = Utils.rotateBitmap(bitmap, orientation);
            } else {
                bitmap = BitmapFactory.decodeFile(image_path);
            }
            // Set just before the hand-off. If runModelYolo throws, its own finally has already
            // unlocked, and the catch below must not unlock a second time. A second unlock of a
            // ReentrantLock not held by this thread throws IllegalMonitorStateException.
            running = true;
            return runModelYolo(type_set, bitmap, size, score_threshold, nms_threshold);
        } catch (IOException e) {
            e.printStackTrace();
            lock.unlock();
        } catch (RuntimeException | Error e) {
            // Likewise for a failure before runModelYolo.
            if (!running) {
                lock.unlock();
            }
            throw e;
        } finally {
            // 确保释放Bitmap资源
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return "";
    }

    public static String yoloBase64(String type_set, String base64_data, int size, float score_threshold, float nms_threshold) {
        // Base64.decode throws IllegalArgumentException on malformed input. It happens before the
        // lock is taken, so that exception escapes with the lock free.
        byte[] decodedImage = Base64.decode(base64_data, Base64.DEFAULT);
        lock.lock();
        // decodeByteArray may return null for bytes that are not an image. The null bitmap is
        // still passed on, and runModelYolo still releases the lock.
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
        // The bitmap is recycled only after the model has returned. An exception from runModelYolo
        // skips the recycle.
        String objs = runModelYolo(type_set, bitmap, size, score_threshold, nms_threshold);
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return objs;
    }

    /**
     * Calls the predictor directly, so the usage count and the error-code mapping in runModelYolo
     * do not apply here. The lock is released by this method's own finally.
     */
    public static String yoloBitmap(String type_set, Bitmap bitmap, int size, float score_threshold, float nms_threshold) {
        lock.lock();
        try {
            return mPredictor.runModelYolo(type_set, bitmap, size, score_threshold, nms_threshold);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Must be called with the lock held. The finally block releases it on every path, including
     * the early license-error returns.
     */
    private static String runModelYolo(String type_set, Bitmap bitmap, int size, float score_threshold, float nms_threshold) {
        try {
            if (!licenseFlag) {
                // The 10 ms pause runs on every counted call, before the stored count is read.
                Thread.sleep(10);
                if (spUtils == null) {
                    JSONObject errorJson = new JSONObject();
                    if (mPredictor.getLicensedFlag() == -1) {
                        errorJson.put("message", "授权失败，请检查授权返回值。");
                    } else {
                        errorJson.put("message", expiredErrorText);
                    }
                    String errText = errorJson.toJSONString();
                    return errText;
                }
                // A stored count above KEY_SP_LICENSE_NUM refuses the run. The message depends on
                // whether the predictor's licensed flag is -1.
                if (spUtils.getInt(KEY_SP_LICENSE) > KEY_SP_LICENSE_NUM) {
                    Log.d("****************", "无法运行！");
                    JSONObject errorJson = new JSONObject();
                    if (mPredictor.getLicensedFlag() == -1) {
                        errorJson.put("message", "授权失败，请检查授权返回值。");
                    } else {
                        errorJson.put("message", expiredErrorText);
                    }
                    String errText = errorJson.toJSONString();
                    return errText;
                }
                // The count is raised before the model runs, so a run that later fails still uses
                // up one count.
                int licenseNum = spUtils.getInt(KEY_SP_LICENSE) + 1;
                spUtils.put(KEY_SP_LICENSE, licenseNum);
            }

            // A returned string that is a key of OCRPredictor.errorMap is an error code, not a
            // result.
            String objs = mPredictor.runModelYolo(type_set, bitmap, size, score_threshold, nms_threshold);

            // Turns the error code into {"message": text} so callers get JSON instead of the raw
            // code.
            if (OCRPredictor.errorMap.containsKey(objs)) {
                String errorText = OCRPredictor.errorMap.get(objs);
                Log.d("OCROCR", objs);
                JSONObject errorJson = new JSONObject();
                errorJson.put("message", errorText);
                return errorJson.toJSONString();

            } else if (TextUtils.isEmpty(objs)) {
                return "";
            }
            return objs;

        } catch (Exception e) {

            // Checked exceptions such as InterruptedException from the sleep are wrapped. The
            // caller sees running as true and does not unlock again.
            throw new RuntimeException(e);
        } finally {
            // 始终释放锁定
            lock.unlock();
        }

    }

    protected static void releaseYolo(String type_set) {
        if (mPredictor != null) {
            mPredictor.releaseModelYolo(type_set);
        }
    }

    /**
     * Null, empty and any value other than "debug" or "dev" all become "dev".
     */
    protected static void setMode(String mode) {
        if (TextUtils.isEmpty(mode)) {
            BaseOCRApiStatic.mode = "dev";
        } else {
            if ("debug".equals(mode) || "dev".equals(mode)) {
                BaseOCRApiStatic.mode = mode;
            } else {
                BaseOCRApiStatic.mode = "dev";
            }
        }
    }

    protected static void setHttpIntervalTime(int httpIntervalTime) {
        if (mPredictor != null) {
            mPredictor.setHttpIntervalTime(httpIntervalTime);
        }
    }

    protected static void release() {
        if (mPredictor != null) {
            mPredictor.releaseModel();
        }
    }

    /**
     * Passes type -1, which falls to the last branch of the type dispatch and runs all three
     * stages.
     */
    protected static String ocrFile(final String imagePath) {
        return ocrFile(imagePath, -1);
    }

    protected static String ocrFile(final String imagePath, int type) {
        return ocrFile(imagePath, type, 0);
    }

    /**
     * Maps type to the run_det, run_cls and run_rec switches: 1 gives 0,1,1; 2 gives 0,0,1; 0
     * gives 1,0,0; 3 gives 1,0,1; any other value gives 1,1,1. For example, type 3 detects and
     * recognises but skips angle classification.
     */
    protected static String ocrFile(final String imagePath, int type, int angle) {
        if (type == 1 || type == 2) {
            if (type == 1) {
                return ocrFile(imagePath, 0, 1, 1, angle);
            } else {
                return ocrFile(imagePath, 0, 0, 1, angle);
            }
        } else if (type == 0) {
            return ocrFile(imagePath, 1, 0, 0, angle);
        } else if (type == 3) {
            return ocrFile(imagePath, 1, 0, 1, angle);
        } else {
            return ocrFile(imagePath, 1, 1, 1, angle);
        }
    }

    /**
     * Same lock hand-off as yoloFile, with an extra rotation by angle after the EXIF rotation. The
     * EXIF rotation applies only to JPEG paths.
     */
    protected static String ocrFile(final String imagePath, int run_det, int run_cls, int run_rec, int angle) {
        lock.lock();
        Bitmap bitmap = null;
        boolean running = false;
        try {
            if (imagePath.contains(".jpg") || imagePath.contains(".JPG")
                    || imagePath.contains(".jpeg") || imagePath.contains(".JPEG")) {
                ExifInterface exif = new ExifInterface(imagePath);
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                bitmap = BitmapFactory.decodeFile(imagePath);

                bitmap = Utils.rotateBitmap(bitmap, orientation);
                bitmap = Utils.rotateBitmapForAngle(bitmap, angle);
            } else {
                bitmap = BitmapFactory.decodeFile(imagePath);
                bitmap = Utils.rotateBitmapForAngle(bitmap, angle);
            }
            // The bitmap is recycled as soon as setInputImage returns, before runModel. The
            // finally block then finds it already recycled and skips it.
            mPredictor.setInputImage(bitmap);
            if (bitmap != null) {
                bitmap.recycle();
            }
            // From here runModel owns the unlock. Setting this flag keeps the RuntimeException
            // catch from unlocking a second time.
            running = true;
            return runModel(run_det, run_cls, run_rec);
        } catch (IOException e) {
            e.printStackTrace();
            lock.unlock();
        } catch (RuntimeException | Error e) {
            // Likewise for a failure before runModel.
            if (!running) {
                lock.unlock();
            }
            throw e;
        } finally {
            // 确保释放Bitmap资源
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return "";
    }

    /**
     * Type -1 again means every stage runs.
     */
    protected static String ocrBitmap(final Bitmap bitmap) {
        return ocrBitmap(bitmap, -1);
    }

    protected static String ocrBitmap(final Bitmap bitmap, int type) {
        return ocrBitmap(bitmap, type, 0);
    }

    /**
     * Uses the same type-to-stage mapping as the ocrFile overload with a type argument.
     */
    protected static String ocrBitmap(final Bitmap bitmap, int type, int angle) {
        if (type == 1 || type == 2) {
            if (type == 1) {
                return ocrBitmap(bitmap, 0, 1, 1, angle);
            } else {
                return ocrBitmap(bitmap, 0, 0, 1, angle);
            }
        } else if (type == 0) {
            return ocrBitmap(bitmap, 1, 0, 0, angle);
        } else if (type == 3) {
            return ocrBitmap(bitmap, 1, 0, 1, angle);
        } else {
            return ocrBitmap(bitmap, 1, 1, 1, angle);
        }
    }

    /**
     * Locks and hands off to runModel, which unlocks. The caller's bitmap is not recycled here.
     * Only the rotated copy, if rotateBitmapForAngle made one, is passed to the predictor.
     */
    protected static String ocrBitmap(Bitmap bitmap, int run_det, int run_cls, int run_rec, int angle) {
        lock.lock();
        bitmap = Utils.rotateBitmapForAngle(bitmap, angle);
        mPredictor.setInputImage(bitmap);
        return runModel(run_det, run_cls, run_rec);
    }

    protected static String ocrBase64(final String base64_data) {
        return ocrBase64(base64_data, -1);
    }

    protected static String ocrBase64(final String base64_data, int type) {
        return ocrBase64(base64_data, type, 0);
    }

    /**
     * Uses the same type-to-stage mapping as ocrFile and ocrBitmap.
     */
    protected static String ocrBase64(final String base64_data, int type, int angle) {
        if (type == 1 || type == 2) {
            if (type == 1) {
                return ocrBase64(base64_data, 0, 1, 1, angle);
            } else {
                return ocrBase64(base64_data, 0, 0, 1, angle);
            }
        } else if (type == 0) {
            return ocrBase64(base64_data, 1, 0, 0, angle);
        } else if (type == 3) {
            return ocrBase64(base64_data, 1, 0, 1, angle);
        } else {
            return ocrBase64(base64_data, 1, 1, 1, angle);
        }
    }

    /**
     * Decodes the string to bytes, then to a Bitmap, then rotates it by angle. The bitmap is given
     * to the predictor and recycled before runModel runs, and runModel releases the lock.
     */
    protected static String ocrBase64(String base64_data, int run_det, int run_cls, int run_rec, int angle) {
        // A decode failure throws before the lock is taken.
        byte[] decodedImage = Base64.decode(base64_data, Base64.DEFAULT);
        lock.lock();
        // A null result from decodeByteArray for bytes that are not an image goes on to
        // rotateBitmapForAngle and setInputImage unchanged.
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
        bitmap = Utils.rotateBitmapForAngle(bitmap, angle);
        mPredictor.setInputImage(bitmap);
        if (bitmap != null) {
            bitmap.recycle();
        }
        return runModel(run_det, run_cls, run_rec);
    }

    protected static void setRecType(String value) {
        putThreadMap("recType", value);
    }

    /**
     * Anything other than "rect", null included, is stored as "quad".
     */
    protected static void setDetBoxType(String value) {
        if (!"rect".equals(value)) {
            value = "quad";
        }
        putThreadMap("detBoxType", value);
    }

    /**
     * Values outside 1.6 to 2.5 are silently ignored, and the earlier setting or the 1.9 default
     * stays. For example, 3.0 has no effect.
     */
    protected static void setDetUnclipRatio(float value) {
        if (value >= 1.6F && value <= 2.5F) {
            putThreadMap("detUnclipRatio", value);
        }
    }

    /**
     * Only 0 to 1 inclusive is stored. Out-of-range values leave the previous threshold.
     */
    protected static void setRecScoreThreshold(float value) {
        if (value >= 0 && value <= 1) {
            putThreadMap("recScoreThreshold", value);
        }
    }

    /**
     * Only -255 to 255 is stored. runModel treats a stored 0 as binarization off.
     */
    protected static void setBinaryThresh(int value) {
        if (value >= -255 && value <= 255) {
            putThreadMap("binaryThresh", value);
        }
    }

    protected static void setReturnType(String value) {
        putThreadMap("returnType", value);
    }

    /**
     * Anything other than "slow" is stored as "fast". runModel defaults to "slow" only when
     * runMode was never set.
     */
    protected static void setRunMode(String value) {
        if (!"slow".equals(value)) {
            value = "fast";
        }
        putThreadMap("runMode", value);
    }

    /**
     * This overload also resets backgroundColor to "black".
     */
    public static void setFilterColor(String value) {
        setFilterColor(value, "black");
    }

    public static void setFilterColor(String value, String backgroundColor) {
        putThreadMap("filterColor", value);
        putThreadMap("backgroundColor", backgroundColor);
    }

    public static void setBackgroundColor(String value) {
        putThreadMap("backgroundColor", value);
    }

    public static void setFilterColorPath(String value) {
        putThreadMap("filterColorPath", value);
    }

    /**
     * Must be called with the lock held. Its finally releases the lock on every path. Runs the
     * usage check, builds an OCRConfig from the shared settings with defaults, runs the predictor,
     * stores the raw result array for the tap-point lookups, and returns the "final_result" field.
     */
    protected static String runModel(int run_det, int run_cls, int run_rec) {
        Log.d("OCR线程：", String.valueOf(Thread.currentThread().getId()));
        try {
            // Uses the same usage gate as runModelYolo, counted once per OCR run.
            if (!licenseFlag) {
                Thread.sleep(10);
                if (spUtils == null) {
                    JSONObject errorJson = new JSONObject();
                    if (mPredictor.getLicensedFlag() == -1) {
                        errorJson.put("message", "授权失败，请检查授权返回值。");
                    } else {
                        errorJson.put("message", expiredErrorText);
                    }
                    String errText = errorJson.toJSONString();
                    return errText;
                }
                // Refused runs return before the shared result map is reset, so the tap-point
                // lookups still see the previous run's result.
                if (spUtils.getInt(KEY_SP_LICENSE) > KEY_SP_LICENSE_NUM) {
                    Log.d("****************", "无法运行！");
                    JSONObject errorJson = new JSONObject();
                    if (mPredictor.getLicensedFlag() == -1) {
                        errorJson.put("message", "授权失败，请检查授权返回值。");
                    } else {
                        errorJson.put("message", expiredErrorText);
                    }
                    String errText = errorJson.toJSONString();
                    return errText;
                }
                // The count is raised before the model runs, so a run that later fails still uses
                // up one count.
                int licenseNum = spUtils.getInt(KEY_SP_LICENSE) + 1;
                spUtils.put(KEY_SP_LICENSE, licenseNum);
            }

            // The stage switches always come from the arguments. Every other field comes from the
            // shared map, or from the default in the matching else branch.
            OCRConfig config = new OCRConfig();

            // With no settings stored yet, the else branch applies the same defaults as the
            // per-key fallbacks below.
            if (threadMap.containsKey(520L)) {
                Map<String, Object> thMap = threadMap.get(520L);

                if (thMap.containsKey("recType")) {
                    config.setRecType(String.valueOf(thMap.get("recType")));
                } else {
                    config.setRecType("ch-3.0");
                }

                config.setRunDet(run_det);
                config.setRunCls(run_cls);
                config.setRunRec(run_rec);

                if (thMap.containsKey("detBoxType")) {
                    config.setDetBoxType(String.valueOf(thMap.get("detBoxType")));
                } else {
                    // The default is "rect", although setDetBoxType would store "quad" for most
                    // inputs.
                    config.setDetBoxType("rect");
                }

                if (thMap.containsKey("detUnclipRatio")) {
                    // The cast relies on setDetUnclipRatio storing a boxed Float. Any other boxed
                    // type here would throw ClassCastException, which the catch below wraps.
                    config.setDetUnclipRatio((Float) thMap.get("detUnclipRatio"));
                } else {
                    config.setDetUnclipRatio(1.9f);
                }
                if (thMap.containsKey("recScoreThreshold")) {
                    config.setRecScoreThreshold((Float) thMap.get("recScoreThreshold"));
                } else {
                    config.setRecScoreThreshold(0.1f);
                }
                // A nonzero threshold turns binarization on with that value. 0, or no stored
                // value, turns it off.
                if (thMap.containsKey("binaryThresh")) {
                    int binaryThresh = (Integer) thMap.get("binaryThresh");
                    if (binaryThresh != 0) {
                        config.setRunBinary(1);
                        config.setBinaryThresh(binaryThresh);
                    } else {
                        config.setRunBinary(0);
                    }
                } else {
                    config.setRunBinary(0);
                }

                if (thMap.containsKey("returnType")) {
                    config.setReturnType(String.valueOf(thMap.get("returnType")));
                } else {
                    config.setReturnType("json");
                }

                if (thMap.containsKey("runMode")) {
                    config.setRunMode(String.valueOf(thMap.get("runMode")));
                } else {
                    // "slow" is the default until setRunMode has been called.
                    config.setRunMode("slow");
                }

                if (thMap.containsKey("filterColor")) {
                    config.setFilterColor(String.valueOf(thMap.get("filterColor")));
                } else {
                    config.setFilterColor("");
                }

                if (thMap.containsKey("backgroundColor")) {
                    config.setBackgroundColor(String.valueOf(thMap.get("backgroundColor")));
                } else {
                    config.setBackgroundColor("black");
                }

                if (thMap.containsKey("filterColorPath")) {
                    config.setFilterColorPath(String.valueOf(thMap.get("filterColorPath")));
                } else {
                    config.setFilterColorPath("");
                }
            } else {
                // Same defaults as the per-key fallbacks in the branch above.
                config.setRecType("ch-3.0");

                config.setRunDet(run_det);
                config.setRunCls(run_cls);
                config.setRunRec(run_rec);

                config.setDetBoxType("rect");
                config.setDetUnclipRatio(1.9f);
                config.setRecScoreThreshold(0.1f);
                config.setRunBinary(0);
                config.setReturnType("json");
                config.setRunMode("slow");
                config.setFilterColor("");
                config.setBackgroundColor("black");
                config.setFilterColorPath("");
            }
            // run_det and run_rec are recorded so findTapPoint can tell whether this run produced
            // located words. The result is reset to an empty array so a failed or empty run leaves
            // no stale result behind.
            putThreadMap("run_det", run_det);
            putThreadMap("run_rec", run_rec);
            putThreadMap("result", new JSONArray());
            config.setRunPlugin(1);


            // The predictor returns either an error-code key of OCRPredictor.errorMap, an empty
            // string, or JSON holding "result" and "final_result".
            String txt = mPredictor.runModel(config);

            // Known error codes are turned into {"message": text}, like in runModelYolo.
            if (OCRPredictor.errorMap.containsKey(txt)) {
                String errorText = OCRPredictor.errorMap.get(txt);
                Log.d("OCROCR", txt);
                // For this one code the message contains the placeholder rec_type, which is
                // replaced with the recognition type actually configured.
                if ("***4***".equals(txt)) {
                    errorText = errorText.replace("rec_type", config.getRecType());
                }
                Log.d("OCROCR", errorText);
                JSONObject errorJson = new JSONObject();
                errorJson.put("message", errorText);
                return errorJson.toJSONString();

            } else if (!TextUtils.isEmpty(txt)) {
                // A malformed JSON string throws here. The exception is wrapped below, and the
                // result stays the empty array stored above.
                JSONObject txtJson = JSON.parseObject(txt);
                JSONArray array = txtJson.getJSONArray("result");
                putThreadMap("result", array);
                return txtJson.getString("final_result");
            }
            return "";

        } catch (Exception e) {
            // The lock is released in finally. The entry methods see the wrapped exception with
            // running already true and do not unlock again.
            throw new RuntimeException(e);

        } finally {
            // 始终释放锁定
            lock.unlock();
        }

    }

    /**
     * Returns "[x,y]" for the first recognised line whose words contain text, using the result
     * kept from the last runModel call. Returns "" for empty text, for a last run without both
     * detection and recognition, for no match, or for any exception, which is swallowed.
     */
    protected static String findTapPoint(String text) {
        if (!TextUtils.isEmpty(text)) {
            if (threadMap.containsKey(520L)) {
                Map<String, Object> thMap = threadMap.get(520L);
                // All three keys are present only after at least one runModel call.
                if (thMap != null && thMap.containsKey("run_det") && thMap.containsKey("run_rec") && thMap.containsKey("result")) {
                    int run_det = (int) thMap.get("run_det");
                    int run_rec = (int) thMap.get("run_rec");

                    // Only runs with both detection and recognition give word entries with
                    // locations. Type 0 and types 1 and 2 fail this test.
                    if (run_det == 1 && run_rec == 1) {
                        JSONArray array = (JSONArray) thMap.get("result");
                        if (array != null) {
                            try {
                                if (!array.isEmpty()) {
                                    JSONArray location = null;
                                    String words;
                                    JSONArray point = new JSONArray();
                                    int wordLength;
                                    int index = -1;
                                    int len = text.length();
                                    int pointX;
                                    int pointY;
                                    int x1 = 0;
                                    int y1 = 0;
                                    int x2;
                                    int y2;
                                    // Stops at the first entry that matches, in array order.
                                    for (int i = 0; i < array.size(); i++) {
                                        JSONObject result = array.getJSONObject(i);
                                        words = String.valueOf(result.get("words"));
                                        location = result.getJSONArray("location");
                                        wordLength = words.length();
                                        // indexOf is case-sensitive and finds the first occurrence
                                        // within the line.
                                        index = words.indexOf(text);
                                        if (index >= 0) {
                                            x1 = location.getJSONArray(0).getInteger(0);
                                            y1 = location.getJSONArray(0).getInteger(1);
                                            x2 = location.getJSONArray(2).getInteger(0);
                                            y2 = location.getJSONArray(2).getInteger(1);
                                            // 按字符宽度估算匹配文字中心的横坐标
                                            pointX = (int) ((x2 - x1) / (double) wordLength * (len + index * 2) / 2 + x1 + 0.5);
                                            // (y2 - y1) / 2 is integer division. For y1=50 and
                                            // y2=81 this gives 15 + 50 + 0.5, which truncates to
                                            // 65.
                                            pointY = (int) ((y2 - y1) / 2 + y1 + 0.5);
                                            point.add(pointX);
                                            point.add(pointY);
                                            return point.toJSONString();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
        return "";
    }

    /**
     * Like findTapPoint, but collects every matching line as {"words": line, "point": [x, y]}.
     * Returns "" when nothing matches or on any swallowed exception.
     */
    protected static String findTapPoints(String text) {
        if (!TextUtils.isEmpty(text)) {
            if (threadMap.containsKey(520L)) {
                Map<String, Object> thMap = threadMap.get(520L);
                if (thMap != null && thMap.containsKey("run_det") && thMap.containsKey("run_rec") && thMap.containsKey("result")) {
                    int run_det = (int) thMap.get("run_det");
                    int run_rec = (int) thMap.get("run_rec");

                    if (run_det == 1 && run_rec == 1) {
                        JSONArray array = (JSONArray) thMap.get("result");
                        try {
                            // A null result array throws here, and the empty catch turns that into
                            // "".
                            if (array.isEmpty()) {
                                return "";
                            }
                            JSONObject result;
                            JSONObject wordsPoint;
                            JSONArray pointList = new JSONArray();
                            JSONArray location;
                            String words;
                            JSONArray point;
                            int wordLength;
                            int index;
                            int len = text.length();
                            int pointX;
                            int pointY;
                            int x1 = 0;
                            int y1 = 0;
                            int x2;
                            int y2;
                            // Each line is checked once, and only its first occurrence of text
                            // gives a point, so a line that contains text twice adds one entry.
                            for (int i = 0; i < array.size(); i++) {
                                result = array.getJSONObject(i);
                                words = String.valueOf(result.get("words"));
                                location = result.getJSONArray("location");
                                wordLength = words.length();
                                index = words.indexOf(text);
                                if (index >= 0) {
                                    point = new JSONArray();
                                    wordsPoint = new JSONObject();
                                    x1 = location.getJSONArray(0).getInteger(0);
                                    y1 = location.getJSONArray(0).getInteger(1);
                                    x2 = location.getJSONArray(2).getInteger(0);
                                    y2 = location.getJSONArray(2).getInteger(1);
                                    // 按字符宽度估算匹配文字中心的横坐标
                                    pointX = (int) ((x2 - x1) / (double) wordLength * (index * 2 + len) / 2 + x1 + 0.5);
                                    pointY = (int) ((y2 - y1) / 2 + y1 + 0.5);
                                    point.add(pointX);
                                    point.add(pointY);
                                    wordsPoint.put("words", words);
                                    wordsPoint.put("point", point);
                                    pointList.add(wordsPoint);
                                }
                            }
                            // An empty list gives "" rather than "[]", which matches
                            // findTapPoint's no-match value.
                            if (pointList.isEmpty()) {
                                return "";
                            } else {
                                return pointList.toJSONString();
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        return "";
    }
}
