/*
 * Shared player state: the one ExoPlayer, the station list the service plays from, the current
 * position in it, and what the service last reported about the stream.
 */
package com.calteto.xgoose.utils;

import com.calteto.xgoose.models.Radio;
import com.google.android.exoplayer2.SimpleExoPlayer;

import java.util.ArrayList;

public class Constant {

    public static SimpleExoPlayer exoPlayer;
    public static ArrayList<Radio> item_radio = new ArrayList<>();
    public static int position = 0;
    public static String metadata = "";
    public static String albumArt = "";
    public static String CURRENT_ID = null;
    public static boolean isRadioPlaying = false;
    public static boolean progressVisibility = false;
    public static boolean radio_type = true;
}
