/*
 * Carries the camera screen's settings: record-time limits and text, icons and visibility flags,
 * JSON option blocks, and the module context. Getters substitute a default for a value that was
 * never set, either the caller's defValue or a new empty JSONObject.
 */
package com.cjt2325.cameralibrary;

import android.graphics.drawable.Drawable;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

public class PageParam {

    /**
     * This field is primitive, so an unset minimum reads as 0.
     */
    private int MinRecordTime;
    private String MinTimeText;
    /**
     * Boxed fields such as this one stay null until their setter runs, which lets the getters tell
     * unset from zero. Once set, they cannot be cleared back to null.
     */
    private Integer MaxRecordTime;
    private JSONObject recordInfo;
    private Drawable backIcon;
    private Integer backShow;
    private Drawable cameraIcon;
    private Integer cameraShow;
    private JSONObject cameraInfo;
    private JSONObject foucsInfo;
    private JSONObject confirmInfo;
    private JSONObject cancelInfo;
    private JSONObject videoInfo;
    private UZModuleContext moduleContext;

    public PageParam() {
    }

    public int getMinRecordTime() {
        return MinRecordTime;
    }

    public void setMinRecordTime(int minRecordTime) {
        MinRecordTime = minRecordTime;
    }

    public String getMinTimeText() {
        return MinTimeText;
    }

    public void setMinTimeText(String minTimeText) {
        MinTimeText = minTimeText;
    }

    /**
     * Returns defValue only while no maximum has been set. getMaxRecordTime(10) gives 10 before
     * setMaxRecordTime(0) and 0 after it.
     */
    public int getMaxRecordTime(int defValue) {
        return MaxRecordTime != null ? MaxRecordTime : defValue;
    }

    public void setMaxRecordTime(int maxRecordTime) {
        MaxRecordTime = maxRecordTime;
    }

    public JSONObject getRecordInfo() {
        // An unset block yields a new empty JSONObject on each call, so anything put into it is
        // not kept.
        return recordInfo != null ? recordInfo : new JSONObject();
    }

    public void setRecordInfo(JSONObject recordInfo) {
        this.recordInfo = recordInfo;
    }

    public Drawable getBackIcon(Drawable defValue) {
        return backIcon != null ? backIcon : defValue;
    }

    public void setBackIcon(Drawable backIcon) {
        this.backIcon = backIcon;
    }

    public int getBackShow(int defValue) {
        return backShow != null ? backShow : defValue;
    }

    public void setBackShow(int backShow) {
        this.backShow = backShow;
    }

    public Drawable getCameraIcon(Drawable defValue) {
        return cameraIcon != null ? cameraIcon : defValue;
    }

    public void setCameraIcon(Drawable cameraIcon) {
        this.cameraIcon = cameraIcon;
    }

    public int getCameraShow(int defValue) {
        return cameraShow != null ? cameraShow : defValue;
    }

    public void setCameraShow(int cameraShow) {
        this.cameraShow = cameraShow;
    }

    public JSONObject getCameraInfo() {
        return cameraInfo != null ? cameraInfo : new JSONObject();
    }

    public void setCameraInfo(JSONObject cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    public JSONObject getFoucsInfo() {
        return foucsInfo != null ? foucsInfo : new JSONObject();
    }

    public void setFoucsInfo(JSONObject foucsInfo) {
        this.foucsInfo = foucsInfo;
    }

    public JSONObject getConfirmInfo() {
        return confirmInfo != null ? confirmInfo : new JSONObject();
    }

    public void setConfirmInfo(JSONObject confirmInfo) {
        this.confirmInfo = confirmInfo;
    }

    public JSONObject getCancelInfo() {
        return cancelInfo != null ? cancelInfo : new JSONObject();
    }

    public void setCancelInfo(JSONObject cancelInfo) {
        this.cancelInfo = cancelInfo;
    }

    public JSONObject getVideoInfo() {
        return videoInfo != null ? videoInfo : new JSONObject();
    }

    public void setVideoInfo(JSONObject videoInfo) {
        this.videoInfo = videoInfo;
    }

    public UZModuleContext getUZModuleContext() {
        // Unlike the other getters, this one returns null when no context has been set.
        return moduleContext;
    }

    public void setUZModuleContext(UZModuleContext moduleContext) {
        this.moduleContext = moduleContext;
    }
}
