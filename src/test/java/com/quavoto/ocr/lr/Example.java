package com.quavoto.ocr.lr;

import com.quavoto.ocr_module.TomatoOCR;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Start, under Robolectric as the Android host. ocr does the plug-in host's part: OCRApi.init,
 * setLicense when -Dlicense is given, ocrFile(-Dimage), printing the result.
 * tomato runs the TomatoOCR command with the words of -Dargs.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void ocr() {
        OCRApi api = OCRApi.init(RuntimeEnvironment.getApplication());
        String license = System.getProperty("license", "");
        if (!license.isEmpty()) {
            System.out.println(api.setLicense(license));
        }
        System.out.println(api.ocrFile(System.getProperty("image", "")));
        api.release();
    }

    @Test
    public void tomato() {
        TomatoOCR.main(System.getProperty("args", "").split(" "));
    }
}
