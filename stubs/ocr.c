/*
 * Stand-in for the native OCR engine libocr.so behind com.quavoto.ocr_module.OCRPredictorNative.
 * The maker's engine and its models can't be had, so this small replacement does the work with
 * served packages: recognition is handed to Tesseract (Debian's libtesseract), images are read
 * and written through leptonica. The licence server is a stand-in that always refuses and
 * contacts nothing. YOLO is a plain stand-in with no detector: it answers with an empty list.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <leptonica/allheaders.h>
#include <tesseract/capi.h>

typedef struct Lang {
    char *name;
    TessBaseAPI *api;
    struct Lang *next;
} Lang;

/* a YOLO key whose model and label files were found */
typedef struct Yolo {
    char *key;
    struct Yolo *next;
} Yolo;

/* the stand-in reads no model files, so it keeps only its Tesseract engines and YOLO keys */
typedef struct Engine {
    Lang *langs;
    Yolo *yolos;
} Engine;

typedef struct Item {
    char *words;
    float score;
    int l, t, r, b;
} Item;

typedef struct Buf {
    char *s;
    size_t len, cap;
} Buf;

/* 0: no licence call yet; -1: refused by the stand-in licence server */
static int licenseFlag = 0;
/* ARGB pixels of the last forward input, for findTapPoint */
static uint32_t *lastPixels = NULL;
static int lastW = 0, lastH = 0;

static void put(Buf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->len, s, n);
    b->len += n;
    b->s[b->len] = 0;
}

static void putf(Buf *b, const char *fmt, ...) {
    char tmp[128];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    put(b, tmp, (size_t) n);
}

static void putJsonString(Buf *b, const char *s) {
    put(b, "\"", 1);
    for (; *s; s++) {
        unsigned char c = (unsigned char) *s;
        if (c == '"' || c == '\\') {
            put(b, "\\", 1);
            put(b, s, 1);
        } else if (c < 0x20) {
            putf(b, "\\u%04x", c);
        } else {
            put(b, s, 1);
        }
    }
    put(b, "\"", 1);
}

static char *dupString(JNIEnv *env, jstring js) {
    if (js == NULL) return strdup("");
    const char *c = (*env)->GetStringUTFChars(env, js, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, js, c);
    return r;
}

/* a Java String from UTF-8 bytes (NewStringUTF takes only modified UTF-8) */
static jstring javaString(JNIEnv *env, const char *s) {
    jsize n = (jsize) strlen(s);
    jbyteArray bytes = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *) s);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    return (jstring) (*env)->NewObject(env, cls, ctor, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

/* the Bitmap's ARGB pixels through getWidth, getHeight and getPixels; NULL when unreadable */
static uint32_t *readBitmap(JNIEnv *env, jobject bitmap, int *w, int *h) {
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    *w = (*env)->CallIntMethod(env, bitmap, getWidth);
    *h = (*env)->CallIntMethod(env, bitmap, getHeight);
    if ((*env)->ExceptionCheck(env) || *w <= 0 || *h <= 0) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jintArray array = (*env)->NewIntArray(env, *w * *h);
    (*env)->CallVoidMethod(env, bitmap, getPixels, array, 0, *w, 0, 0, *w, *h);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    uint32_t *pixels = malloc(sizeof(uint32_t) * (size_t) *w * (size_t) *h);
    (*env)->GetIntArrayRegion(env, array, 0, *w * *h, (jint *) pixels);
    (*env)->DeleteLocalRef(env, array);
    return pixels;
}

static PIX *toPix(const uint32_t *px, int w, int h) {
    PIX *pix = pixCreate(w, h, 32);
    l_uint32 *data = pixGetData(pix);
    int wpl = pixGetWpl(pix);
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            uint32_t c = px[y * w + x];
            composeRGBPixel((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff, data + y * wpl + x);
        }
    }
    pixSetResolution(pix, 300, 300);
    return pix;
}

static int writePng(const char *path, const uint32_t *px, int w, int h) {
    PIX *pix = toPix(px, w, h);
    int rc = pixWrite(path, pix, IFF_PNG);
    pixDestroy(&pix);
    return rc;
}

