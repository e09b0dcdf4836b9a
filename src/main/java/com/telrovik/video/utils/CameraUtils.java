/*
 * Wraps the android.hardware.Camera and MediaRecorder steps that both the camera page and the
 * record screen use. initCamera swaps the open camera for one with the wanted facing, and
 * startPreview binds it to a surface in portrait. startRecorder unlocks it for a MediaRecorder;
 * stopRecorder later ends that recorder and takes the camera back with lock. Callers keep the
 * returned camera and recorder and pass both to stopRecorder.
 */
package com.telrovik.video.utils;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraUtils {

    /** Releases current, then opens the front or the back camera; null when there is none. */
    public static Camera initCamera(Camera current, boolean front) {
        if (current != null) {
            current.release();
        }
        int facing = front ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // Returns the first camera whose facing matches; with none it returns null after releasing
        // current, so the caller's old reference must not be used again.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return Camera.open(i);
            }
        }
        return null;
    }

    /** Shows the camera's portrait preview on the holder's surface. */
    public static void startPreview(Camera camera, SurfaceHolder holder) throws IOException {
        // 90 degrees shows the back camera's landscape sensor image upright on a portrait screen.
        camera.setDisplayOrientation(90);
        camera.setPreviewDisplay(holder);
        camera.startPreview();
    }

    /** Records the camera and the microphone into path; throws when the recorder can't start. */
    public static MediaRecorder startRecorder(Camera camera, int rotation, int width, int height,
                                              int bitRate, String path) throws IOException {
        // The camera is unlocked so the MediaRecorder can take it through setCamera.
        camera.unlock();
        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setCamera(camera);
            // MediaRecorder needs the sources, then the output format, then encoders, size and
            // output file, then prepare before start; any other order throws
            // IllegalStateException.
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setVideoSize(width, height);
            recorder.setVideoEncodingBitRate(bitRate);
            recorder.setOrientationHint(rotation);
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            return recorder;
        } catch (IOException | RuntimeException e) {
            // Frees the half-built recorder and relocks the camera before rethrowing, so the
            // caller keeps a usable camera.
            stopRecorder(recorder, camera);
            throw e;
        }
    }

    /**
     * Stop errors are swallowed so that release and lock still run and the camera returns to the
     * app.
     */
    public static void stopRecorder(MediaRecorder recorder, Camera camera) {
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // 未开始录制或录制过短时 stop 会失败
        }
        recorder.release();
        camera.lock();
    }
}
