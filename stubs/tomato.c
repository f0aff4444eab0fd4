/*
 * Stand-in for /data/local/tmp/TomatoOCR.so, the native part of the TomatoOCR command. The
 * maker's library can't be had: create() makes a Tesseract engine (Debian's libtesseract) with
 * the default recognition language, chi_sim+eng as for "ch-3.0" in the engine stand-in ocr.c.
 */
#include <jni.h>
#include <stddef.h>

#include <tesseract/capi.h>

static TessBaseAPI *api = NULL;

/* 1 when Tesseract is ready, 0 when it is not */
JNIEXPORT jint JNICALL
Java_com_quavoto_ocr_1module_TomatoOCR_create(JNIEnv *env, jobject thiz) {
    if (!api) {
        api = TessBaseAPICreate();
        if (TessBaseAPIInit3(api, NULL, "chi_sim+eng") != 0) {
            TessBaseAPIDelete(api);
            api = NULL;
            return 0;
        }
    }
    return 1;
}