static int hexColor(const char *s, size_t n, int *rgb) {
    if (n > 0 && *s == '#') {
        s++;
        n--;
    }
    if (n != 6) return -1;
    int v = 0;
    for (size_t i = 0; i < 6; i++) {
        char c = s[i];
        int d = c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
        if (d < 0) return -1;
        v = v * 16 + d;
    }
    *rgb = v;
    return 0;
}

/*
 * Keeps each pixel within a listed colour's tolerance, "RRGGBB[-RRGGBB]|...", and turns all
 * others into the background colour: black, white or RRGGBB. -1 for a colour it can't read.
 */
static int filterColors(uint32_t *px, int w, int h, const char *spec, const char *background) {
    int keep[64], tolerance[64], n = 0, bg;
    if (strcmp(background, "black") == 0) bg = 0;
    else if (strcmp(background, "white") == 0) bg = 0xffffff;
    else if (hexColor(background, strlen(background), &bg) != 0) return -1;
    for (const char *p = spec; n < 64;) {
        const char *end = strchr(p, '|');
        size_t len = end ? (size_t) (end - p) : strlen(p);
        const char *dash = memchr(p, '-', len);
        tolerance[n] = 0;
        if (hexColor(p, dash ? (size_t) (dash - p) : len, &keep[n]) != 0) return -1;
        if (dash && hexColor(dash + 1, len - (size_t) (dash - p) - 1, &tolerance[n]) != 0) return -1;
        n++;
        if (!end) break;
        p = end + 1;
    }
    for (long i = 0; i < (long) w * h; i++) {
        int kept = 0;
        for (int k = 0; k < n && !kept; k++) {
            kept = 1;
            for (int shift = 0; shift <= 16; shift += 8) {
                int d = (int) ((px[i] >> shift) & 0xff) - ((keep[k] >> shift) & 0xff);
                if (abs(d) > ((tolerance[k] >> shift) & 0xff)) kept = 0;
            }
        }
        if (!kept) px[i] = 0xff000000u | (uint32_t) bg;
    }
    return 0;
}

/* grey above |thresh| turns white, the rest black; a negative thresh inverts */
static void binarize(uint32_t *px, int w, int h, int thresh) {
    int t = abs(thresh);
    for (long i = 0; i < (long) w * h; i++) {
        int grey = ((int) ((px[i] >> 16) & 0xff) * 299 + (int) ((px[i] >> 8) & 0xff) * 587 + (int) (px[i] & 0xff) * 114) / 1000;
        int white = (grey > t) != (thresh < 0);
        px[i] = white ? 0xffffffffu : 0xff000000u;
    }
}

static const char *languageOf(const char *recType, int *digits) {
    *digits = 0;
    if (!strcmp(recType, "ch") || !strcmp(recType, "ch-3.0") || !strcmp(recType, "ppocrv5")) return "chi_sim+eng";
    if (!strcmp(recType, "cht")) return "chi_tra+eng";
    if (!strcmp(recType, "japan")) return "jpn";
    if (!strcmp(recType, "korean")) return "kor";
    if (!strcmp(recType, "number")) {
        *digits = 1;
        return "eng";
    }
    return NULL;
}

static TessBaseAPI *tesseractFor(Engine *e, const char *language, int digits) {
    char name[64];
    snprintf(name, sizeof name, "%s%s", language, digits ? "#digits" : "");
    for (Lang *l = e->langs; l; l = l->next) {
        if (!strcmp(l->name, name)) return l->api;
    }
    TessBaseAPI *api = TessBaseAPICreate();
    if (TessBaseAPIInit3(api, NULL, language) != 0) {
        TessBaseAPIDelete(api);
        return NULL;
    }
    TessBaseAPISetVariable(api, "debug_file", "/dev/null");
    if (digits) TessBaseAPISetVariable(api, "tessedit_char_whitelist", "0123456789 ");
    Lang *l = calloc(1, sizeof(Lang));
    l->name = strdup(name);
    l->api = api;
    l->next = e->langs;
    e->langs = l;
    return api;
}

