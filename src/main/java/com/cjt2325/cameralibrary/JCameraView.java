/*
 * Builds a camera page entirely in code: a preview SurfaceView, then a tip text and four buttons
 * on top of it. The buttons' visibility and icons come from the PageParam held since construction.
 * The camera opens only when the surface reports its size in surfaceChanged, which also stores the
 * holder that openCamera hands to the preview; it is released when the surface is destroyed or the
 * view is detached. The capture button's touch listener turns a quick tap into takePicture and a
 * press held past the long-press timeout into startRecord; releasing the button or the posted
 * max-time runnable ends in stopRecord. Results go out through JCameraListener, and camera and
 * recorder failures through ErrorListener.
 */
package com.cjt2325.cameralibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.ErrorListener;
import com.cjt2325.cameralibrary.listener.JCameraListener;
import com.telrovik.video.utils.CameraUtils;
import com.telrovik.video.widget.ScreenUtil;

import java.io.File;
import java.io.IOException;

/**
 * The camera page: the camera's preview, a capture button (tap: photo, long press: video), a left
 * and a right button and a switch-camera button. The page settings come from CameraSDKManager.
 */
public class JCameraView extends FrameLayout implements SurfaceHolder.Callback {

    /** The preview surface's size, set when the surface gets it. */
    public static int mSurfaceWidth;
    /**
     * Static, so every instance writes the same two fields and the last reported size wins.
     */
    public static int mSurfaceHeight;

    /**
     * Values of features checked by the capture button's touch listener: ONLY_CAPTURE keeps
     * ACTION_DOWN from posting startRecord, and ONLY_RECORDER keeps a short tap from calling
     * takePicture.
     */
    private static final int BUTTON_STATE_ONLY_CAPTURE = 1001;
    private static final int BUTTON_STATE_ONLY_RECORDER = 1002;

    /**
     * Fields without private are read directly by the tests in the same package.
     */
    final SurfaceView surfaceView;
    final Button captureButton;
    final Button leftButton;
    final Button rightButton;
    final Button switchButton;
    private final TextView tipView;
    /** The file of the recording under way. */
    String videoPath;

    /**
     * The view keeps whichever object the manager returns while the view is being built, and reads
     * button and record-time settings from it.
     */
    private final PageParam pageParam = CameraSDKManager.getInstance().getPageParam();
    private Camera mCamera;
    private SurfaceHolder mHolder;
    private MediaRecorder mRecorder;
    private boolean isFrontCamera;
    /**
     * Set by startRecord as soon as the long-press delay fires, even when there is no camera or
     * the recorder fails, so the following ACTION_UP goes to stopRecord instead of taking a photo.
     */
    private boolean longPressed;
    private long recordStartTime;
    /**
     * Chosen in openCamera from the camera's parameters and used by startRecord as the recorder's
     * frame size; null until a camera has opened.
     */
    private Point videoSize;
    private String saveVideoPath;
    /**
     * 1003 matches neither constant, so by default a tap takes a photo and a long press records.
     */
    private int features = 1003;
    /**
     * Passed to the recorder as its bit rate: the default 1920 * 1080 gives 2073600 bits per
     * second.
     */
    private int mediaQuality = 1920 * 1080;
    private ErrorListener errorListener;
    private JCameraListener jCameraListener;
    private ClickListener leftClickListener;
    private ClickListener rightClickListener;
    /**
     * Held as fields so removeCallbacks gets the same Runnable instance that postDelayed queued; a
     * new method reference on each call would not match it.
     */
    private final Runnable startRecord = this::startRecord;
    private final Runnable stopRecord = this::stopRecord;

