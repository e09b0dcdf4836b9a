/*
 * Callback with no arguments, used by the camera page's left and right buttons.
 */
package com.cjt2325.cameralibrary.listener;

public interface ClickListener {
    void onClick();
}
