/*
 * Drives zySmallVideo.openNew and close as the engine would, then works the JCameraView they
 * create: surface change, taps and long presses on the capture button, the left button and a
 * missing camera. Each test starts from a registered back camera and a new Activity, and every
 * module callback lands in results as a string. Time moves through the main looper's idleFor,
 * which also advances the SystemClock that JCameraView uses to time recordings. A recording's file
 * gets a frame and a duration registered with ShadowMediaMetadataRetriever before it stops.
 */
package com.cjt2325.cameralibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.telrovik.video.zySmallVideo;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** openNew and close of zySmallVideo, as the engine calls them, with the camera page they open. */
@RunWith(RobolectricTestRunner.class)
public class OpenNewTest {

    /**
     * Every callback string, in the order the module sent them.
     */
    private final List<String> results = new ArrayList<>();
    private Activity page;
    private ViewGroup window;
    private zySmallVideo module;

    @Before
    public void setUp() {
        // Registered before each test as index 0, so initCamera finds a back camera.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        page = Robolectric.setupActivity(Activity.class);
        window = page.findViewById(android.R.id.content);
        module = new zySmallVideo(new UZWebView(page));
    }

    /**
     * Calls openNew, takes the view from the module's static field, and emits surfaceChanged,
     * which makes the view store the holder and open the camera.
     */
    private JCameraView openNew(String params, int surfaceWidth, int surfaceHeight) throws Exception {
        module.jsmethod_openNew(new UZModuleContext(page, new JSONObject(params), results::add));
        JCameraView view = zySmallVideo.jCameraView;
        shadowOf(view.surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(0, surfaceWidth, surfaceHeight);
        return view;
    }

    /**
     * Dispatches a single event at (0, 0) with the given action straight to the view.
     */
    private static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /**
     * Presses, then idles 500 ms so the long-press delay can run startRecord and set videoPath. It
     * registers a frame and a duration of millis for that file, idles millis more, which may fire
     * the automatic stop, then releases.
     */
    private void hold(JCameraView view, long millis) {
        touch(view.captureButton, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // videoPath stays null when recording never started.
        if (view.videoPath != null) {
            ShadowMediaMetadataRetriever.addFrame(view.videoPath, 0, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
            ShadowMediaMetadataRetriever.addMetadata(view.videoPath, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + millis);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        touch(view.captureButton, MotionEvent.ACTION_UP);
    }

    @Test
    public void tapCapturesPhotoAndClosesPage() throws Exception {
        JCameraView view = openNew("{}", 480, 640);
        assertEquals(view.getRootView(), window.getRootView());
        touch(view.captureButton, MotionEvent.ACTION_DOWN);
        touch(view.captureButton, MotionEvent.ACTION_UP);
        // The first and only callback is the capture result.
        JSONObject ret = new JSONObject(results.get(0));
        assertEquals("captureSuccess", ret.getString("type"));
        assertTrue(ret.getBoolean("status"));
        assertTrue(new File(ret.getString("result")).length() > 0);
        // The page is gone from the window after a photo.
        assertEquals(0, window.getChildCount());
    }

    @Test
    public void longPressRecordsVideo() throws Exception {
        // Holding 2000 ms is over the 1000 ms minimum, so the recording is kept.
        JCameraView view = openNew("{\"MinRecordTime\":1}", 480, 640);
        hold(view, 2000);
        JSONObject ret = new JSONObject(results.get(0));
        assertEquals("recordSuccess", ret.getString("type"));
        assertTrue(ret.getString("url").endsWith(".mp4"));
        assertTrue(new File(ret.getString("result")).exists());
        // The duration is the one registered in hold.
        assertEquals(2000, ret.getInt("duration"));
        assertEquals(0, window.getChildCount());
    }

    @Test
    public void recordingShorterThanMinRecordTimeIsDropped() throws Exception {
        // 1000 ms is under the 3000 ms minimum: no callback, the toast shows the given text, and
        // the page stays.
        JCameraView view = openNew("{\"MinRecordTime\":3,\"MinTimeText\":\"太短\"}", 480, 640);
        hold(view, 1000);
        assertTrue(results.isEmpty());
        assertEquals("太短", ShadowToast.getTextOfLatestToast());
        assertEquals(1, window.getChildCount());
    }

    @Test
    public void maxRecordTimeStopsRecording() throws Exception {
        // The 2000 ms automatic stop fires during the 5000 ms hold, so the later release finds no
        // recorder and only one result arrives.
        JCameraView view = openNew("{\"MaxRecordTime\":2}", 480, 640);
        hold(view, 5000);
        assertEquals(1, results.size());
        assertEquals("recordSuccess", new JSONObject(results.get(0)).getString("type"));
    }

    @Test
    public void leftButtonCancelsAndBackShowHidesIt() throws Exception {
        // With setBackShow 1 the left button is visible; clicking it sends a cancel result and
        // removes the page.
        openNew("{\"setBackShow\":1}", 480, 640).leftButton.performClick();
        assertEquals("{\"status\":false,\"result\":\"cancel\"}", results.get(0));
        assertEquals(0, window.getChildCount());
        assertEquals(View.GONE, openNew("{\"setBackShow\":0}", 480, 640).leftButton.getVisibility());
    }

    @Test
    public void closeRemovesPage() throws Exception {
        openNew("{}", 480, 640);
        // close is called with a null context.
        module.jsmethod_close(null);
        assertEquals(0, window.getChildCount());
        assertNull(zySmallVideo.jCameraView);
    }

    @Test
    public void cameraThatFailsReportsAndClosesPage() throws Exception {
        // With no camera registered, initCamera returns null and the page reports the error and
        // closes.
        ShadowCamera.clearCameraInfo();
        openNew("{}", 480, 640);
        assertEquals("{\"status\":false,\"result\":\"请检查相机权限\"}", results.get(0));
        assertEquals(0, window.getChildCount());
    }

    @Test
    public void previewSizeFollowsSurface() throws Exception {
        openNew("{}", 480, 640);
        // Preview width 640 for a 480x640 surface and 320 for 320x470.
        assertEquals(640, Camera.open(0).getParameters().getPreviewSize().width);
        openNew("{}", 320, 470);
        assertEquals(320, Camera.open(0).getParameters().getPreviewSize().width);
    }

    @Test
    public void pictureSizeStaysWhenNoneFitsScreen() throws Exception {
        // Only 900x900 is offered, and the test expects it to stay the picture size.
        Camera.Parameters parameters = Camera.open(0).getParameters();
        parameters.set("picture-size-values", "900x900");
        parameters.setPictureSize(900, 900);
        openNew("{}", 480, 640);
        assertEquals(900, Camera.open(0).getParameters().getPictureSize().width);
    }

    @Test
    public void pageWithoutSettingsUsesDefaults() throws Exception {
        // Clears the manager's settings, then builds the view directly instead of through openNew.
        CameraSDKManager.release();
        JCameraView view = new JCameraView(page, null);
        window.addView(view);
        // startRecord needs a save folder.
        view.setSaveVideoPath(page.getCacheDir().getPath());
        shadowOf(view.surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(0, 480, 640);
        assertEquals(View.VISIBLE, view.leftButton.getVisibility());
        assertEquals(View.VISIBLE, view.switchButton.getVisibility());
        touch(view.captureButton, MotionEvent.ACTION_DOWN);
        // After 9 s, under the 10000 ms given to getMaxRecordTime in startRecord, the recording is
        // still running and the button is red.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(Color.RED, ((ColorDrawable) view.captureButton.getBackground()).getColor());
    }
}
