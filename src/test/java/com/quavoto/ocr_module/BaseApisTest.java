/*
 * Shows how a caller extends the two base front ends, one holding instance state and one holding
 * static state, by loading a Predictor and a run counter into their protected fields. Each test
 * runs OCR through its subclass, checks findTapPoint against TapPoint's expected position, and
 * releases what it loaded. The static base also shows the single unlicensed run and its custom
 * expiry text. The last test checks that throwing calls free each base's lock.
 */
package com.quavoto.ocr_module;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** A caller's subclasses of the two bases, set up as OCRApi sets up BaseOCRApi. */
@RunWith(RobolectricTestRunner.class)
public class BaseApisTest {

    /**
     * Loads the ch-3.0 recogniser from the models/ocr folder, using the same init arguments as the
     * other tests in this package.
     */
    private static Predictor loadedPredictor(Context context) {
        Predictor predictor = new Predictor("ch-3.0");
        predictor.init(context, "models/ocr", 0, 1, "LITE_POWER_HIGH");
        return predictor;
    }

    /**
     * Stores 0 under the license key only when the key is missing, so a count already stored is
     * not reset.
     */
    private static SPUtils counter(Context context) {
        SPUtils sp = SPUtils.getInstance(context, "OCR");
        if (!sp.contains("license")) {
            sp.put("license", 0);
        }
        return sp;
    }

    /**
     * Fills the two instance fields the base reads; nothing else is prepared before the first
     * call.
     */
    private static class CallerApi extends BaseOCRApi2 {
        CallerApi(Context context) {
            mPredictor = loadedPredictor(context);
            spUtils = counter(context);
        }
    }

    /**
     * The static base keeps its predictor and counter in static fields, so load must run before
     * any static call, and it affects every user of the class.
     */
    private static class CallerStaticApi extends BaseOCRApiStatic {
        static void load(Context context) {
            mPredictor = loadedPredictor(context);
            spUtils = counter(context);
        }
    }

    /**
     * Entry 1 of the parsed array is OPEN SETTINGS, the line that contains SETTINGS.
     */
    private static String settingsTapPoint(String lines) {
        return TapPoint.of(JSON.parseArray(lines).getJSONObject(1), "SETTINGS");
    }

    @Test
    public void baseOCRApi2RunsOcrAndFindsTheTapPoint() {
        CallerApi api = new CallerApi(RuntimeEnvironment.getApplication());
        api.setReturnType("json");
        String lines = api.ocrBitmap(Drawing.text("HELLO WORLD", "OPEN SETTINGS"));
        assertTrue(lines.contains("OPEN SETTINGS"));
        // findTapPoint works from the lines just recognised and must land where TapPoint's
        // share-of-width rule puts it.
        assertEquals(settingsTapPoint(lines), api.findTapPoint("SETTINGS"));
        api.release();
    }

    @Test
    public void baseOCRApiStaticRunsOcrThenRefusesWithItsExpiryText() {
        CallerStaticApi.load(RuntimeEnvironment.getApplication());
        CallerStaticApi.setReturnType("json");
        CallerStaticApi.setExpiredErrorText("试用结束");
        String lines = CallerStaticApi.ocrBitmap(Drawing.text("HELLO WORLD", "OPEN SETTINGS"));
        assertTrue(lines.contains("OPEN SETTINGS"));
        assertEquals(settingsTapPoint(lines), CallerStaticApi.findTapPoint("SETTINGS"));
        // The counter allowed one run, so this second run is refused with the expiry text set
        // above.
        assertEquals("试用结束", JSON.parseObject(CallerStaticApi.ocrBitmap(Drawing.text("HELLO"))).getString("message"));
        CallerStaticApi.release();
    }

    @Test
    public void aCallThatThrowsLeavesEachBasesLockFree() throws InterruptedException {
        CallerApi api = new CallerApi(RuntimeEnvironment.getApplication());
        CallerStaticApi.load(RuntimeEnvironment.getApplication());
        assertThrows(IllegalArgumentException.class, () -> api.ocrBase64("not base64!"));
        assertThrows(IllegalArgumentException.class, () -> api.yoloBase64("pets", "not base64!", 640, 0.5f, 0.45f));
        assertThrows(NullPointerException.class, () -> api.ocrFile(null));
        assertThrows(NullPointerException.class, () -> api.yoloFile("pets", null, 640, 0.5f, 0.45f));
        assertThrows(IllegalArgumentException.class, () -> CallerStaticApi.ocrBase64("not base64!"));
        assertThrows(IllegalArgumentException.class, () -> CallerStaticApi.yoloBase64("pets", "not base64!", 640, 0.5f, 0.45f));
        assertThrows(NullPointerException.class, () -> CallerStaticApi.ocrFile(null));
        assertThrows(NullPointerException.class, () -> CallerStaticApi.yoloFile("pets", null, 640, 0.5f, 0.45f));
        Bitmap bitmap = Drawing.text("HELLO");
        // Each base must free its own lock when a call throws; these calls on the unknown key
        // nobody can only finish if it did.
        assertTrue(OtherThread.finishes(() -> api.yoloBitmap("nobody", bitmap, 640, 0.5f, 0.45f)));
        assertTrue(OtherThread.finishes(() -> CallerStaticApi.yoloBitmap("nobody", bitmap, 640, 0.5f, 0.45f)));
        api.release();
        CallerStaticApi.release();
    }
}
