/*
 * A one-method callback, onPositive, that takes and returns nothing.
 */
package com.calteto.xgoose.utils;

public interface OnPositiveButtonListener {
    void onPositive();
}