    public JCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        // Added first so the tip and the buttons, added later, draw on top of the preview.
        addView(surfaceView);
        tipView = new TextView(context);
        tipView.setTextColor(Color.WHITE);
        addView(tipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        // Switch and left buttons take visibility and icon from PageParam, with 1 and null passed
        // in.
        switchButton = addButton("切换", pageParam.getCameraShow(1), pageParam.getCameraIcon(null), Gravity.TOP | Gravity.END);
        leftButton = addButton("取消", pageParam.getBackShow(1), pageParam.getBackIcon(null), Gravity.BOTTOM | Gravity.START);
        // The right and capture buttons get show 1 and no icon, so they are always visible with a
        // text label.
        rightButton = addButton("更多", 1, null, Gravity.BOTTOM | Gravity.END);
        captureButton = addButton("拍摄", 1, null, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        captureButton.setBackgroundColor(Color.WHITE);
        captureButton.setTextColor(Color.BLACK);

        // Reopens the camera with the other facing; initCamera releases the current camera first.
        switchButton.setOnClickListener(v -> {
            isFrontCamera = !isFrontCamera;
            openCamera();
        });
        leftButton.setOnClickListener(v -> leftClickListener.onClick());
        rightButton.setOnClickListener(v -> rightClickListener.onClick());
        captureButton.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN && features != BUTTON_STATE_ONLY_CAPTURE) {
                // Recording starts only if the finger is still down after the long-press timeout;
                // an ACTION_UP before then removes the pending start.
                postDelayed(startRecord, ViewConfiguration.getLongPressTimeout());
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                removeCallbacks(startRecord);
                // True only after startRecord has run; it is cleared here so the next short tap
                // counts as a photo.
                if (longPressed) {
                    longPressed = false;
                    stopRecord();
                } else if (features != BUTTON_STATE_ONLY_RECORDER) {
                    takePicture();
                }
            }
            // Consuming every event keeps the Button's own touch handling out, so no click is
            // generated.
            return true;
        });
    }

    /**
     * With an icon, the icon becomes the background and no text is set; without one, the text
     * shows on dark gray. Any show other than 1, such as 0, makes the button GONE, so it takes no
     * space.
     */
    private Button addButton(String text, int show, Drawable icon, int gravity) {
        Button button = new Button(getContext());
        button.setTextColor(Color.WHITE);
        if (icon != null) {
            button.setBackground(icon);
        } else {
            button.setText(text);
            button.setBackgroundColor(Color.DKGRAY);
        }
        button.setVisibility(show == 1 ? VISIBLE : GONE);
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity));
        return button;
    }

    private void openCamera() {
        try {
            // Camera.open throws RuntimeException when connecting fails; that case and the null
            // for no matching camera both end in onError.
            mCamera = CameraUtils.initCamera(mCamera, isFrontCamera);
        } catch (RuntimeException e) {
            mCamera = null;
        }
        if (mCamera == null) {
            errorListener.onError();
            return;
        }
        ScreenUtil screenUtil = new ScreenUtil(getContext());
        // Screen pixel size from the display metrics, used as the target when choosing sizes.
        Point screen = new Point(screenUtil.getScreenSize("width"), screenUtil.getScreenSize("height"));
        Camera.Parameters parameters = mCamera.getParameters();
        Point preview = CameraPreviewUtils.getBestPreview(parameters, screen);
        Point picture = CameraPreviewUtils.getBestPicture(parameters, screen);
        // Kept for startRecord; only the preview and picture sizes go into the camera parameters.
        videoSize = CameraPreviewUtils.getBestVideo(parameters, screen);
        parameters.setPreviewSize(preview.x, preview.y);
        parameters.setPictureSize(picture.x, picture.y);
        // Parameters are applied before startPreview so the preview runs at the chosen size.
        mCamera.setParameters(parameters);
        try {
            CameraUtils.startPreview(mCamera, mHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void takePicture() {
        if (mCamera == null) {
            return;
        }
        // Only the JPEG callback is given; it runs later, after takePicture has returned.
        mCamera.takePicture(null, null, (data, camera) -> {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            Matrix matrix = new Matrix();
            // Turns the sensor image upright: 90 degrees for the back camera and 270 for the
            // front, the same angles startRecord hints to the recorder.
            matrix.postRotate(isFrontCamera ? 270 : 90);
            jCameraListener.captureSuccess(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
        });
    }

    private void startRecord() {
        longPressed = true;
        if (mCamera == null) {
            return;
        }
        // Creates the folder if it is missing; each recording is named from the current time, as
        // video_<millis>.mp4.
        new File(saveVideoPath).mkdirs();
        videoPath = saveVideoPath + File.separator + "video_" + System.currentTimeMillis() + ".mp4";
        try {
            mRecorder = CameraUtils.startRecorder(mCamera, isFrontCamera ? 270 : 90, videoSize.x, videoSize.y, mediaQuality, videoPath);
        } catch (IOException | RuntimeException e) {
            // Any recorder failure is reported as AudioPermissionError; the button stays white and
            // no automatic stop is scheduled.
            errorListener.AudioPermissionError();
            return;
        }
        // Monotonic start time for the minimum-length check in stopRecord.
        recordStartTime = SystemClock.uptimeMillis();
        captureButton.setBackgroundColor(Color.RED);
        // Schedules the automatic stop; postDelayed takes milliseconds, and 10000 is the value
        // passed to getMaxRecordTime.
        postDelayed(stopRecord, pageParam.getMaxRecordTime(10000));
    }

    private void stopRecord() {
        // Returns when nothing is recording: a failed start, no camera, or an automatic stop that
        // already ran before the finger was lifted.
        if (mRecorder == null) {
            return;
        }
        // Cancels the pending automatic stop so it cannot run after a manual stop.
        removeCallbacks(stopRecord);
        CameraUtils.stopRecorder(mRecorder, mCamera);
        mRecorder = null;
        captureButton.setBackgroundColor(Color.WHITE);
        // The minimum is in seconds. With MinRecordTime 3, a 1000 ms recording gives 1000 < 3000,
        // so the file is deleted and the toast shown instead of recordSuccess.
        if (SystemClock.uptimeMillis() - recordStartTime < pageParam.getMinRecordTime() * 1000L) {
            new File(videoPath).delete();
            Toast.makeText(getContext(), pageParam.getMinTimeText(), Toast.LENGTH_SHORT).show();
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        // The frame at time 0 goes to the listener as the video's preview image.
        retriever.setDataSource(videoPath);
        jCameraListener.recordSuccess(videoPath, retriever.getFrameAtTime(0));
    }

    /**
     * Cancels both posted runnables first so neither touches a released recorder or camera;
     * nulling the fields makes repeated calls harmless.
     */
    private void release() {
        removeCallbacks(startRecord);
        removeCallbacks(stopRecord);
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Each size change reopens the camera and picks the sizes again; the holder is stored
        // first because openCamera passes it to startPreview.
        mSurfaceWidth = width;
        mSurfaceHeight = height;
        mHolder = holder;
        openCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        release();
    }

    public void setSaveVideoPath(String path) {
        saveVideoPath = path;
    }

    public void setFeatures(int state) {
        features = state;
    }

    public void setTip(String tip) {
        tipView.setText(tip);
    }

    public void setMediaQuality(int quality) {
        mediaQuality = quality;
    }

    public void setErrorLisenter(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setJCameraLisenter(JCameraListener jCameraListener) {
        this.jCameraListener = jCameraListener;
    }

    public void setLeftClickListener(ClickListener clickListener) {
        leftClickListener = clickListener;
    }

    public void setRightClickListener(ClickListener clickListener) {
        rightClickListener = clickListener;
    }
}
