/*
 * An album-art search answer in the iTunes form: the results, each with its 100x100 artwork URL.
 */
package com.calteto.xgoose.callbacks;

import java.util.ArrayList;
import java.util.List;

public class CallbackAlbumArt {

    public int resultCount = 0;
    public List<Result> results = new ArrayList<>();

    public static class Result {
        public String artworkUrl100 = "";
    }
}
