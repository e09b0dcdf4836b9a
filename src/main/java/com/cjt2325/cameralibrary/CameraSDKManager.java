/*
 * Holds one process-wide PageParam behind a lazily created singleton, so the camera screens and
 * their caller share the same settings until release discards the instance.
 */
package com.cjt2325.cameralibrary;

import android.content.Context;

public class CameraSDKManager {


    private static CameraSDKManager instance = null;

    private Context mContext;


    private PageParam pageParam;


    private CameraSDKManager() {
        pageParam = new PageParam();
    }


    /**
     * The lock is only taken while no instance exists; the second null check stops two threads
     * from both creating one.
     */
    public static CameraSDKManager getInstance() {
        if (instance == null) {
            synchronized (CameraSDKManager.class) {
                if (instance == null) {
                    instance = new CameraSDKManager();
                }
            }
        }
        return instance;
    }

    public PageParam getPageParam() {
        return pageParam;
    }

    public void setPageParam(PageParam pageParam) {
        this.pageParam = pageParam;
    }

    /**
     * After release, the next getInstance builds a new instance with a fresh PageParam that has
     * nothing set.
     */
    public static void release() {
        synchronized (CameraSDKManager.class) {
            if (instance != null) {
                instance.mContext = null;
                instance = null;
            }
        }
    }

}
