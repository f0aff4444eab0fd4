/*
 * Runs OCR off the caller's thread and answers through a listener on the thread that built the
 * object. Public request methods store the listener and post a message to a worker HandlerThread.
 * The worker's handler loads the model once at start-up, then feeds each request's image (file
 * path, bitmap or base64) or colour-filter job to the shared Predictor. Each outcome becomes a
 * response message for the receiver handler, which maps error codes to text, parses the JSON
 * result into OCRResultModel objects and calls success or failure. The predictor, config and
 * listener are shared between these threads.
 */
package com.quavoto.ocr_module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OCRPredictor {
    /**
     * Request codes go to the worker handler and response codes to the receiver. The two sets
     * overlap in value, both starting at 0, so a code only has meaning together with the handler
     * it is sent to.
     */
    public final int REQUEST_LOAD_MODEL = 0;
    public final int REQUEST_RUN_MODEL = 1;
    public final int REQUEST_RUN_FILTER_COLOR = 2;
    public final int RESPONSE_LOAD_MODEL_SUCCEED = 0;
    public final int RESPONSE_LOAD_MODEL_FAILED = 1;
    public final int RESPONSE_RUN_MODEL_SUCCEED = 2;
    public final int RESPONSE_RUN_MODEL_FAILED = 3;
    public final int RESPONSE_RUN_MODEL_NO_FILE = 4;
    public final int RESPONSE_RUN_FILTER_COLOR_SUCCEED = 5;
    public final int RESPONSE_RUN_FILTER_COLOR_FAILED = 6;

    /**
     * Model load settings, read on the worker thread when the load request runs and passed
     * straight to Predictor.init; cpuThreadNum defaults to the processor count.
     */
    protected int useOpencl = 0;
    protected int cpuThreadNum = Runtime.getRuntime().availableProcessors();
    protected String cpuPowerMode = "LITE_POWER_HIGH";
    /**
     * Asset-relative directory passed to Predictor.init as the model location.
     */
    private final String assetModelDirPath = "models/ocr";
    private final String assetlabelFilePath = "labels/ppocr_keys_v1.txt";

    /**
     * Both are created in init, called from the constructor. Because sender posts onto worker's
     * looper, every model call runs on that single thread, one request at a time in queue order.
     */
    protected Handler sender = null;
    protected HandlerThread worker = null;

    /**
     * Volatile because the worker thread writes it, creating it on load and nulling it on a failed
     * load. Caller threads poll it in setLicense and read it in getInferenceTime, and the receiver
     * reads it for drawing.
     */
    protected volatile Predictor predictor = null;
    /**
     * Replaced by setOCRConfig. The worker reads whichever instance is current when a request
     * runs, and the receiver reads its filter-color path when a filter succeeds.
     */
    private OCRConfig ocrConfig = new OCRConfig();
    private Context context;
    private String rec_type;
    /**
     * One slot shared by all requests, and each request method overwrites it. Every reply goes to
     * the listener that is current when the reply arrives, so with overlapping requests an earlier
     * reply reaches the later listener.
     */
    private OnImagePredictorListener listener;
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread that
     * constructs this object. That thread needs a looper, and all listener callbacks run on it.
     */
    private Handler receiver = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            switch (msg.what) {
                case RESPONSE_LOAD_MODEL_SUCCEED:
                    // A successful load sends nothing to the listener; callers that must wait for
                    // it poll the predictor in setLicense.
                    break;
                case RESPONSE_LOAD_MODEL_FAILED:
                    // A load that fails before any request has set a listener reaches nobody here;
                    // later requests are answered with this failure again.
                    if (listener != null)
                        listener.failure(0, "加载模型失败！");
                    break;
                case RESPONSE_RUN_MODEL_SUCCEED:
                    String jsonStr = bundle.getString("result");
                    // An empty result string counts as success with no text regions: the input
                    // image is passed back and the binary image is null.
                    if (TextUtils.isEmpty(jsonStr)) {
                        listener.success("", new ArrayList<OCRResultModel>(),
                                predictor.getInputImage(), null);
                        break;
                    }
                    // Expects a JSON array of objects. For example,
                    // [{"location":[[10,20],[90,20],[90,40],[10,40]],"score":0.95,"words":"abc"}]
                    // gives one model with four points, score 0.95 and words abc. An object
                    // without location gives a model with no points.
                    List<OCRResultModel> ocrResultModels = new ArrayList<>();
                    JSONArray jsonObjects = JSON.parseArray(jsonStr);
                    for (int i = 0; i < jsonObjects.size(); i++) {
                        OCRResultModel ocrResultModel = new OCRResultModel();
                        JSONObject jsonObject = jsonObjects.getJSONObject(i);
                        if (jsonObject.containsKey("location")) {
                            JSONArray locationObject = jsonObject.getJSONArray("location");
                            for (int j = 0; j < locationObject.size(); j++) {
                                JSONArray array = locationObject.getJSONArray(j);
                                int x = array.getIntValue(0);
                                int y = array.getIntValue(1);
                                ocrResultModel.addPoints(x, y);
                            }
                        }
                        float score = jsonObject.getFloat("score");
                        String words = jsonObject.getString("words");
                        ocrResultModel.setScore(score);
                        ocrResultModel.setWords(words);
                        ocrResultModels.add(ocrResultModel);
                    }
                    // The text, the annotated image and the binary image are all built by the
                    // predictor from the fully parsed list.
                    String result =predictor.getOutputResult(ocrResultModels);
                    listener.success(result, ocrResultModels, predictor.drawResults(ocrResultModels), predictor.drawBinaryResults(ocrResultModels));
                    break;
                // The bundle already holds the user-facing message that the worker chose from
                // errorMap.
                case RESPONSE_RUN_MODEL_FAILED:
                    String errorStr = bundle.getString("result");
                    // Failure codes used here are 0 for load and colour-filter problems, 1 for a
                    // run that returned a mapped error, and 2 for a request with no image.
                    listener.failure(1, errorStr);
                    break;
                case RESPONSE_RUN_MODEL_NO_FILE:
                    listener.failure(2, "运行模型失败，请传入待识别图片！");
                    break;
                case RESPONSE_RUN_FILTER_COLOR_SUCCEED:
                    // The worker only signals success, so the filtered image is read here from the
                    // file at the config's filter-color path. A blank path, a missing file or an
                    // undecodable file all end as failure code 0. On success the result list is
                    // empty and the filtered bitmap is passed as the fourth argument.
                    String imagePath = ocrConfig.getFilterColorPath();
                    if (!TextUtils.isEmpty(imagePath) && new File(imagePath).exists()) {
                        Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
                        if (bitmap == null) {
                            listener.failure(0, "颜色过滤失败！");
                            break;
                        }
                        listener.success("", new ArrayList<OCRResultModel>(),
                                predictor.getInputImage(), bitmap);
                        break;
                    }
                    listener.failure(0, "颜色过滤失败！");
                    break;
                case RESPONSE_RUN_FILTER_COLOR_FAILED:
                    String filterColorError = bundle.getString("result");
                    listener.failure(0, filterColorError);
                    break;
            }
        }
    };
    /**
     * Maps result codes from the predictor to user messages. The worker checks each run result
     * against these keys: a match becomes a failure and anything else is treated as JSON. The code
     * ***-3*** is also what the local run methods return when an exception is caught. The text
     * rec_type inside one message is a placeholder that the worker replaces.
     */
    public static Map<String, String> errorMap = new HashMap<String, String>() {
        {
            put("***-3***", "调用识别方法异常，请联系管理员。");
            put("***-2***", "初始化异常，请联系管理员。");
            put("***-1***", "图片传入有误，请检查图片。");
            put("***0***", "授权失败，请检查授权返回值。");
            put("***1***", "权限到期，请登录https://www.vendor.example进行查看。");
            put("***2***", "初始化异常，请联系管理员。");
            put("***3***", "图片传入有误，请检查图片。");
            put("***4***", "授权失败，不包含【rec_type】语言，请联系官方客服人员。");
            put("***5***", "次数已用完，请录https://www.vendor.example进行续费或购买。");
            put("***6***", "次数已用完，请录https://www.vendor.example进行续费或购买。");
            put("***7***", "模型未正常加载，请检测模型是否存在和模型大小是否正确，其他情况请联系客服。");
        }
    };
    /**
     * Shared instance for getInstance; cleared by onDestroy.
     */
    private static OCRPredictor ocrPredictor;

    /**
     * rec_type comes from the default OCRConfig and is read here, before any setOCRConfig call can
     * run, so a config set later does not change the model's rec type. init then starts the worker
     * and queues the model load.
     */
    public OCRPredictor(Context context) {
        this.context = context;
        rec_type = ocrConfig.getRecType();
        init();
    }

    public OCRPredictor(Context context, String rec_type) {
        this.context = context;
        this.rec_type = rec_type;
        init();
    }

    /**
     * Lazy and unsynchronized. The Context of the first call is kept, and later calls return that
     * instance whatever Context they pass.
     */
    public static OCRPredictor getInstance(Context context) {
        if (ocrPredictor == null) {
            ocrPredictor = new OCRPredictor(context);
        }
        return ocrPredictor;
    }

    /**
     * If an instance already exists, the rec_type argument is ignored and the existing instance,
     * with its own rec type, is returned.
     */
    public static OCRPredictor getInstance(Context context, String rec_type) {
        if (ocrPredictor == null) {
            ocrPredictor = new OCRPredictor(context, rec_type);
        }
        return ocrPredictor;
    }

    /**
     * After the wait, applies the license with empty device id and remark and mode dev. The
     * predictor's answer is only logged, not returned.
     */
    public void setLicense(String license, String type) {
        // Wait until the model has been loaded on the worker thread
        while (predictor == null || !predictor.isLoaded()) {
        }
        Log.d("OCR License", String.valueOf(predictor.setLicense(license, type, "", "dev", "")));
    }

    /**
     * Same wait as the two-argument form, then passes all license fields through; the result is
     * again only logged.
     */
    public void setLicense(String license, String type, String deviceId, String mode, String remark) {
        while (predictor == null || !predictor.isLoaded()) {
        }
        Log.d("OCR License", String.valueOf(predictor.setLicense(license, type, deviceId, mode, remark)));
    }

    private void init() {
        // The thread must be started before its looper is read, since getLooper returns null for a
        // thread that has not started.
        worker = new HandlerThread("Predictor Worker");
        worker.start();
        sender = new Handler(worker.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case REQUEST_LOAD_MODEL:
                        // On failure the predictor is dropped, so every later request sees null
                        // and is answered with the load failure.
                        if (!onLoadModel(context)) {
                            predictor = null;
                            receiver.sendEmptyMessage(RESPONSE_LOAD_MODEL_FAILED);
                            Log.d("OCR", "加载模型失败！");
                        } else {
                            Log.d("OCR", "加载模型成功！");
                        }
                        break;
                    case REQUEST_RUN_MODEL:
                        Bundle b = msg.getData();
                        // Covers a failed or released model: the caller gets the load-failure
                        // response instead of a run.
                        if (predictor == null) {
                            receiver.sendEmptyMessage(RESPONSE_LOAD_MODEL_FAILED);
                            break;
                        }
                        String runModelResult;
                        // Inputs are tried in a fixed order: a non-empty imagePath, then a bitmap
                        // binder, then a base64 binder. A request with none of them, such as
                        // predictor called with an empty path, ends with
                        // RESPONSE_RUN_MODEL_NO_FILE.
                        if (!TextUtils.isEmpty(b.getString("imagePath"))) {
                            String imagePath = b.getString("imagePath");
                            runModelResult = onRunModel(imagePath);
                            Message message = new Message();
                            // A result equal to an errorMap key is a failure and its message is
                            // sent. Any other string, including an empty one, goes to the receiver
                            // as success to be parsed.
                            if (errorMap.containsKey(runModelResult)) {
                                String errorMessage = errorMap.get(runModelResult);
                                Log.d("OCROCR", runModelResult);
                                // Fills the placeholder: the bracketed rec_type text in that
                                // message is replaced by whatever predictor.getRecType returns.
                                if ("***4***".equals(runModelResult)) {
                                    errorMessage = errorMessage.replace("rec_type", predictor.getRecType());
                                }
                                Log.d("OCROCR", errorMessage);
                                message.what = RESPONSE_RUN_MODEL_FAILED;
                                Bundle bundle = new Bundle();
                                bundle.putString("result", errorMessage);
                                message.setData(bundle);
                                receiver.sendMessage(message);
                            } else {
                                message.what = RESPONSE_RUN_MODEL_SUCCEED;
                                Bundle bundle = new Bundle();
                                bundle.putString("result", runModelResult);
                                message.setData(bundle);
                                receiver.sendMessage(message);
                            }
                        } else {
                            // The cast holds because the Bundle stays inside this process and
                            // holds the same ImageBinder object that predictorBitMap put there.
                            ImageBinder imageBinder = (ImageBinder) b.getBinder("bitmap");
                            if (imageBinder != null) {
                                Bitmap bitmap = imageBinder.getBitmap();
                                runModelResult = onRunModel(bitmap);
                                Message message = new Message();
                                if (errorMap.containsKey(runModelResult)) {
                                    String errorMessage = errorMap.get(runModelResult);
                                    if ("***4***".equals(runModelResult)) {
                                        errorMessage = errorMessage.replace("rec_type", predictor.getRecType());
                                    }
                                    message.what = RESPONSE_RUN_MODEL_FAILED;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("result", errorMessage);
                                    message.setData(bundle);
                                    receiver.sendMessage(message);
                                } else {
                                    message.what = RESPONSE_RUN_MODEL_SUCCEED;
                                    Bundle bundle = new Bundle();
                                    bundle.putString("result", runModelResult);
                                    message.setData(bundle);
                                    receiver.sendMessage(message);
                                }
                            } else {
                                // Same handling as the bitmap branch, for the StringBinder put by
                                // predictorBase64, with the same errorMap mapping.
                                StringBinder stringBinder = (StringBinder) b.getBinder("base64");
                                if (stringBinder != null) {
                                    String base64 = stringBinder.getStr();
                                    runModelResult = onRunModelBase64(base64);
                                    Message message = new Message();
                                    if (errorMap.containsKey(runModelResult)) {
                                        String errorMessage = errorMap.get(runModelResult);
                                        if ("***4***".equals(runModelResult)) {
                                            errorMessage = errorMessage.replace("rec_type", predictor.getRecType());
                                        }
                                        message.what = RESPONSE_RUN_MODEL_FAILED;
                                        Bundle bundle = new Bundle();
                                        bundle.putString("result", errorMessage);
                                        message.setData(bundle);
                                        receiver.sendMessage(message);
                                    } else {
                                        message.what = RESPONSE_RUN_MODEL_SUCCEED;
                                        Bundle bundle = new Bundle();
                                        bundle.putString("result", runModelResult);
                                        message.setData(bundle);
                                        receiver.sendMessage(message);
                                    }
                                } else {
                                    receiver.sendEmptyMessage(RESPONSE_RUN_MODEL_NO_FILE);
                                }
                            }
                        }
                        break;
                    case REQUEST_RUN_FILTER_COLOR:
                        Bundle b1 = msg.getData();
                        if (predictor == null) {
                            receiver.sendEmptyMessage(RESPONSE_LOAD_MODEL_FAILED);
                            break;
                        }
                        String imagePath = b1.getString("imagePath");
                        // The filter answers with the literal string success or with other text.
                        // That text is forwarded as is, without the errorMap lookup the run branch
                        // does.
                        String filterColorResult = onRunFilterColor(imagePath);
                        Message message = new Message();
                        if ("success".equals(filterColorResult)) {
                            receiver.sendEmptyMessage(RESPONSE_RUN_FILTER_COLOR_SUCCEED);
                        } else {
                            message.what = RESPONSE_RUN_FILTER_COLOR_FAILED;
                            Bundle bundle = new Bundle();
                            bundle.putString("result", filterColorResult);
                            message.setData(bundle);
                            receiver.sendMessage(message);
                        }
                        break;
                }
            }
        };
        // The load is the first message on the worker queue, so any request sent after
        // construction runs after it.
        sender.sendEmptyMessage(REQUEST_LOAD_MODEL);
    }

    /**
     * Takes effect for requests the worker handles after this call; the given object itself is
     * stored.
     */
    public void setOCRConfig(OCRConfig config) {
        this.ocrConfig = config;
    }

    /**
     * Returns 0 while no predictor exists, for example after a failed load or after release.
     */
    public long getInferenceTime() {
        if (predictor != null) {
            return predictor.getInferenceTime();
        }
        return 0;
    }

    /**
     * Queues a colour-filter job on the worker. The listener is replaced at once, before the job
     * runs.
     */
    public void filterImageColor(final String imagePath, OnImagePredictorListener listener) {
        this.listener = listener;
        Message msg = new Message();
        msg.what = REQUEST_RUN_FILTER_COLOR;
        Bundle bundle = new Bundle();
        bundle.putString("imagePath", imagePath);
        msg.setData(bundle);
        sender.sendMessage(msg);
    }

    /**
     * Runs OCR on an image file; the file and its EXIF orientation are read later, on the worker.
     */
    public void predictor(String imagePath, OnImagePredictorListener listener) {
        this.listener = listener;
        Message msg = new Message();
        msg.what = REQUEST_RUN_MODEL;
        Bundle bundle = new Bundle();
        bundle.putString("imagePath", imagePath);
        msg.setData(bundle);
        sender.sendMessage(msg);
    }

    /**
     * The bitmap travels by reference inside an ImageBinder. It is recycled on the worker after
     * being set as input, so the caller cannot use it once the request has run.
     */
    public void predictorBitMap(final Bitmap bitmap, OnImagePredictorListener listener) {
        this.listener = listener;
        Message msg = new Message();
        msg.what = REQUEST_RUN_MODEL;
        Bundle bundle = new Bundle();
        bundle.putBinder("bitmap", new ImageBinder(bitmap));
        msg.setData(bundle);
        sender.sendMessage(msg);
    }

    /**
     * The base64 string travels in a StringBinder and is decoded on the worker with
     * Base64.DEFAULT.
     */
    public void predictorBase64(final String base64, OnImagePredictorListener listener) {
        this.listener = listener;
        Message msg = new Message();
        msg.what = REQUEST_RUN_MODEL;
        Bundle bundle = new Bundle();
        bundle.putBinder("base64", new StringBinder(base64));
        msg.setData(bundle);
        sender.sendMessage(msg);
    }

    /**
     * Reuses an existing predictor and only creates one when none exists; rec_type is read here,
     * on the worker, at load time.
     */
    private boolean onLoadModel(Context context) {
        if (predictor == null) {
            predictor = new Predictor(rec_type);
        }
        return predictor.init(context, assetModelDirPath, useOpencl, cpuThreadNum, cpuPowerMode);
    }

    private void setRecType(String type) {
        rec_type = type;
    }

    /**
     * Reads the EXIF orientation, which is ORIENTATION_UNDEFINED when the tag is absent. It then
     * decodes the file, passes it through Utils.rotateBitmap and hands it to the predictor,
     * recycling the bitmap right after setInputImage. If the ExifInterface constructor throws
     * IOException, the method returns ***-3***, an errorMap key, so the worker reports the mapped
     * failure.
     */
    private String onRunModel(String imagePath) {
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            int rotation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            Log.i("OCR", "rotation " + rotation);
            Bitmap inputImage = BitmapFactory.decodeFile(imagePath);
            inputImage = Utils.rotateBitmap(inputImage, rotation);
            predictor.setInputImage(inputImage);
            if (inputImage != null) {
                inputImage.recycle();
            }
            return predictor.runModel(ocrConfig);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "***-3***";
    }

    /**
     * Prepares the input exactly like onRunModel(String) but asks the predictor for the colour
     * filter. On IOException it returns the same code, which the filter branch forwards as the
     * failure text itself.
     */
    private String onRunFilterColor(String imagePath) {
        try {
            ExifInterface exifInterface = new ExifInterface(imagePath);
            int rotation =
                    exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Log.i("OCR", "rotation " + rotation);
            Bitmap inputImage = BitmapFactory.decodeFile(imagePath);
            inputImage = Utils.rotateBitmap(inputImage, rotation);
            predictor.setInputImage(inputImage);
            if (inputImage != null) {
                inputImage.recycle();
            }
            return predictor.runFilterColor(ocrConfig);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "***-3***";
    }

    /**
     * Catches any Exception, not only IOException, and returns the same code. The passed bitmap is
     * recycled after setInputImage.
     */
    private String onRunModel(final Bitmap bitmap) {
        try {
            predictor.setInputImage(bitmap);
            if (bitmap != null) {
                bitmap.recycle();
            }
            return predictor.runModel(ocrConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "***-3***";
    }

    /**
     * Base64.decode throws IllegalArgumentException on bad input, which is caught here and turned
     * into the same code. decodeByteArray returns null for bytes that are not an image, and that
     * null is passed to setInputImage.
     */
    private String onRunModelBase64(String base64) {
        try {
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            predictor.setInputImage(bitmap);
            if (bitmap != null) {
                bitmap.recycle();
            }
            return predictor.runModel(ocrConfig);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "***-3***";
    }

    /**
     * Runs on the receiver's thread, posted there by onDestroy. Nulling the predictor afterwards
     * makes later requests answer with the load failure.
     */
    private void onUnloadModel() {
        if (predictor != null) {
            predictor.releaseModel();
            predictor = null;
        }
    }

    private void quit() {
        if (worker != null) {
            // From API 18, quitSafely lets messages already due run before the looper stops; quit
            // drops pending messages.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                worker.quitSafely();
            } else {
                worker.quit();
            }
        }
    }

    /**
     * Order matters: the worker first runs the requests already queued, then hands the release of
     * the model to the receiver's thread, behind their answers, so nothing uses the model once it
     * is released. The worker then stops, and the singleton is cleared so the next getInstance
     * builds a fresh instance with a new thread.
     */
    public void onDestroy() {
        sender.post(new Runnable() {
            @Override
            public void run() {
                receiver.post(new Runnable() {
                    @Override
                    public void run() {
                        onUnloadModel();
                    }
                });
            }
        });
        quit();
        ocrPredictor = null;
    }

    /**
     * Wraps a bitmap in a Binder so it can go into a Bundle with putBinder. The object itself is
     * passed, not parceled, because the message never leaves the process.
     */
    private static class ImageBinder extends Binder {

        private Bitmap bitmap;

        public ImageBinder(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        Bitmap getBitmap() {
            return this.bitmap;
        }
    }

    /**
     * String counterpart of ImageBinder, carrying the base64 input of predictorBase64.
     */
    private static class StringBinder extends Binder {

        private String str;

        public StringBinder(String str) {
            this.str = str;
        }

        String getStr() {
            return this.str;
        }
    }
}
