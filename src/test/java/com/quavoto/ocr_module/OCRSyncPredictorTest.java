/*
 * Checks the synchronous OCRSyncPredictor: init loads the engine, yet every run still meets the
 * licence check. The first bitmap run is refused as expired. After setLicense is refused with code
 * -1, a base64 run gets the refusal message.
 */
package com.quavoto.ocr_module;

import android.graphics.Bitmap;

import com.alibaba.fastjson.JSON;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OCRSyncPredictorTest {

    @Test
    public void initLoadsTheEngineAndEveryRunMeetsTheLicenceCheck() {
        OCRSyncPredictor sync = OCRSyncPredictor.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(sync.init());
        Bitmap bitmap = Drawing.text("HELLO WORLD");
        // it never creates spUtils, so no unlicensed run is let through
        assertTrue(JSON.parseObject(sync.ocrBitmap(bitmap)).getString("message").contains("权限到期"));
        assertEquals(-1, JSON.parseObject(sync.setLicense("token")).getIntValue("code"));
        assertEquals("授权失败，请检查授权返回值。", JSON.parseObject(sync.ocrBase64(Drawing.base64(bitmap))).getString("message"));
    }
}
