/*
 * Static helpers shared by the screens and the player service: network checks, the next or
 * previous station position, main-looper posting, theme and system-bar handling, and the list
 * padding that keeps rows clear of the mini player.
 */
package com.calteto.xgoose.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.calteto.xgoose.R;
import com.calteto.xgoose.database.prefs.SharedPref;

public class Tools {

    /**
     * Made at class load on the main looper, so postDelayed runs its work on the main thread
     * whatever thread calls it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static boolean isConnect(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as not connected, and so does a missing active
        // network.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnect(context);
    }

    /**
     * Moves Constant.position to the next or previous station of Constant.item_radio, wrapping
     * around at either end.
     */
    public static int getPosition(boolean next) {
        int size = Constant.item_radio.size();
        if (size > 0) {
            // Adding size undoes Java's negative remainder. With size 5, next from 4 gives 0, and
            // previous from 0 gives (-1 % 5 + 5) % 5 = 4. An empty list leaves position unchanged.
            Constant.position = ((next ? Constant.position + 1 : Constant.position - 1) % size + size) % size;
        }
        return Constant.position;
    }

    public static void postDelayed(Runnable runnable, long delayMillis) {
        MAIN.postDelayed(runnable, delayMillis);
    }

    public static String getUserAgent() {
        // Uses the system's http.agent property, or "XGooseRadio" when that property is absent.
        return System.getProperty("http.agent", "XGooseRadio");
    }

    /**
     * The bottom padding a list needs to stay clear of the mini player: its height while it is
     * shown, otherwise nothing.
     */
    public static int getMiniPlayerBottomPadding(Activity activity) {
        View miniPlayer = activity.findViewById(R.id.lyt_collapse);
        if (miniPlayer == null || miniPlayer.getVisibility() != View.VISIBLE) {
            return 0;
        }
        int height = miniPlayer.getHeight();
        // Before layout the height is still 0, so the mini_player_height dimension is used
        // instead.
        return height > 0 ? height : activity.getResources().getDimensionPixelSize(R.dimen.mini_player_height);
    }

    public static void applyTopSystemBarInsets(View view) {
        applySystemBarInsets(view, true);
    }

    public static void applyBottomSystemBarInsets(View view) {
        applySystemBarInsets(view, false);
    }

    private static void applySystemBarInsets(View view, boolean top) {
        if (view == null) {
            return;
        }
        // These are captured once, so each inset dispatch adds the bar size to the original
        // padding rather than stacking. With a top padding of 8 and a status bar of 24, the top
        // padding is always 32.
        final int initialTop = view.getPaddingTop();
        final int initialBottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Only one edge is changed, and the other three keep their current padding.
            v.setPadding(v.getPaddingLeft(), top ? initialTop + bars.top : v.getPaddingTop(),
                    v.getPaddingRight(), top ? v.getPaddingBottom() : initialBottom + bars.bottom);
            // The insets are returned unconsumed, so the view's children still receive them.
            return insets;
        });
        // Requests a pass so the listener also runs when insets were dispatched before it was set.
        ViewCompat.requestApplyInsets(view);
    }

    public static void applyTheme(Activity activity) {
        activity.setTheme(new SharedPref(activity).getIsDarkTheme() ? R.style.AppDarkTheme : R.style.AppLightTheme);
    }

    public static void enableEdgeToEdge(Activity activity) {
        // Content then draws under the system bars, and views are padded back with
        // applyTopSystemBarInsets or applyBottomSystemBarInsets.
        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);
    }

    public static void setNavigation(Activity activity) {
        boolean dark = new SharedPref(activity).getIsDarkTheme();
        Window window = activity.getWindow();
        window.setStatusBarColor(ContextCompat.getColor(activity, dark ? R.color.color_dark_status_bar : R.color.color_light_status_bar));
        window.setNavigationBarColor(ContextCompat.getColor(activity, dark ? R.color.color_dark_background : R.color.color_light_background));
    }
}
