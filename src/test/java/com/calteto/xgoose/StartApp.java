/*
 * Runs the app once in Robolectric with native graphics at a fixed phone size and saves a picture
 * of the result. It starts Host, launches MainActivity, waits for the radio list to fill, taps the
 * first station, and waits for the shared player to play and the metadata to contain " - ". It
 * then draws the window's decor view into a bitmap, writes it as a PNG and prints each stage. The
 * waits' results are not checked, so a slow stage still gets printed and captured.
 */
package com.calteto.xgoose;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calteto.xgoose.activities.MainActivity;
import com.calteto.xgoose.utils.Constant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (README): the stand-in server, then MainActivity in Robolectric through its real
 * startup; the first station is tapped and played. Writes target/screens/main.png and prints
 * what the screen shows. Run by name only: no surefire pattern matches it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void main() throws Exception {
        Host.start(Host.DATA);
        System.out.println("stand-in server: " + Host.server.baseUrl());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The radio fragment's view is taken right after setup; names appear only once data
        // arrives, hence the wait that follows.
        View stations = activity.getSupportFragmentManager().findFragmentByTag("radio").getView();
        Host.runUntil(() -> !MainActivityTest.shownNames(stations).isEmpty(), 20000);
        System.out.println("stations shown: " + MainActivityTest.shownNames(stations));

        RecyclerView list = stations.findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        TextView title = activity.findViewById(R.id.txt_metadata);
        // Constant.exoPlayer is the shared player; the wait allows up to 30 s for it to play and
        // for the title to contain " - ".
        Host.runUntil(() -> Constant.exoPlayer != null && Constant.exoPlayer.isPlaying()
                && title.getText().toString().contains(" - "), 30000);
        System.out.println("playing: " + ((TextView) activity.findViewById(R.id.txt_radio_name)).getText()
                + " | now playing: " + title.getText()
                + " | player playing: " + (Constant.exoPlayer != null && Constant.exoPlayer.isPlaying()));
        // A longer idle lets pending layout and drawing settle before the capture.
        Host.idle(500);

        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the w360dp-h640dp-xhdpi
        // qualifiers fix.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/main.png");
        // Creates target/screens when it is absent; the result of mkdirs is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
        // The class has no tearDown, so Host is stopped here at the end of the run.
        Host.stop();
    }
}