/* trims white space at both ends in place; inner line breaks become spaces */
static char *trim(char *s) {
    for (char *p = s; *p; p++) {
        if (*p == '\n' || *p == '\r') *p = ' ';
    }
    while (*s == ' ' || *s == '\t') s++;
    size_t n = strlen(s);
    while (n > 0 && (s[n - 1] == ' ' || s[n - 1] == '\t')) s[--n] = 0;
    return s;
}

static void addItem(Item **items, int *count, const char *words, float score, int l, int t, int r, int b) {
    *items = realloc(*items, sizeof(Item) * (size_t) (*count + 1));
    Item *it = &(*items)[(*count)++];
    it->words = strdup(words);
    it->score = score;
    it->l = l;
    it->t = t;
    it->r = r;
    it->b = b;
}

static int recognize(TessBaseAPI *api, PIX *pix, int runDet, int runRec, float recScoreThreshold, Item **items) {
    int count = 0, l, t, r, b;
    TessBaseAPISetPageSegMode(api, runDet == 1 ? PSM_AUTO : PSM_SINGLE_BLOCK);
    TessBaseAPISetImage2(api, pix);
    if (runDet == 1 && runRec == 1) {
        if (TessBaseAPIRecognize(api, NULL) == 0) {
            TessResultIterator *it = TessBaseAPIGetIterator(api);
            if (it) {
                do {
                    char *text = TessResultIteratorGetUTF8Text(it, RIL_TEXTLINE);
                    if (!text) continue;
                    float score = TessResultIteratorConfidence(it, RIL_TEXTLINE) / 100.0f;
                    char *words = trim(text);
                    if (*words && score >= recScoreThreshold
                        && TessPageIteratorBoundingBox(TessResultIteratorGetPageIterator(it), RIL_TEXTLINE, &l, &t, &r, &b)) {
                        addItem(items, &count, words, score, l, t, r, b);
                    }
                    TessDeleteText(text);
                } while (TessResultIteratorNext(it, RIL_TEXTLINE));
                TessResultIteratorDelete(it);
            }
        }
    } else if (runDet == 1) {
        TessPageIterator *it = TessBaseAPIAnalyseLayout(api);
        if (it) {
            do {
                if (TessPageIteratorBoundingBox(it, RIL_TEXTLINE, &l, &t, &r, &b)) {
                    addItem(items, &count, "", 1.0f, l, t, r, b);
                }
            } while (TessPageIteratorNext(it, RIL_TEXTLINE));
            TessPageIteratorDelete(it);
        }
    } else if (runRec == 1) {
        char *text = TessBaseAPIGetUTF8Text(api);
        float score = TessBaseAPIMeanTextConf(api) / 100.0f;
        addItem(items, &count, text ? trim(text) : "", score, 0, 0, pixGetWidth(pix), pixGetHeight(pix));
        if (text) TessDeleteText(text);
    }
    TessBaseAPIClear(api);
    return count;
}

static void putItems(Buf *b, const Item *items, int count) {
    put(b, "[", 1);
    for (int i = 0; i < count; i++) {
        const Item *it = &items[i];
        int score = (int) (it->score * 10000 + 0.5f);
        if (i) put(b, ",", 1);
        put(b, "{\"words\":", 9);
        putJsonString(b, it->words);
        putf(b, ",\"score\":%d.%04d,\"location\":[[%d,%d],[%d,%d],[%d,%d],[%d,%d]]}",
             score / 10000, score % 10000, it->l, it->t, it->r, it->t, it->r, it->b, it->l, it->b);
    }
    put(b, "]", 1);
}

/* the words shaped by returnType, as Predictor.getOutputResult does */
static void putFinalResult(Buf *b, const Item *items, int count, const char *returnType) {
    for (int i = 0; i < count; i++) {
        const char *s = items[i].words;
        if (!*returnType || !strcmp(returnType, "text")) {
            put(b, s, strlen(s));
            continue;
        }
        while (*s) {
            size_t n = 1;
            while ((s[n] & 0xc0) == 0x80) n++;
            char one[8] = {0};
            memcpy(one, s, n < 7 ? n : 7);
            int keep = !strcmp(returnType, "num") ? (n == 1 && *s >= '0' && *s <= '9') : strstr(returnType, one) != NULL;
            if (keep) put(b, s, n);
            s += n;
        }
    }
}

