/*
 * Holds a station-list answer: a status, a total count and the stations, kept as posts.
 */
package com.calteto.xgoose.callbacks;

import com.calteto.xgoose.models.Radio;

import java.util.ArrayList;

public class CallbackRadio {

    public String status = "";
    public int count_total = 0;
    public ArrayList<Radio> posts = new ArrayList<>();
}
