/*
 * Drives the zySmallVideo module under Robolectric the way page scripts would. Each call wraps its
 * JSON in a UZModuleContext whose callback appends the result text to results, invokes
 * jsmethod_<name> by reflection, and reads back the latest entry. Recording tests take the intent
 * that open started, build MediaRecordActivity from it, fake its preview surface, press record,
 * and advance the main looper. They then pass the screen's result to onActivityResult just as the
 * engine would. Camera 0 is registered before the page and module are created, so both can find
 * it.
 */
package com.telrovik.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.SurfaceView;

import com.telrovik.video.activitys.MediaRecordActivity;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** open, getThumbnail, clearCache and getScreenInfo of zySmallVideo, as the engine calls them. */
@RunWith(RobolectricTestRunner.class)
public class ZySmallVideoTest {

    /**
     * Every callback text, in call order; JUnit makes a new instance per test, so each test starts
     * with it empty.
     */
    private final List<String> results = new ArrayList<>();
    private Activity page;
    private zySmallVideo module;

    @Before
    public void setUp() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as back-facing before the activity and module exist, so camera
        // lookups made by either find it.
        ShadowCamera.addCameraInfo(0, info);
        page = Robolectric.setupActivity(Activity.class);
        module = new zySmallVideo(new UZWebView(page));
    }

    /**
     * Returns the latest callback text in the list; if the method sent nothing, that is an earlier
     * call's result, and null only if no call has sent one yet.
     */
    private JSONObject call(String method, String params) throws Exception {
        UZModuleContext context = new UZModuleContext(page, new JSONObject(params), results::add);
        zySmallVideo.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(module, context);
        return results.isEmpty() ? null : new JSONObject(results.get(results.size() - 1));
    }

    /**
     * Stands in for a recorded clip: 1500000 zero bytes, which the tests expect to read back as
     * fileSize "1.50".
     */
    private static File writeVideo(File file, String durationMillis) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[1500000]);
        }
        // Registers a 360x640 frame at 1,000,000 microseconds, i.e. one second in; the tests
        // expect the saved picture at 720x1280, twice each side.
        ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1000 * 1000, Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888));
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, durationMillis);
        return file;
    }

    /** Starts the record screen as the page does and lets its preview surface appear. */
    private MediaRecordActivity openRecordScreen(String params) throws Exception {
        call("open", params);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // 1002 is also the request code handOver passes back, so opening and handing over must
        // agree on it.
        assertEquals(1002, started.requestCode);
        MediaRecordActivity screen = Robolectric.buildActivity(MediaRecordActivity.class, started.intent).setup().get();
        SurfaceView preview = screen.findViewById(R.id.preview);
        // Reports the preview surface as ready at 480x640, which the screen needs before recording
        // can start.
        shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
        return screen;
    }

    /** Presses the record button, lets the seconds pass and presses it again. */
    private static void record(MediaRecordActivity screen, int seconds) {
        screen.findViewById(R.id.record).performClick();
        // Runs every main-looper task due within that span, so timers the record screen posts fire
        // as if the seconds had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        screen.findViewById(R.id.record).performClick();
    }

    /** The engine hands the record screen's result to the module. */
    private JSONObject handOver(MediaRecordActivity screen) throws Exception {
        // Uses the result code and intent the screen set when it finished, and returns whatever
        // the module then sent last.
        module.onActivityResult(1002, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return new JSONObject(results.get(results.size() - 1));
    }

    @Test
    public void openRecordsVideoAndReturnsIt() throws Exception {
        MediaRecordActivity screen = openRecordScreen("{\"MaxRecordTime\":10,\"videoColor\":\"#00FF00\"}");
        record(screen, 3);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent data = shadowOf(screen).getResultIntent();
        assertEquals(90, data.getIntExtra("mediaRotate", -1));
        // The test writes the clip itself at the returned path with a 3000 ms duration, so that
        // the module's later size, duration and picture steps have data.
        writeVideo(new File(data.getStringExtra("mediaUri")), "3000");

        JSONObject ret = handOver(screen);
        assertEquals("success", ret.getString("result"));
        assertEquals(data.getStringExtra("mediaUri"), ret.getString("fileUrl"));
        assertEquals("1.50", ret.getString("fileSize"));
        assertEquals(3000, ret.getInt("duration"));
        Bitmap pic = BitmapFactory.decodeFile(ret.getString("filePic"));
        assertEquals(720, pic.getWidth());
        assertEquals(1280, pic.getHeight());
    }

    @Test
    public void maxRecordTimeEndsRecording() throws Exception {
        MediaRecordActivity screen = openRecordScreen("{\"MaxRecordTime\":2}");
        // Pressed only once: with MaxRecordTime 2 and three seconds idled, the screen must end the
        // recording by itself.
        screen.findViewById(R.id.record).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void shortRecordingIsDroppedAndScreenStays() throws Exception {
        // Recording lasts 1 s against a 2 s minimum, so the screen must stay open, show
        // MinTimeText and send no callback.
        MediaRecordActivity screen = openRecordScreen("{\"MinRecordTime\":2,\"MinTimeText\":\"太短\"}");
        record(screen, 1);
        assertFalse(screen.isFinishing());
        assertEquals("太短", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void backCancels() throws Exception {
        MediaRecordActivity screen = openRecordScreen("{}");
        screen.onBackPressed();
        assertEquals("{\"result\":\"cancel\"}", handOver(screen).toString());
    }

    @Test
    public void getThumbnailWritesFrameAsPng() throws Exception {
        File video = writeVideo(new File(page.getFilesDir(), "clip.mp4"), "4000");
        JSONObject ret = call("getThumbnail", "{\"fileUrl\":\"fs://clip.mp4\"}");
        assertEquals("success", ret.getString("result"));
        assertEquals("clip.png", new File(ret.getString("filePic")).getName());
        assertEquals("1.50", ret.getString("fileSize"));
        Bitmap pic = BitmapFactory.decodeFile(ret.getString("filePic"));
        assertEquals(720, pic.getWidth());
        assertEquals(1280, pic.getHeight());
        // fileName "a/cover" yields cover.png, so only its last path segment names the picture.
        JSONObject named = call("getThumbnail", "{\"fileUrl\":\"" + video.getPath() + "\",\"fileName\":\"a/cover\"}");
        assertEquals("cover.png", new File(named.getString("filePic")).getName());
    }

    @Test
    public void clearCacheEmptiesBothFolders() throws Exception {
        File record = new File(page.getCacheDir(), "videoRecord/a.mp4");
        File external = new File(Environment.getExternalStorageDirectory(), "zySmallVideo/b.jpg");
        record.getParentFile().mkdirs();
        external.getParentFile().mkdirs();
        assertTrue(record.createNewFile() && external.createNewFile());
        assertEquals("{\"result\":\"success\"}", call("clearCache", "{}").toString());
        assertFalse(record.exists());
        assertFalse(external.exists());
    }

    @Test
    public void getScreenInfoListsCameraSizes() throws Exception {
        JSONObject shared = call("getScreenInfo", "{}");
        // Before any video sizes are set on the camera, videoSizes is expected to equal
        // previewSizes.
        assertEquals(shared.getJSONArray("previewSizes").toString(), shared.getJSONArray("videoSizes").toString());
        Field opened = zySmallVideo.class.getDeclaredField("mCamera");
        opened.setAccessible(true);
        // The module's own camera, read through its private field, must be released once the call
        // returns.
        assertTrue(shadowOf((Camera) opened.get(module)).isReleased());
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Lists 1280x720 second, yet it is expected first as {"720":"1280"}, with height as key
        // and width as value.
        parameters.set("video-size-values", "640x480,1280x720");
        camera.setParameters(parameters);
        JSONObject ret = call("getScreenInfo", "{}");
        assertEquals("success", ret.getString("result"));
        // Screen size is two integers joined by a hyphen.
        assertTrue(ret.getString("myScreenSize").matches("\\d+-\\d+"));
        assertEquals("{\"720\":\"1280\"}", ret.getJSONArray("videoSizes").get(0).toString());
        assertEquals("{\"480\":\"640\"}", ret.getJSONArray("previewSizes").get(0).toString());
        assertEquals(3, ret.getJSONArray("pictureSizes").length());
    }
}