JNIEXPORT jlong JNICALL
Java_com_quavoto_ocr_1module_OCRPredictorNative_init(JNIEnv *env, jobject thiz, jlong basePtr, jstring configPath,
                                                     jstring detModel, jstring clsModel, jstring recModel,
                                                     jstring rec2Model, jstring numberModel, jstring chtModel,
                                                     jstring japanModel, jstring koreanModel, jstring ppocrv5Model,
                                                     jint useOpencl, jint cpuThreadNum, jstring cpuPower) {
    setMsgSeverity(L_SEVERITY_NONE);
    Engine *e = calloc(1, sizeof(Engine));
    licenseFlag = 0;
    return (jlong) (intptr_t) e;
}

JNIEXPORT void JNICALL
Java_com_quavoto_ocr_1module_OCRPredictorNative_release(JNIEnv *env, jobject thiz, jlong basePtr) {
    Engine *e = (Engine *) (intptr_t) basePtr;
    if (!e) return;
    while (e->langs) {
        Lang *l = e->langs;
        e->langs = l->next;
        TessBaseAPIEnd(l->api);
        TessBaseAPIDelete(l->api);
        free(l->name);
        free(l);
    }
    while (e->yolos) {
        Yolo *y = e->yolos;
        e->yolos = y->next;
        free(y->key);
        free(y);
    }
    free(e);
}

