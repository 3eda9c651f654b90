/*
 * A one-method callback, onNegative, that takes and returns nothing.
 */
package com.calteto.xgoose.utils;

public interface OnNegativeButtonListener {
    void onNegative();
}
