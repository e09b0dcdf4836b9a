/*
 * Exposes camera recording and media helpers to a JavaScript page through UZModule methods whose
 * names start with jsmethod_. There are two capture paths: openNew inflates a JCameraView, places
 * it in the current window and answers from that view's listeners, while open starts
 * MediaRecordActivity and answers in onActivityResult under request code 1002. Both paths store
 * the caller's context in mJsCallback, so the most recent open or openNew call receives every
 * later callback. getThumbnail, the record callbacks and onActivityResult all build a thumbnail
 * and a size string the same way. clearCache empties both save folders, and getScreenInfo reports
 * screen and camera sizes.
 */
package com.telrovik.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.cjt2325.cameralibrary.CameraSDKManager;
import com.cjt2325.cameralibrary.JCameraView;
import com.cjt2325.cameralibrary.PageParam;
import com.cjt2325.cameralibrary.listener.ClickListener;
import com.cjt2325.cameralibrary.listener.ErrorListener;
import com.cjt2325.cameralibrary.listener.JCameraListener;
import com.cjt2325.cameralibrary.util.FileUtil;
import com.telrovik.video.activitys.MediaRecordActivity;
import com.telrovik.video.bean.item.MediaItem;
import com.telrovik.video.config.constants.ProConstants;
import com.telrovik.video.utils.CameraUtils;
import com.telrovik.video.utils.DevUtils;
import com.telrovik.video.widget.ScreenUtil;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds per-call state in fields: mJsCallback for replies, x, y, w and h for the embedded view's
 * placement, and CameraPage and jCameraView for the embedded view that close later removes.
 */
public class zySmallVideo extends UZModule {

    /**
     * Overwritten by each open and openNew call; the listeners read this field rather than a
     * local, so a newer call takes over replies that are still pending.
     */
    private UZModuleContext mJsCallback;
    /**
     * Used only by getScreenInfo, which opens the camera, reads its parameters and releases it at
     * once.
     */
    private Camera mCamera;

    private PageParam pageParam;

    public zySmallVideo(UZWebView webView) {
        super(webView);
    }
    /**
     * Left margin, top margin, width and height of the embedded camera view, filled by openNew
     * from its rect argument.
     */
    public int x = 0;
    public int y = 0;
    public int w = 0;
    public int h = 0;
    private boolean isFrontCamera;
    private CameraSizeComparator sizeComparator = new CameraSizeComparator();