JNIEXPORT jstring JNICALL
Java_com_quavoto_ocr_1module_OCRPredictorNative_forward(JNIEnv *env, jobject thiz, jlong basePtr, jobject bitmap,
                                                        jint runPlugin, jstring runMode, jint detTransform,
                                                        jint detTransformSize, jstring jFilterColor,
                                                        jstring jBackgroundColor, jstring jFilterColorPath, jint runDet,
                                                        jstring detLimitType, jint detLimitSideLen,
                                                        jfloat detScoreThreshold, jfloat detBoxScoreThreshold,
                                                        jfloat detUnclipRatio, jstring detBoxType, jint runCls,
                                                        jfloat clsScoreThreshold, jint runRec, jint recImgHeight,
                                                        jfloat recScoreThreshold, jstring jRecType, jint runBinary,
                                                        jint binaryThresh, jstring jBinaryPath, jstring jReturnType) {
    Engine *e = (Engine *) (intptr_t) basePtr;
    if (!e) return javaString(env, "***2***");
    if (!bitmap) return javaString(env, "***3***");
    if (licenseFlag == -1) return javaString(env, "***0***");
    char *recType = dupString(env, jRecType);
    int digits;
    const char *language = languageOf(recType, &digits);
    free(recType);
    if (!language) return javaString(env, "***4***");
    TessBaseAPI *api = tesseractFor(e, language, digits);
    if (!api) return javaString(env, "***7***");
    int w, h;
    uint32_t *px = readBitmap(env, bitmap, &w, &h);
    if (!px) return javaString(env, "***3***");
    free(lastPixels);
    lastPixels = malloc(sizeof(uint32_t) * (size_t) w * (size_t) h);
    memcpy(lastPixels, px, sizeof(uint32_t) * (size_t) w * (size_t) h);
    lastW = w;
    lastH = h;

    char *filterColor = dupString(env, jFilterColor), *backgroundColor = dupString(env, jBackgroundColor);
    char *filterColorPath = dupString(env, jFilterColorPath), *binaryPath = dupString(env, jBinaryPath);
    char *returnType = dupString(env, jReturnType);
    const char *error = NULL;
    if (*filterColor && (filterColors(px, w, h, filterColor, backgroundColor) != 0
                         || (*filterColorPath && writePng(filterColorPath, px, w, h) != 0))) {
        error = "***-3***";
    } else if (runBinary == 1) {
        binarize(px, w, h, binaryThresh);
        if (*binaryPath && writePng(binaryPath, px, w, h) != 0) error = "***-3***";
    }
    Buf out = {0};
    if (!error) {
        Item *items = NULL;
        PIX *pix = toPix(px, w, h);
        int count = recognize(api, pix, runDet, runRec, recScoreThreshold, &items);
        pixDestroy(&pix);
        Buf array = {0};
        putItems(&array, items, count);
        if (runPlugin == 1) {
            Buf final = {0};
            put(&final, "", 0);
            if (!strcmp(returnType, "json")) put(&final, array.s, array.len);
            else putFinalResult(&final, items, count, returnType);
            put(&out, "{\"final_result\":", 16);
            putJsonString(&out, final.s);
            put(&out, ",\"result\":", 10);
            put(&out, array.s, array.len);
            put(&out, "}", 1);
            free(final.s);
        } else {
            put(&out, array.s, array.len);
        }
        free(array.s);
        for (int i = 0; i < count; i++) free(items[i].words);
        free(items);
    }
    free(px);
    free(filterColor);
    free(backgroundColor);
    free(filterColorPath);
    free(binaryPath);
    free(returnType);
    jstring result = javaString(env, error ? error : out.s);
    free(out.s);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_quavoto_ocr_1module_OCRPredictorNative_forwardFilterColor(JNIEnv *env, jobject thiz, jlong basePtr,
                                                                   jobject bitmap, jstring jFilterColor,
                                                                   jstring jBackgroundColor, jstring jFilterColorPath) {
    if (!bitmap) return javaString(env, "***3***");
    char *filterColor = dupString(env, jFilterColor), *backgroundColor = dupString(env, jBackgroundColor);
    char *filterColorPath = dupString(env, jFilterColorPath);
    const char *result = "***-3***";
    int w, h;
    uint32_t *px = NULL;
    if (*filterColor && *filterColorPath) {
        px = readBitmap(env, bitmap, &w, &h);
        if (!px) result = "***3***";
        else if (filterColors(px, w, h, filterColor, backgroundColor) == 0 && writePng(filterColorPath, px, w, h) == 0)
            result = "success";
    }
    free(px);
    free(filterColor);
    free(backgroundColor);
    free(filterColorPath);
    return javaString(env, result);
}

/* the centre "[x,y]" where the target image matches the last forward input best, or "" */
JNIEXPORT jstring JNICALL
Java_com_quavoto_ocr_1module_OCRPredictorNative_findTapPoint(JNIEnv *env, jobject thiz, jstring targetImgBase64) {
    if (!lastPixels || !targetImgBase64) return javaString(env, "");
    char *base64 = dupString(env, targetImgBase64);
    l_int32 size = 0;
    l_uint8 *bytes = decodeBase64(base64, (l_int32) strlen(base64), &size);
    free(base64);
    PIX *read = bytes && size ? pixReadMem(bytes, (size_t) size) : NULL;
    free(bytes);
    PIX *target = read ? pixConvertTo32(read) : NULL;
    pixDestroy(&read);
    if (!target) return javaString(env, "");
    int tw = pixGetWidth(target), th = pixGetHeight(target);
    char answer[32] = "";
    if (tw <= lastW && th <= lastH) {
        int *t = malloc(sizeof(int) * (size_t) tw * (size_t) th * 3);
        for (int y = 0; y < th; y++) {
            for (int x = 0; x < tw; x++) {
                l_int32 r, g, b;
                pixGetRGBPixel(target, x, y, &r, &g, &b);
                int *p = t + (y * tw + x) * 3;
                p[0] = r;
                p[1] = g;
                p[2] = b;
            }
        }
        long best = -1, limit = 16L * tw * th * 3;
        int bx = 0, by = 0;
        for (int y = 0; y + th <= lastH; y++) {
            for (int x = 0; x + tw <= lastW; x++) {
                long sum = 0, bound = best < 0 ? limit + 1 : best;
                for (int j = 0; j < th && sum < bound; j++) {
                    const uint32_t *row = lastPixels + (y + j) * lastW + x;
                    const int *p = t + j * tw * 3;
                    for (int i = 0; i < tw; i++, p += 3) {
                        sum += abs((int) ((row[i] >> 16) & 0xff) - p[0]) + abs((int) ((row[i] >> 8) & 0xff) - p[1])
                               + abs((int) (row[i] & 0xff) - p[2]);
                    }
                }
                if (sum < bound) {
                    best = sum;
                    bx = x;
                    by = y;
                }
            }
        }
        if (best >= 0 && best <= limit) snprintf(answer, sizeof answer, "[%d,%d]", bx + tw / 2, by + th / 2);
        free(t);
    }
    pixDestroy(&target);
    return javaString(env, answer);
}

/* the link that holds the key's entry, or the list's end when there is none */
static Yolo **yoloSlot(JNIEnv *env, Engine *e, jstring yoloKey) {
    char *key = dupString(env, yoloKey);
    Yolo **y = &e->yolos;
    while (*y && strcmp((*y)->key, key)) y = &(*y)->next;
    free(key);
    return y;
}

JNIEXPORT jlong JNICALL
Java_com_quavoto_ocr_1module_OCRPredictorNative_initYolo(JNIEnv *env, jobject thiz, jlong basePtr, jstring configPath,
                                                         jstring yoloKey, jstring yoloModelPath, jstring yoloLabelPath,
                                                         jint useOpencl, jint cpuThreadNum, jstring cpuPower) {
    Engine *e = (Engine *) (intptr_t) basePtr;
    if (!e || !yoloKey) return basePtr;
    char *modelPath = dupString(env, yoloModelPath), *labelPath = dupString(env, yoloLabelPath);
    FILE *model = fopen(modelPath, "rb"), *label = fopen(labelPath, "rb");
    if (model && label) {
        Yolo **y = yoloSlot(env, e, yoloKey);
        if (!*y) {
            *y = calloc(1, sizeof(Yolo));
            (*y)->key = dupString(env, yoloKey);
        }
    }
    if (model) fclose(model);
    if (label) fclose(label);
    free(modelPath);
    free(labelPath);
    return basePtr;
}

JNIEXPORT void JNICALL
Java_com_quavoto_ocr_1module_OCRPredictorNative_releaseYolo(JNIEnv *env, jobject thiz, jlong basePtr, jstring yoloKey) {
    Engine *e = (Engine *) (intptr_t) basePtr;
    if (!e || !yoloKey) return;
    Yolo **y = yoloSlot(env, e, yoloKey);
    Yolo *gone = *y;
    if (!gone) return;
    *y = gone->next;
    free(gone->key);
    free(gone);
}

/* a plain stand-in: no YOLO network, so a known key answers with an empty list */
JNIEXPORT jstring JNICALL
Java_com_quavoto_ocr_1module_OCRPredictorNative_forwardYolo(JNIEnv *env, jobject thiz, jlong basePtr, jstring yoloKey,
                                                            jobject bitmap, jint targetSize, jfloat scoreThreshold,
                                                            jfloat nmsThreshold) {
    Engine *e = (Engine *) (intptr_t) basePtr;
    if (!e || !yoloKey || !*yoloSlot(env, e, yoloKey)) return javaString(env, "***2***");
    if (!bitmap) return javaString(env, "***3***");
    if (licenseFlag == -1) return javaString(env, "***0***");
    return javaString(env, "[]");
}

/* the licence-server stand-in: contacts nothing and always refuses */
JNIEXPORT jstring JNICALL
Java_com_quavoto_ocr_1module_OCRPredictorNative_setLicense(JNIEnv *env, jobject thiz, jstring tagType,
                                                           jstring liceParam, jstring appKey, jstring runMode,
                                                           jstring remark) {
    licenseFlag = -1;
    return javaString(env, "{\"code\":-1,\"message\":\"授权失败：授权服务替身，始终拒绝。\"}");
}

JNIEXPORT jint JNICALL
Java_com_quavoto_ocr_1module_OCRPredictorNative_getLicenseFlag(JNIEnv *env, jobject thiz) {
    return licenseFlag;
}

JNIEXPORT void JNICALL
Java_com_quavoto_ocr_1module_OCRPredictorNative_setHttpIntervalTime(JNIEnv *env, jobject thiz, jint second) {
    /* the stand-in licence server is never contacted, so there is no interval to keep */
}
