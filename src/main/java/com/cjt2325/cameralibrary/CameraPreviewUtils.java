/*
 * Chooses a preview, picture or video size from the sizes the camera parameters report. Each
 * method copies the supported list, sorts it largest-first by pixel count, and walks it, comparing
 * each size's long-to-short side ratio with the screen's. A size is kept when its ratio is within
 * 0.25 of the screen's and no worse than the best so far. The walk stops early at a size that
 * matches the static surface dimensions in JCameraView. When nothing qualifies, preview and
 * picture fall back to the current setting and video to 1280x720.
 */
package com.cjt2325.cameralibrary;

import android.graphics.Point;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class CameraPreviewUtils {

    private static final String TAG = CameraPreviewUtils.class.getSimpleName();



    /**
     * Returns the chosen preview size as a Point of width and height. A null supported list
     * returns the current preview size without sorting.
     */
    public static Point getBestPreview(Camera.Parameters parameters, Point screenResolution) {
        List<Camera.Size> rawSupportedSizes = parameters.getSupportedPreviewSizes();
        if (rawSupportedSizes == null) {
            Camera.Size defaultSize = parameters.getPreviewSize();
            return new Point(defaultSize.width, defaultSize.height);
        }

        // Sort by size, descending
        List<Camera.Size> supportedPreviewSizes = new ArrayList<>(rawSupportedSizes);
        Collections.sort(supportedPreviewSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                int aPixels = a.height * a.width;
                int bPixels = b.height * b.width;
                if (bPixels < aPixels) {
                    return -1;
                }
                if (bPixels > aPixels) {
                    return 1;
                }
                return 0;
            }
        });

        double screenAspectRatio;
        // Ratios are taken long side over short side so that orientation does not matter. For
        // example, a 1080x1920 screen gives 1.777..., the same as 1920x1080.
        if (screenResolution.x > screenResolution.y) {
            screenAspectRatio = (double) screenResolution.x / (double) screenResolution.y;
        } else {
            screenAspectRatio = (double) screenResolution.y / (double) screenResolution.x;
        }



        //防止没匹配到尺寸
        Camera.Size preview = null;

        // -1 marks that no size has been accepted yet; a real diff is never negative.
        double diffs = -1;

        //判断是否可以继续遍历
        boolean goon = true;

        Iterator<Camera.Size> it = supportedPreviewSizes.iterator();
        while (it.hasNext() && goon) {
            Camera.Size supportedPreviewSize = it.next();
            int realWidth = supportedPreviewSize.width;
            int realHeight = supportedPreviewSize.height;
            double supportedAspectRatio;

            if (supportedPreviewSize.width > supportedPreviewSize.height) {
                supportedAspectRatio = (double) supportedPreviewSize.width / (double) supportedPreviewSize.height;
            } else {
                supportedAspectRatio = (double) supportedPreviewSize.height / (double) supportedPreviewSize.width;
            }
            double diff = Math.abs(supportedAspectRatio - screenAspectRatio);
            // A width equal to the surface height with a height equal to the surface width is the
            // surface size in swapped orientation.
            if (realWidth == JCameraView.mSurfaceHeight && realHeight == JCameraView.mSurfaceWidth) {
                //匹配上该尺寸，不继续遍历
                goon = false;
            }
            // The walk also ends once a size's height equals the surface width and its ratio is
            // within 0.12 of the screen's. goon is only tested at the next loop check, so the size
            // that stops the walk is still considered below.
            if (realHeight == JCameraView.mSurfaceWidth) {
                if (diff < 0.12) {
                    goon = false;
                }
            }
            // Accepts a diff within 0.25 that is no worse than the best so far, and a tie replaces
            // the earlier pick. On a 1920x1080 screen, 1920x1080 (diff 0) is taken, then 1280x720
            // (diff 0) replaces it unless the walk has stopped. 1280x960 (ratio 1.333, diff about
            // 0.444) is rejected.
            if ((diffs == -1 && diff <= 0.25) || (diffs >= diff && diff <= 0.25)) {
                diffs = diff;
                preview = supportedPreviewSize;
            }
        }
        // If no size was accepted, the camera's current preview size is returned.
        if (preview != null) {
            return new Point(preview.width, preview.height);
        } else {
            Camera.Size defaultSize = parameters.getPreviewSize();
            return new Point(defaultSize.width, defaultSize.height);
        }
    }


    /**
     * Applies the same rules to picture sizes. A null list, or no size that qualifies, returns the
     * current picture size.
     */
    public static Point getBestPicture(Camera.Parameters parameters,Point screenResolution) {
        // Follows the same steps as getBestPreview, over picture sizes.
        List<Camera.Size> rawSupportedSizes = parameters.getSupportedPictureSizes();
        if (rawSupportedSizes == null) {
            Camera.Size defaultSize = parameters.getPictureSize();
            return new Point(defaultSize.width, defaultSize.height);
        }

        // Sort by size, descending
        List<Camera.Size> supportedPictureSizes = new ArrayList<>(rawSupportedSizes);
        Collections.sort(supportedPictureSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                int aPixels = a.height * a.width;
                int bPixels = b.height * b.width;
                if (bPixels < aPixels) {
                    return -1;
                }
                if (bPixels > aPixels) {
                    return 1;
                }
                return 0;
            }
        });

        double screenAspectRatio;
        if (screenResolution.x > screenResolution.y) {
            screenAspectRatio = (double) screenResolution.x / (double) screenResolution.y;
        } else {
            screenAspectRatio = (double) screenResolution.y / (double) screenResolution.x;
        }


        //防止没匹配到尺寸
        Camera.Size picture = null;

        double diffs = -1;

        //判断是否可以继续遍历
        boolean goon = true;

        Iterator<Camera.Size> it = supportedPictureSizes.iterator();
        while (it.hasNext() && goon) {
            Camera.Size supportedPictureSize = it.next();

            int realWidth = supportedPictureSize.width;
            int realHeight = supportedPictureSize.height;
            double supportedAspectRatio;

            if(supportedPictureSize.width>supportedPictureSize.height){
                supportedAspectRatio = (double) supportedPictureSize.width / (double) supportedPictureSize.height;
            }else{
                supportedAspectRatio = (double) supportedPictureSize.height / (double) supportedPictureSize.width;
            }
            double diff = Math.abs(supportedAspectRatio - screenAspectRatio);
            if(realWidth == JCameraView.mSurfaceHeight&&realHeight == JCameraView.mSurfaceWidth){
                //匹配上该尺寸，不继续遍历
                goon = false;
            }
            if (realHeight == JCameraView.mSurfaceWidth) {
                if (diff < 0.12) {
                    goon = false;
                }
            }


            if ((diffs == -1 && diff <= 0.25) || (diffs >= diff && diff <= 0.25)) {
                diffs = diff;
                picture = supportedPictureSize;
            }
        }
        if (picture != null) {

            return new Point(picture.width, picture.height);
        }

        Camera.Size defaultSize = parameters.getPictureSize();

        return new Point(defaultSize.width, defaultSize.height);
    }

    /**
     * Works like getBestPreview over video sizes, but a null list or no accepted size yields a
     * fixed 1280x720.
     */
    public static Point getBestVideo(Camera.Parameters parameters,Point screenResolution) {
        List<Camera.Size> rawSupportedSizes = parameters.getSupportedVideoSizes();
        if (rawSupportedSizes == null) {
            return new Point(1280,720);
        }

        // Sort by size, descending
        List<Camera.Size> supportedVideoSizes = new ArrayList<>(rawSupportedSizes);
        Collections.sort(supportedVideoSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size a, Camera.Size b) {
                int aPixels = a.height * a.width;
                int bPixels = b.height * b.width;
                if (bPixels < aPixels) {
                    return -1;
                }
                if (bPixels > aPixels) {
                    return 1;
                }
                return 0;
            }
        });


        double screenAspectRatio;
        if (screenResolution.x > screenResolution.y) {
            screenAspectRatio = (double) screenResolution.x / (double) screenResolution.y;
        } else {
            screenAspectRatio = (double) screenResolution.y / (double) screenResolution.x;
        }



        //防止没匹配到尺寸
        Camera.Size video = null;

        double diffs = -1;

        //判断是否可以继续遍历
        boolean goon = true;

        Iterator<Camera.Size> it = supportedVideoSizes.iterator();
        while (it.hasNext() && goon) {
            Camera.Size supportedVideoSize = it.next();

            int realWidth = supportedVideoSize.width;
            int realHeight = supportedVideoSize.height;

            // Sizes under 76800 pixels are removed from the sorted copy and never compared. For
            // example, 320x200 (64000) is dropped while 320x240 (76800) stays. The list is
            // largest-first, so every size after the first dropped one is dropped too.
            if(realWidth*realHeight<76800){
                it.remove();
                continue;
            }
            double supportedAspectRatio;

            if(supportedVideoSize.width>supportedVideoSize.height){
                supportedAspectRatio = (double) supportedVideoSize.width / (double) supportedVideoSize.height;
            }else{
                supportedAspectRatio = (double) supportedVideoSize.height / (double) supportedVideoSize.width;
            }
            double diff = Math.abs(supportedAspectRatio - screenAspectRatio);

            if(realWidth == JCameraView.mSurfaceHeight&&realHeight == JCameraView.mSurfaceWidth){
                //匹配上该尺寸，不继续遍历
                goon = false;
            }
            if (realHeight == JCameraView.mSurfaceWidth) {
                if (diff < 0.12) {
                    goon = false;
                }
            }

            if ((diffs == -1 && diff <= 0.25) || (diffs >= diff && diff <= 0.25)) {
                diffs = diff;
                video = supportedVideoSize;
            }
        }
        if (video != null) {

            return new Point(video.width, video.height);
        }

        return new Point(1280,720);
    }

}
