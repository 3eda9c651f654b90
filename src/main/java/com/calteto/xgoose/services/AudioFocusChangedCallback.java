/*
 * A pair of no-argument callbacks: one for when audio focus is gained and one for when it is lost.
 */
package com.calteto.xgoose.services;

public interface AudioFocusChangedCallback {
    void onFocusGained();

    void onFocusLost();
}
