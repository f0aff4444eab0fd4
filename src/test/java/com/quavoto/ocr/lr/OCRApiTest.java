/*
 * Drives the OCRApi front end with images drawn at test time and checks its string results: plain
 * text, JSON arrays of lines with words and four-point boxes, tap points, and JSON refusals that
 * carry a message. setUp gives every test the same settings, and tearDown releases the instance so
 * the next init builds a new one. The run counter shapes many tests: one unlicensed run succeeds
 * and the next is refused as expired. Other tests cover return-type filters, colour filtering,
 * recognition types, settings made on another thread, and the YOLO calls with their error mapping.
 */
package com.quavoto.ocr.lr;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.quavoto.ocr_module.Drawing;
import com.quavoto.ocr_module.OtherThread;
import com.quavoto.ocr_module.TapPoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * OCRApi as its host uses it. Each test is a fresh install, so the licence counter lets one run
 * through; OCRApi is a singleton and the settings map is static, so each test starts from a new
 * instance and sets what it relies on.
 */
@RunWith(RobolectricTestRunner.class)
public class OCRApiTest {
    /**
     * The message expected in every run after a refused licence.
     */
    private static final String REFUSED = "授权失败，请检查授权返回值。";

    private Context context;
    private OCRApi api;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        api = OCRApi.init(context);
        // Every setting a test relies on is reset here because the settings outlive the instance,
        // so a change made in one test lasts only until the next setUp.
        api.setRecType("ch-3.0");
        api.setReturnType("text");
        api.setBinaryThresh(0);
        api.setFilterColor("");
        api.setFilterColorPath("");
    }

    @After
    public void tearDown() {
        api.release();
    }

    /**
     * Refusals come back as a JSON object with a message field, while successful text-mode runs
     * return plain text, so this helper is only applied to answers expected to be refusals.
     */
    private static String message(String result) {
        return JSON.parseObject(result).getString("message");
    }

    private File file(String name) {
        return new File(context.getCacheDir(), name);
    }

    @Test
    public void initReturnsOneInstanceUntilRelease() {
        // A second init, even with a different second argument, hands back the existing instance;
        // only release lets the next init build a new one.
        assertSame(api, OCRApi.init(context, "japan"));
        api.release();
        OCRApi fresh = OCRApi.init(context);
        assertNotSame(api, fresh);
        // Points the field at the live instance so that tearDown releases the fresh one.
        api = fresh;
        assertTrue(api.ocrBitmap(Drawing.text("HELLO WORLD")).contains("HELLO WORLD"));
    }

    @Test
    public void refusedLicenceRefusesEveryLaterRun() {
        // A refused licence answers code -1 and then makes every later run fail with REFUSED, not
        // just the next one.
        assertEquals(-1, JSON.parseObject(api.setLicense("token", "remark")).getIntValue("code"));
        Bitmap bitmap = Drawing.text("HELLO WORLD");
        assertEquals(REFUSED, message(api.ocrBitmap(bitmap)));
        assertEquals(REFUSED, message(api.ocrBitmap(bitmap)));
    }

    @Test
    public void ocrFileReadsOneUnlicensedRunThenExpires() throws IOException {
        // A missing file gives an empty string rather than a JSON refusal, and it does not use up
        // the unlicensed run, because the next call still reads the text.
        assertEquals("", api.ocrFile(file("missing.jpg").getPath()));
        String path = Drawing.save(Drawing.text("HELLO WORLD"), file("a.png")).getPath();
        assertTrue(api.ocrFile(path).contains("HELLO WORLD"));
        assertTrue(message(api.ocrFile(path)).contains("权限到期"));
    }

    @Test
    public void ocrFileTurnsJpegByExifOrientationThenByAngle() throws IOException {
        // The text is drawn upside down and the EXIF tag asks for a 90-degree turn. The words read
        // upright only if the tag's 90 and the angle argument's 90 add up to 180.
        File jpeg = Drawing.save(Drawing.rotate(Drawing.text("HELLO WORLD"), 180), file("b.jpg"));
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertTrue(api.ocrFile(jpeg.getPath(), -1, 90).contains("HELLO WORLD"));
    }

    @Test
    public void ocrBitmapKeepsTheCallersBitmap() {
        Bitmap bitmap = Drawing.text("HELLO WORLD");
        assertTrue(api.ocrBitmap(bitmap).contains("HELLO WORLD"));
        // Running OCR must leave the caller's bitmap unrecycled and usable.
        assertFalse(bitmap.isRecycled());
    }

    @Test
    public void ocrBase64ReadsTheDecodedImage() {
        assertTrue(api.ocrBase64(Drawing.base64(Drawing.text("HELLO WORLD"))).contains("HELLO WORLD"));
    }

    @Test
    public void detectionOnlyGivesBoxesWithoutWordsAndNoTapPoint() {
        api.setReturnType("json");
        // Mode 0 runs detection only: each of the two drawn lines yields a four-point box with
        // empty words, and with no words findTapPoint has nothing to match.
        JSONArray lines = JSON.parseArray(api.ocrBitmap(Drawing.text("HELLO WORLD", "OPEN SETTINGS"), 0));
        assertEquals(2, lines.size());
        assertEquals("", lines.getJSONObject(0).getString("words"));
        assertEquals(4, lines.getJSONObject(0).getJSONArray("location").size());
        assertEquals("", api.findTapPoint("HELLO"));
    }

    @Test
    public void recognitionOnlyReadsTheWholeImageAsOneBlock() {
        api.setReturnType("json");
        Bitmap bitmap = Drawing.text("HELLO WORLD");
        // Mode 2 reads the whole bitmap as one line. Its box is the image's own corners: 600×120,
        // because Drawing.text makes 80 pixels per line plus 40.
        JSONArray lines = JSON.parseArray(api.ocrBitmap(bitmap, 2));
        assertEquals(1, lines.size());
        assertTrue(lines.getJSONObject(0).getString("words").contains("HELLO WORLD"));
        assertEquals("[[0,0],[600,0],[600,120],[0,120]]", lines.getJSONObject(0).getString("location"));
    }

    @Test
    public void tapPointsLieInsideTheMatchedWordsBox() {
        api.setReturnType("json");
        // Mode 3 gives both lines with words; entry 1 is OPEN SETTINGS, the box the tap point is
        // checked against.
        JSONArray lines = JSON.parseArray(api.ocrBitmap(Drawing.text("HELLO WORLD", "OPEN SETTINGS"), 3));
        assertEquals(2, lines.size());
        JSONArray box = lines.getJSONObject(1).getJSONArray("location");
        int left = box.getJSONArray(0).getIntValue(0), top = box.getJSONArray(0).getIntValue(1);
        int right = box.getJSONArray(2).getIntValue(0), bottom = box.getJSONArray(2).getIntValue(1);
        JSONArray tap = JSON.parseArray(api.findTapPoint("SETTINGS"));
        int x = tap.getIntValue(0), y = tap.getIntValue(1);
        // TapPoint gives each character an equal share of the width. For SETTINGS in OPEN SETTINGS
        // (index 5, length 8 of 13), x = left + width × 18/26, about 69% across, which is right of
        // the middle; y is the box's vertical centre.
        assertTrue(x > (left + right) / 2 && x < right && y > top && y < bottom);
        assertEquals(TapPoint.of(lines.getJSONObject(1), "SETTINGS"), tap.toJSONString());
        // The first line holds O twice and the second once, yet two points are expected: one for
        // each line that holds it.
        assertEquals(2, JSON.parseArray(api.findTapPoints("O")).size());
        // No match gives an empty string, not an empty JSON array, for both calls.
        assertEquals("", api.findTapPoint("MISSING"));
        assertEquals("", api.findTapPoints("MISSING"));
    }

    @Test
    public void aCallThatThrowsLeavesTheLockFree() throws InterruptedException {
        // Undecodable base64 throws IllegalArgumentException and a null path throws
        // NullPointerException, straight out to the caller.
        assertThrows(IllegalArgumentException.class, () -> api.ocrBase64("not base64!"));
        assertThrows(IllegalArgumentException.class, () -> api.yoloBase64("pets", "not base64!", 640, 0.5f, 0.45f));
        assertThrows(NullPointerException.class, () -> api.ocrFile(null));
        assertThrows(NullPointerException.class, () -> api.yoloFile("pets", null, 640, 0.5f, 0.45f));
        Bitmap bitmap = Drawing.text("HELLO");
        // The other thread can finish only if every throwing call above released the lock;
        // OtherThread waits at most a minute and reports whether the call ended.
        assertTrue(OtherThread.finishes(() -> api.yoloBitmap("nobody", bitmap, 640, 0.5f, 0.45f)));
    }

    @Test
    public void aSettingMadeOnAnotherThreadDoesNotApply() throws InterruptedException {
        // The num setting is made on another thread, yet this thread's result still holds the
        // letters, so that setting does not reach the calling thread.
        Thread other = new Thread(() -> api.setReturnType("num"));
        other.start();
        other.join();
        assertTrue(api.ocrBitmap(Drawing.text("ROOM 42")).contains("ROOM 42"));
    }

    @Test
    public void returnTypeNumKeepsOnlyDigits() {
        // num keeps only the digits, so ROOM 42 becomes 42 with the letters and the space dropped.
        api.setReturnType("num");
        assertEquals("42", api.ocrBitmap(Drawing.text("ROOM 42")));
    }

    @Test
    public void returnTypeOfCharactersKeepsOnlyThose() {
        // Any other return type acts as a set of characters to keep. Each character of ROOM 42
        // survives only if it appears in RM4, leaving R, M and 4 in their order.
        api.setReturnType("RM4");
        assertEquals("RM4", api.ocrBitmap(Drawing.text("ROOM 42")));
    }

    @Test
    public void binaryThresholdReachesTheEngineAndOutOfRangeIsIgnored() {
        api.setBinaryThresh(100);
        // 300 is out of range and is ignored, so the threshold stays 100.
        api.setBinaryThresh(300);
        // grey 160 lies above 100: binarisation turns the text white
        assertEquals("", api.ocrBitmap(Drawing.text(0xFFA0A0A0, "HELLO WORLD")));
    }

    @Test
    public void filterColorKeepsOneColourAndWritesTheFilteredImage() {
        File filtered = file("filtered.png");
        api.setFilterColor("FF0000-606060", "white");
        // The filtered image is written to this path so its pixels can be checked after the run.
        api.setFilterColorPath(filtered.getPath());
        Bitmap red = Drawing.text(Color.RED, "HELLO WORLD");
        // This image is 600×200 with its only text on the second baseline, at y 160. The red image
        // drawn over its top is 600×120 and opaque white around its text, so the blue line stays
        // visible below it.
        Bitmap bitmap = Drawing.text(Color.BLUE, "", "OPEN SETTINGS");
        new Canvas(bitmap).drawBitmap(red, 0, 0, null);
        String text = api.ocrBitmap(bitmap);
        assertTrue(text.contains("HELLO WORLD"));
        assertFalse(text.contains("SETTINGS"));
        Bitmap written = BitmapFactory.decodeFile(filtered.getPath());
        // Counts exact red pixels and strongly blue ones; the written image must keep some red and
        // no blue.
        int reds = 0, blues = 0;
        for (int y = 0; y < written.getHeight(); y++) {
            for (int x = 0; x < written.getWidth(); x++) {
                int pixel = written.getPixel(x, y);
                reds += pixel == Color.RED ? 1 : 0;
                blues += Color.blue(pixel) > 200 && Color.red(pixel) < 100 ? 1 : 0;
            }
        }
        assertTrue(reds > 0);
        assertEquals(0, blues);
    }

    @Test
    public void numberRecTypeReadsALineOfDigits() {
        // The number recognition type reads a line of digits with the space kept.
        api.setRecType("number");
        assertTrue(api.ocrBitmap(Drawing.text("2026 0815")).contains("2026 0815"));
    }

    @Test
    public void unknownRecTypeIsNamedInTheRefusal() {
        // A recognition type the licence does not include is refused with a message that names it.
        api.setRecType("latin");
        assertEquals("授权失败，不包含【latin】语言，请联系官方客服人员。", message(api.ocrBitmap(Drawing.text("HELLO"))));
    }

    @Test
    public void customExpiryTextAppearsInTheRefusal() {
        // setMode and setHttpIntervalTime are made alongside the custom text. The first run still
        // reads the words, and the second is refused with exactly that text.
        api.setMode("other");
        api.setHttpIntervalTime(30);
        api.setExpiredErrorText("试用结束");
        Bitmap bitmap = Drawing.text("HELLO WORLD");
        assertTrue(api.ocrBitmap(bitmap).contains("HELLO WORLD"));
        assertEquals("试用结束", message(api.ocrBitmap(bitmap)));
    }

    /**
     * Writes a UTF-8 text file in the cache directory, for use as a YOLO model or label path.
     */
    private File write(String name, String content) throws IOException {
        File f = file(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        return f;
    }

    @Test
    public void yoloAnswersFromTheStandInWithTheRunCounterOnFileAndBase64() throws IOException {
        // Registers the key pets with a model file and a label file of two lines.
        api.initYolo("pets", write("pets.bin", "model").getPath(), write("pets.txt", "cat\ndog\n").getPath());
        Bitmap bitmap = Drawing.text("HELLO");
        String png = Drawing.save(bitmap, file("pets.png")).getPath();
        // The file run answers an empty JSON array and the base64 run after it gets the expiry
        // message, yet the bitmap run is still expected to answer an empty array.
        assertEquals("[]", api.yoloFile("pets", png, 640, 0.5f, 0.45f));
        assertTrue(message(api.yoloBase64("pets", Drawing.base64(bitmap), 640, 0.5f, 0.45f)).contains("权限到期"));
        assertEquals("[]", api.yoloBitmap("pets", bitmap, 640, 0.5f, 0.45f));
        api.releaseYolo("pets");
        // After releaseYolo the same bitmap call on pets is expected to give this fixed reply
        // instead of an array.
        assertEquals("***2***", api.yoloBitmap("pets", bitmap, 640, 0.5f, 0.45f));
    }

    @Test
    public void yoloErrorCodeOfAnUnknownKeyIsMapped() {
        String base64 = Drawing.base64(Drawing.text("HELLO"));
        // An unregistered key on the base64 call yields an error code that is mapped to this
        // initialisation message.
        assertEquals("初始化异常，请联系管理员。", message(api.yoloBase64("nobody", base64, 640, 0.5f, 0.45f)));
    }
}