    /**
     * Reads the options, fills the shared PageParam, sets up the view and its listeners, then
     * inserts it into the window. Each outcome (capture, record, error or the left button) replies
     * once with keep-alive true and then closes the view.
     */
    public void jsmethod_openNew(UZModuleContext moduleContext){
        this.mJsCallback = moduleContext;
        if (!checkPermission(moduleContext, "newOpen")){
            return;
        }
        // 参数
        pageParam = CameraSDKManager.getInstance().getPageParam();
        // 录制时间
        int MaxRecordTime = moduleContext.optInt("MaxRecordTime", 10);
        int MinRecordTime = moduleContext.optInt("MinRecordTime", 1);
        String MinTimeText = moduleContext.optString("MinTimeText", "录制时间过短");
        int setFeatures = moduleContext.optInt("setFeatures", 1003);
        String setTip = moduleContext.optString("setTip", "");
        int setMediaQuality = moduleContext.optInt("setMediaQuality", 1920*1080);
        // A MaxRecordTime value is multiplied by 1000 and 600 is added, so the default of 10 gives
        // 10 * 1000 + 600 = 10600. MinRecordTime is passed through as given.
        pageParam.setMaxRecordTime(MaxRecordTime * 1000 + 600);
        pageParam.setMinRecordTime(MinRecordTime);
        pageParam.setMinTimeText(MinTimeText);

        // backIcon
        int setBackShow=moduleContext.optInt("setBackShow", 1);
        String setBackIcon=moduleContext.optString("setBackIcon", "");
        pageParam.setBackShow(setBackShow);
        // Custom icons are loaded only when a path is given; makeRealPath turns the page-relative
        // path into a local file path before the image is decoded.
        if (!setBackIcon.equals("")) {
            setBackIcon=moduleContext.makeRealPath(setBackIcon);
            pageParam.setBackIcon(new BitmapDrawable(moduleContext.getContext().getResources(), UZUtility.getLocalImage(setBackIcon)));
        }
        int setCameraShow=moduleContext.optInt("setCameraShow", 1);
        String setCameraIcon=moduleContext.optString("setCameraIcon", "");
        pageParam.setCameraShow(setCameraShow);
        if (!setCameraIcon.equals("")) {
            setCameraIcon=moduleContext.makeRealPath(setCameraIcon);
            pageParam.setCameraIcon(new BitmapDrawable(moduleContext.getContext().getResources(), UZUtility.getLocalImage(setCameraIcon)));
        }

        // 设置相机参数
        JSONObject cameraInfo=moduleContext.optJSONObject("cameraInfo");
        pageParam.setCameraInfo(cameraInfo);
        // 设置聚焦参数
        JSONObject foucsInfo=moduleContext.optJSONObject("foucsInfo");
        pageParam.setFoucsInfo(foucsInfo);
        // 设置录制按钮参数
        JSONObject recordInfo=moduleContext.optJSONObject("recordInfo");
        pageParam.setRecordInfo(recordInfo);
        // 设置确认按钮参数
        JSONObject confirmInfo=moduleContext.optJSONObject("confirmInfo");
        pageParam.setConfirmInfo(confirmInfo);
        // 设置取消按钮参数
        JSONObject cancelInfo=moduleContext.optJSONObject("cancelInfo");
        pageParam.setCancelInfo(cancelInfo);
        // 设置录制视频参数
        JSONObject videoInfo=moduleContext.optJSONObject("videoInfo");
        pageParam.setVideoInfo(videoInfo);


        // 保存回调
        pageParam.setUZModuleContext(moduleContext);
        JSONObject rect = moduleContext.optJSONObject("rect");
        if (rect == null) {
            rect = new JSONObject();
        }
        x = rect.optInt("x", 0);
        y = rect.optInt("y", 0);
        w = rect.optInt("w", 0);
        h = rect.optInt("h", 0);
        // A width or height of 0 or a missing rect means the view fills its parent in that
        // direction, because MATCH_PARENT is used in place of 0.
        if (w == 0) {
            w = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        if (h == 0) {
            h = RelativeLayout.LayoutParams.MATCH_PARENT;
        }
        String fixedOn = moduleContext.optString("fixedOn");
        boolean fixed = moduleContext.optBoolean("fixed", true);
        // The inflated page is kept in CameraPage so that close can remove it from the window
        // later.
        CameraPage = View.inflate(moduleContext.getContext(),R.layout.mo_zysmallvideo_activity_camera,null);

        jCameraView = CameraPage.findViewById(R.id.jcameraview);

        //设置视频保存路径
        jCameraView.setSaveVideoPath(Environment.getExternalStorageDirectory().getPath() + File.separator + "zySmallVideo");
        //设置只能录像或只能拍照或两种都可以
        jCameraView.setFeatures(setFeatures);
        //设置提示文字
        jCameraView.setTip(setTip);
        //设置视频质量
        jCameraView.setMediaQuality(setMediaQuality);
        jCameraView.setErrorLisenter(new ErrorListener() {
            @Override
            public void onError() {
                //错误监听
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", false).put("result", "请检查相机权限");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The error reply is sent before the view is closed, and the audio-permission path
                // below does the same.
                mJsCallback.success(ret, true);
                jsmethod_close(mJsCallback);
            }

            @Override
            public void AudioPermissionError() {
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", false).put("result", "请检查录音权限");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mJsCallback.success(ret, true);
                jsmethod_close(mJsCallback);
            }
        });
        //JCameraView监听
        jCameraView.setJCameraLisenter(new JCameraListener() {
            @Override
            public void captureSuccess(Bitmap bitmap) {
                //获取图片bitmap
                String path = FileUtil.saveBitmap("zySmallVideo", bitmap);
                JSONObject ret = new JSONObject();
                try {
                    ret.put("status", true);
                    ret.put("type","captureSuccess");
                    ret.put("result", path);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mJsCallback.success(ret, true);
                jsmethod_close(mJsCallback);
            }

            @Override
            public void recordSuccess(String url, Bitmap firstFrame) {
                //录像保存的路径,和图片的第一帧
                String path = FileUtil.saveBitmap("zySmallVideo", firstFrame);
                MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                mmr.setDataSource(url);
                String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                JSONObject ret = new JSONObject();
                try {
                    mmr.release();
                    DecimalFormat df = new DecimalFormat("###.00");//保留两位
                    // Size is bytes / 1,000,000 formatted with "###.00": 2,500,000 bytes gives
                    // "2.50", and 500,000 bytes gives ".50" because that pattern has no required
                    // integer digit.
                    Float fileSize = getFileSize(new File(url)) / 1000000f;
                    ret.put("status", true);
                    ret.put("type","recordSuccess");
                    ret.put("result", path);
                    ret.put("url", url);
                    ret.put("fileSize", df.format(fileSize));
                    ret.put("duration", Integer.parseInt(duration));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mJsCallback.success(ret, true);
                jsmethod_close(mJsCallback);
            }
        });
        //左边按钮点击事件
        jCameraView.setLeftClickListener(new ClickListener() {
            @Override
            public void onClick() {
                JSONObject ret = new JSONObject();
                try {
                    // The left button counts as a cancel and replies status false with result
                    // "cancel".
                    ret.put("status", false).put("result", "cancel");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mJsCallback.success(ret, true);
                jsmethod_close(mJsCallback);
            }
        });
        //右边按钮点击事件
        jCameraView.setRightClickListener(new ClickListener() {
            @Override
            public void onClick() {
                Toast.makeText(mJsCallback.getContext(), "Right", Toast.LENGTH_SHORT).show();
            }
        });

        // The margins place the view at (x, y) inside the parent given by fixedOn. The fixed flag,
        // which defaults to true, is passed through unchanged.
        RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams(w, h);
        rlp.leftMargin=x;
        rlp.topMargin=y;
        insertViewToCurWindow(CameraPage, rlp, fixedOn, fixed);
    }

    /**
     * Removes the embedded view if openNew created one and clears the static view reference.
     * CameraPage keeps its reference.
     */
    public void jsmethod_close(UZModuleContext moduleContext){
        if(CameraPage != null) {
            removeViewFromCurWindow(CameraPage);
        }
        jCameraView = null;
    }

    View CameraPage;
    public static JCameraView jCameraView;

    /**
     * Returns true for every caller and argument, so the early returns in open and openNew are
     * never taken.
     */
    public boolean checkPermission(final UZModuleContext moduleContext, final String who){
        return true;
    }

    /**
     * Returns a new array one slot longer with str at the end, for example ["a"] plus "b" gives
     * ["a", "b"]. The input array is not changed.
     */
    private static String[] strInsert(String[] arr, String str) {
        int size = arr.length;
        String[] tmp = new String[size + 1];
        System.arraycopy(arr, 0, tmp, 0, size);
        tmp[size] = str;
        return tmp;
    }

    /**
     * Starts the full-screen recorder with the given limits and video size. The result comes back
     * later through onActivityResult with request code 1002, and mJsCallback carries the reply
     * there.
     */
    public void jsmethod_open(UZModuleContext moduleContext){
        this.mJsCallback = moduleContext;
        if (!checkPermission(moduleContext, "open")){
            return;
        }
        //最大录制时间
        int MaxRecordTime = mJsCallback.optInt("MaxRecordTime", 5);
        int mVideoSizeW = mJsCallback.optInt("mVideoSizeW", 720);
        int mVideoSizeH = mJsCallback.optInt("mVideoSizeH", 1280);
        String videoColor = mJsCallback.optString("videoColor");
        //最小录制时间
        int MinRecordTime = moduleContext.optInt("MinRecordTime", 1);
        String MinTimeText = moduleContext.optString("MinTimeText", "录制时间过短");

        Intent intent = new Intent(mJsCallback.getContext(), MediaRecordActivity.class);
        intent.putExtra("MaxRecordTime", MaxRecordTime);  //最大录制时长
        intent.putExtra("MinRecordTime", MinRecordTime);  //最小录制时长
        intent.putExtra("MinTimeText", MinTimeText);  //最小录制时长提示
        intent.putExtra("mVideoSizeW", mVideoSizeW);
        intent.putExtra("mVideoSizeH", mVideoSizeH);
        intent.putExtra("videoColor", videoColor);

        startActivityForResult(intent, 1002);

    }

    /**
     * Empties the thumbnail cache folder and the openNew save folder. deleteFile removes only
     * files, so the folder trees remain. The reply is "success" whatever was deleted.
     */
    public void jsmethod_clearCache(UZModuleContext moduleContext) {
        File file = new File(DevUtils.getCachePath(
                moduleContext.getContext(), ProConstants.AP_VIDEO_RECORD_PATH) + File.separator);
        deleteFile(file);

        file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "zySmallVideo");
        deleteFile(file);
        JSONObject ret = new JSONObject();
        try {
            ret.put("result", "success");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * Makes a PNG thumbnail of the frame at one second into the video, saves it in the cache
     * folder under the derived name and replies with its path and the video's size in megabytes.
     */
    public void jsmethod_getThumbnail(UZModuleContext moduleContext) {

        Bitmap bitmap;

        String fileUrl = moduleContext.optString("fileUrl");
        String fileName = moduleContext.optString("fileName");

        Log.e("mparam",fileUrl);
        Log.e("mparam",moduleContext.makeRealPath(fileUrl));
        if (fileName.equals("")) {
            // With no fileName given, the name is the part between the last '/' and the last '.',
            // e.g. "/a/b/clip.mp4" gives "clip"; with no '.' after the last '/' it runs to the end.
            int lastPoint = fileUrl.lastIndexOf(".");
            int lastLine = fileUrl.lastIndexOf("/") + 1;
            fileName = fileUrl.substring(lastLine, lastPoint >= lastLine ? lastPoint : fileUrl.length());
        }
        // Keeps only the last path part of a given name, so "x/y" becomes "y" and the picture
        // cannot land outside the cache folder.
        fileName = new File(fileName).getName();


        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(moduleContext.makeRealPath(fileUrl));
        // getFrameAtTime takes microseconds, so 1000 * 1000 means the frame at one second.
        bitmap = mmr.getFrameAtTime(1000 * 1000);

        // Scales and centre-crops the frame to 720 by 1280 whatever the video's own shape.
        bitmap = ThumbnailUtils.extractThumbnail(bitmap, 720, 1280);


        File pictureFile = new File(DevUtils.getCachePath(moduleContext.getContext(), ProConstants.AP_VIDEO_RECORD_PATH) + File.separator, fileName + ".png");

        // Stays an empty string if writing the picture or reading the size throws, yet the reply
        // is still sent as "success".
        String fileSize ="";
        try {
            mmr.release();
            try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                // PNG is lossless, so Android ignores the quality value 70 for this format.
                bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos);
            }

            DecimalFormat df = new DecimalFormat("###.00");//保留两位
            Float tmpfileSize = getFileSize(new File(moduleContext.makeRealPath(fileUrl))) / 1000000f;

            fileSize = df.format(tmpfileSize);
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject ret = new JSONObject();
        try {
            ret.put("result", "success");
            ret.put("filePic", pictureFile.getAbsolutePath());
            ret.put("fileSize", fileSize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }

    /**
     * Opens the camera only to read its parameters and releases it before the lists are used. It
     * replies with the screen size as "width-height" and with three lists of supported sizes.
     */
    public void jsmethod_getScreenInfo(UZModuleContext moduleContext){

        mCamera = CameraUtils.initCamera(mCamera, isFrontCamera);
        Camera.Parameters params = mCamera.getParameters();
        mCamera.release();
        // All three supported-size lists are sorted in place before being exported. A camera with
        // no separate video sizes records in its preview sizes.
        final List<Camera.Size> pictureSizes = params.getSupportedPictureSizes();
        final List<Camera.Size> previewSizes = params.getSupportedPreviewSizes();
        List<Camera.Size> videoSizes = params.getSupportedVideoSizes();
        if (videoSizes == null) {
            videoSizes = previewSizes;
        }
        // Sorting is ascending by width and the loops below run from the end, so each list comes
        // out widest first. Sizes with the same width keep their order, because Collections.sort
        // is stable.
        Collections.sort(pictureSizes, sizeComparator);
        Collections.sort(previewSizes, sizeComparator);
        Collections.sort(videoSizes, sizeComparator);

        JSONObject ret = new JSONObject();
        try {
            ret.put("result", "success");
            //屏幕相关信息
            int sWidth = new ScreenUtil(moduleContext.getContext()).getScreenSize("width");
            int sHeight = new ScreenUtil(moduleContext.getContext()).getScreenSize("height");
            ret.put("myScreenSize", sWidth + "-" + sHeight);

            // Each entry is a one-key object that maps height to width as strings, so a 1920x1080
            // size becomes {"1080": "1920"}.
            JSONArray sizes = new JSONArray();
            for (int i = pictureSizes.size() - 1; i >= 0; i--) {
                JSONObject ret2 = new JSONObject();
                ret2.put(""+pictureSizes.get(i).height ,  ""+pictureSizes.get(i).width);
                sizes.put(ret2);
            }
            ret.put("pictureSizes", sizes);
            sizes = new JSONArray();
            for (int i = previewSizes.size() - 1; i >= 0; i--) {
                JSONObject ret2 = new JSONObject();
                ret2.put(""+previewSizes.get(i).height ,  ""+previewSizes.get(i).width);
                sizes.put(ret2);
            }
            ret.put("previewSizes", sizes);
            sizes = new JSONArray();
            for (int i = videoSizes.size() - 1; i >= 0; i--) {
                JSONObject ret2 = new JSONObject();
                ret2.put(""+videoSizes.get(i).height  ,  ""+videoSizes.get(i).width);
                sizes.put(ret2);
            }
            ret.put("videoSizes", sizes);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        moduleContext.success(ret, true);
    }


    /**
     * Orders sizes by width alone; heights are never compared, so two sizes of equal width count
     * as equal.
     */
    public class CameraSizeComparator implements Comparator<Camera.Size> {
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if (lhs.width == rhs.width) {
                return 0;
            } else if (lhs.width > rhs.width) {
                return 1;
            } else {
                return -1;
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 1002:
                if (resultCode == Activity.RESULT_OK && intent != null) {
                    String mediaUri = intent.getStringExtra("mediaUri");
                    int mediaType = intent.getIntExtra("mediaType", MediaItem.MediaTypeEnum.UNKNOWN.getValue());
                    int mediaRotate = intent.getIntExtra("mediaRotate", -1);
                    boolean isPortrait = intent.getBooleanExtra("isPortrait", false);
                    // This local shadows the field of the same name, so getScreenInfo never sees
                    // the value returned by the activity.
                    boolean isFrontCamera = intent.getBooleanExtra("isFrontCamera", true);
                    //处理录制结果数据

                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(mediaUri);
                    String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    Bitmap bitmap = mmr.getFrameAtTime(1000 * 1000);

                    Log.e("mparam",mediaUri);
                    // The thumbnail name is the text between the last '/' and the last '.' of the
                    // video path, so "/a/b/clip.mp4" gives "clip.png".
                    int lastPoint = mediaUri.lastIndexOf(".");
                    int lastLine = mediaUri.lastIndexOf("/") + 1;

                    bitmap = ThumbnailUtils.extractThumbnail(bitmap, 720, 1280);

                    File pictureFile = new File(DevUtils.getCachePath(mJsCallback.getContext(), ProConstants.AP_VIDEO_RECORD_PATH) + File.separator, mediaUri.substring(lastLine, lastPoint) + ".png");

                    String fileSize = "";
                    try {
                        mmr.release();
                        try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos);
                        }

                        DecimalFormat df = new DecimalFormat("###.00");//保留两位
                        Float tmpfileSize = getFileSize(new File(mediaUri)) / 1000000f;

                        fileSize = df.format(tmpfileSize);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("result", "success");
                        ret.put("fileUrl", mediaUri);
                        ret.put("filePic", pictureFile.getAbsolutePath());
                        ret.put("fileSize", fileSize);
                        // If the duration cannot be parsed, the exception is caught here, and the
                        // reply keeps the keys already written and is still sent.
                        ret.put("duration", Integer.parseInt(duration));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    mJsCallback.success(ret, true);
                }else if (resultCode == Activity.RESULT_CANCELED) {
                    JSONObject ret = new JSONObject();
                    try {
                        ret.put("result", "cancel");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mJsCallback.success(ret, true);
                }
                break;
            default:
                break;
        }
    }

    // 取得文件大小, 文件不存在时创建空文件
    private static long getFileSize(File f) throws Exception {
        long size = 0;
        if (f.exists()) {
            FileInputStream fis = new FileInputStream(f);
            try {
                size = fis.available();
            } finally {
                fis.close();
            }
        } else {
            f.createNewFile();
        }
        return size;

    }

    //递归删除目录下的所有文件及子目录下所有文件
    private void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                File f = files[i];
                deleteFile(f);
            }
        } else if (file.exists()) {
            file.delete();
        }
    }

}
