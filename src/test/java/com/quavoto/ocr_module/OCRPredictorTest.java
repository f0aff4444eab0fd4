/*
 * Tests OCRPredictor, whose answers reach an OnImagePredictorListener only when Robolectric's main
 * looper is idled, so await keeps idling it until success or failure has filled an Outcome.
 * tearDown ends the worker and drains the looper so no callback lands in a later test. Most tests
 * send a file, bitmap or base64 request and check words, boxes, the preview, the binary or
 * filtered image, or the error text. The last test drives the Predictor engine directly to check
 * findTapPoint's patch matching.
 */
package com.quavoto.ocr_module;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The async OCRPredictor: the worker runs the engine, the listener is called on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class OCRPredictorTest {
    private Context context;
    private OCRPredictor predictor;

    /**
     * Records whichever callback arrives. words stays null until success and error stays null
     * until failure, which is what await polls.
     */
    private static class Outcome extends OnImagePredictorListener {
        String words;
        List<OCRResultModel> results;
        Bitmap preview;
        Bitmap binaryImage;
        String error;

        @Override
        public void success(String words, List<OCRResultModel> results, Bitmap preview, Bitmap binaryImage) {
            this.words = words;
            this.results = results;
            this.preview = preview;
            this.binaryImage = binaryImage;
        }

        @Override
        public void failure(int errorCode, String errorMsg) {
            // Joins the code and the message with a colon, for example 1:message.
            error = errorCode + ":" + errorMsg;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // getInstance gives the shared predictor; onDestroy in tearDown ends it so the next
        // getInstance builds a new one.
        predictor = OCRPredictor.getInstance(context);
    }

    @After
    public void tearDown() throws InterruptedException {
        predictor.onDestroy();
        // join waits for the worker to stop after onDestroy, and the final idle delivers any
        // callbacks it posted.
        predictor.worker.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the request, then idles the main looper until the worker's answer has reached the listener. */
    private static Outcome await(Consumer<Outcome> request) throws InterruptedException {
        Outcome outcome = new Outcome();
        request.accept(outcome);
        // Gives up after 60 seconds, returning the outcome with its fields still null so the
        // test's assertions fail on it.
        long end = System.currentTimeMillis() + 60_000;
        while (outcome.words == null && outcome.error == null && System.currentTimeMillis() < end) {
            // Idling runs the callbacks already posted to the main looper; the 10 ms sleep gives
            // the worker time between polls.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return outcome;
    }

    private String save(Bitmap bitmap, String name) throws IOException {
        return Drawing.save(bitmap, new File(context.getCacheDir(), name)).getPath();
    }

    @Test
    public void predictorGivesWordsBoxesPreviewAndBinaryImage() throws Exception {
        OCRConfig config = new OCRConfig();
        // Turns binarisation on with threshold 128 and an output path, so the success callback
        // also carries a binary image.
        config.setRunBinary(1);
        config.setBinaryThresh(128);
        config.setBinaryPath(new File(context.getCacheDir(), "binary.png").getPath());
        predictor.setOCRConfig(config);
        String path = save(Drawing.text("HELLO WORLD"), "a.png");
        Outcome outcome = await(listener -> predictor.predictor(path, listener));
        assertTrue(outcome.words.contains("HELLO WORLD"));
        assertEquals(1, outcome.results.size());
        OCRResultModel line = outcome.results.get(0);
        assertTrue(line.getScore() > 0.5f);
        Point topLeft = line.getLocation().get(0), bottomRight = line.getLocation().get(2);
        // Samples the preview at the box's left edge, at mid-height; a strongly blue pixel there
        // shows the box outline in blue.
        int edge = outcome.preview.getPixel(topLeft.x, (topLeft.y + bottomRight.y) / 2);
        assertTrue(Color.blue(edge) > 200 && Color.red(edge) < 100);
        assertNotNull(outcome.binaryImage);
        // The background pixel at (1,1) is white in the drawing and must stay white after
        // binarisation.
        assertEquals(Color.WHITE, outcome.binaryImage.getPixel(1, 1));
        assertTrue(predictor.getInferenceTime() > 0);

        // Changes the config object already handed to setOCRConfig; a filter path set without a
        // filter colour must still leave recognition working.
        config.setFilterColorPath(new File(context.getCacheDir(), "not-written.png").getPath());
        assertTrue(await(listener -> predictor.predictor(path, listener)).words.contains("HELLO WORLD"));
    }

    @Test
    public void predictorBitMapAndBase64GiveTheWords() throws Exception {
        Outcome bitmap = await(listener -> predictor.predictorBitMap(Drawing.text("HELLO WORLD"), listener));
        assertTrue(bitmap.words.contains("HELLO WORLD"));
        Outcome base64 = await(listener -> predictor.predictorBase64(Drawing.base64(Drawing.text("OPEN SETTINGS")), listener));
        assertTrue(base64.words.contains("OPEN SETTINGS"));
    }

    @Test
    public void missingImageEndsInFailure() throws Exception {
        String path = new File(context.getCacheDir(), "missing.png").getPath();
        // A missing file ends in failure code 1 with a fixed message rather than an exception.
        assertEquals("1:调用识别方法异常，请联系管理员。", await(listener -> predictor.predictor(path, listener)).error);
    }

    @Test
    public void refusedLicenceMakesLaterRunsFail() throws Exception {
        // After a refused licence, the next run fails with code 1 and the refusal message.
        predictor.setLicense("token", "lr");
        Outcome outcome = await(listener -> predictor.predictorBitMap(Drawing.text("HELLO WORLD"), listener));
        assertEquals("1:授权失败，请检查授权返回值。", outcome.error);
    }

    @Test
    public void onDestroyAnswersTheQueuedRequestThenLetsGetInstanceBuildAFreshOne() throws Exception {
        Outcome queued = await(listener -> {
            predictor.predictorBitMap(Drawing.text("HELLO WORLD"), listener);
            // onDestroy comes right after the request is queued, yet the queued request is still
            // answered before the worker stops.
            predictor.onDestroy();
        });
        assertTrue(queued.words.contains("HELLO WORLD"));
        // After onDestroy, getInstance builds a new predictor instead of handing back the ended
        // one.
        OCRPredictor fresh = OCRPredictor.getInstance(context);
        assertNotSame(predictor, fresh);
        predictor = fresh;
        assertTrue(await(listener -> predictor.predictorBitMap(Drawing.text("HELLO WORLD"), listener)).words.contains("HELLO WORLD"));
    }

    @Test
    public void filterImageColorKeepsTheFilterColourAndFailsOnABadPath() throws Exception {
        Bitmap shapes = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shapes);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        // The red square spans x 10–90, the blue one x 110–190, and white covers x 190 onward, so
        // samples at x 50, 150 and 250 hit each area in turn.
        canvas.drawRect(10, 10, 90, 90, paint);
        paint.setColor(Color.BLUE);
        canvas.drawRect(110, 10, 190, 90, paint);
        String path = save(shapes, "shapes.png");
        OCRConfig config = new OCRConfig();
        config.setFilterColor("#FF0000");
        config.setFilterColorPath(new File(context.getCacheDir(), "filtered.png").getPath());
        predictor.setOCRConfig(config);
        // The filtered image comes back in success's binaryImage slot. Pixels of the filter colour
        // keep it, and every other colour, white included, turns black.
        Bitmap filtered = await(listener -> predictor.filterImageColor(path, listener)).binaryImage;
        assertEquals(Color.RED, filtered.getPixel(50, 50));
        assertEquals(Color.BLACK, filtered.getPixel(150, 50));
        assertEquals(Color.BLACK, filtered.getPixel(250, 50));

        config.setFilterColorPath("/no/such/folder/filtered.png");
        // A path inside a folder that does not exist gives failure code 0 with this fixed message.
        assertEquals("0:***-3***", await(listener -> predictor.filterImageColor(path, listener)).error);
    }

    @Test
    public void findTapPointGivesTheCentreOfAPatchOfTheLastImage() {
        Predictor engine = new Predictor();
        // init must succeed, and runModel on the image sets the last image that findTapPoint
        // searches.
        assertTrue(engine.init(context, "models/ocr", 0, 1, "LITE_POWER_HIGH"));
        Bitmap image = Drawing.text("HELLO WORLD", "OPEN SETTINGS");
        engine.setInputImage(image);
        engine.runModel(new OCRConfig());
        // The patch is cut at (200,120) with size 60×40, so its centre is 200+30 and 120+20, which
        // is (230,140) in the full image.
        assertEquals("[230,140]", engine.findTapPoint(Drawing.base64(Bitmap.createBitmap(image, 200, 120, 60, 40))));
        Bitmap red = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        // A solid red patch appears nowhere in the black-on-white image, so no point is found and
        // the answer is empty.
        assertEquals("", engine.findTapPoint(Drawing.base64(red)));
        engine.releaseModel();
    }
}
