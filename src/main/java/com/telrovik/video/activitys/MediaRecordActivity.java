/*
 * Runs a video recording screen whose settings all come from the launching Intent's extras: video
 * size, record-button color, and minimum and maximum times in seconds. The camera opens when the
 * preview surface reports its size and is released when the surface is destroyed. A press on the
 * record button starts a MediaRecorder through CameraUtils and schedules an automatic stop on the
 * button. The next press or that timer calls stopRecord. It either drops a too-short file or
 * returns the path, rotation, orientation and camera facing as the result.
 */
package com.telrovik.video.activitys;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.Toast;

import com.telrovik.video.R;
import com.telrovik.video.bean.item.MediaItem;
import com.telrovik.video.config.constants.ProConstants;
import com.telrovik.video.utils.CameraUtils;
import com.telrovik.video.utils.DevUtils;

import java.io.File;
import java.io.IOException;

/**
 * The record screen: a press on the record button starts recording, a second press or
 * MaxRecordTime stops it. A kept recording ends the screen with RESULT_OK; back with
 * RESULT_CANCELED.
 */
public class MediaRecordActivity extends Activity implements SurfaceHolder.Callback {

    private Camera mCamera;
    private MediaRecorder mRecorder;
    private SurfaceHolder mHolder;
    private boolean isFrontCamera;
    private Button mRecordButton;
    private String mPath;
    private int mRotation;
    private long mStartTime;
    /**
     * A single instance, so removeCallbacks in stopRecord cancels exactly the runnable that
     * postDelayed queued.
     */
    private final Runnable mStopRecord = this::stopRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mo_zysmallvideo_activity_record);
        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
        mRecordButton = findViewById(R.id.record);
        String videoColor = getIntent().getStringExtra("videoColor");
        // An absent or empty extra keeps the layout's own button color.
        if (videoColor != null && !videoColor.isEmpty()) {
            mRecordButton.setBackgroundColor(Color.parseColor(videoColor));
        }
        mRecordButton.setOnClickListener(v -> {
            if (mRecorder == null) {
                startRecord();
            } else {
                stopRecord();
            }
        });
        findViewById(R.id.switch_camera).setOnClickListener(v -> {
            // Ignored while recording, because the recorder is using the current camera.
            if (mRecorder == null) {
                isFrontCamera = !isFrontCamera;
                openCamera();
            }
        });
    }

    private void openCamera() {
        // When no camera has the wanted facing, the screen ends.
        mCamera = CameraUtils.initCamera(mCamera, isFrontCamera);
        if (mCamera == null) {
            finish();
            return;
        }
        try {
            CameraUtils.startPreview(mCamera, mHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startRecord() {
        Intent intent = getIntent();
        // Defaults to 720x1280, and the bit rate below is width times height: 921600 with the
        // defaults.
        int width = intent.getIntExtra("mVideoSizeW", 720);
        int height = intent.getIntExtra("mVideoSizeH", 1280);
        mPath = DevUtils.getCachePath(this, ProConstants.AP_VIDEO_RECORD_PATH) + File.separator
                + "video_" + System.currentTimeMillis() + ".mp4";
        // Also stored for the result extras.
        mRotation = isFrontCamera ? 270 : 90;
        try {
            mRecorder = CameraUtils.startRecorder(mCamera, mRotation, width, height, width * height, mPath);
        } catch (IOException | RuntimeException e) {
            // mRecorder stays null, so the next press tries to start again.
            Toast.makeText(this, "请检查录音权限", Toast.LENGTH_SHORT).show();
            return;
        }
        mStartTime = SystemClock.uptimeMillis();
        mRecordButton.setText("停止");
        // MaxRecordTime is in seconds: the default 5 becomes 5000 ms.
        mRecordButton.postDelayed(mStopRecord, intent.getIntExtra("MaxRecordTime", 5) * 1000L);
    }

    private void stopRecord() {
        mRecordButton.removeCallbacks(mStopRecord);
        CameraUtils.stopRecorder(mRecorder, mCamera);
        mRecorder = null;
        mRecordButton.setText("录制");
        Intent intent = getIntent();
        // With the default MinRecordTime of 1, a stop before 1000 ms deletes the file and the
        // screen stays open for another try.
        if (SystemClock.uptimeMillis() - mStartTime < intent.getIntExtra("MinRecordTime", 1) * 1000L) {
            new File(mPath).delete();
            Toast.makeText(this, intent.getStringExtra("MinTimeText"), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent data = new Intent();
        data.putExtra("mediaUri", mPath);
        // VIDEO's value, 1.
        data.putExtra("mediaType", MediaItem.MediaTypeEnum.VIDEO.getValue());
        data.putExtra("mediaRotate", mRotation);
        // Read at stop time, not at start.
        data.putExtra("isPortrait", getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        data.putExtra("isFrontCamera", isFrontCamera);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Reopens the camera on every size change; the holder is stored first for startPreview.
        mHolder = holder;
        openCamera();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The recorder is released without stop, and no result is set for an unfinished recording.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mCamera != null) {
            mCamera.release();
            mCamera = null;
        }
    }
}
