/*
 * Holds the name of the cache folder for recorded videos.
 */
package com.telrovik.video.config.constants;

public class ProConstants {

    // 录制视频的缓存目录名
    public static final String AP_VIDEO_RECORD_PATH = "videoRecord";
}
