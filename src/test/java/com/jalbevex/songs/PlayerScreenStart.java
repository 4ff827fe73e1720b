/*
 * Launches the player screen under Robolectric with native graphics, prints the title,
 * description, status and action text of each playlist row that is attached, then lays the window
 * out at 480 by 800 pixels and saves it as a PNG screenshot.
 */
package com.jalbevex.songs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start under Robolectric (see README): launches the player screen, lets the playlist
 * load, prints the rows that it shows and writes a screenshot to target/player-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreenStart {
    @Test
    public void start() throws IOException {
        AudioplayerActivity screen = new AppHost().launch();

        RecyclerView list = (RecyclerView) screen.findViewById(R.id.track_list);
        // Only attached child rows are listed, so rows the list has not laid out are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row, R.id.track_title) + " | " + text(row, R.id.track_description)
                    + " | " + text(row, R.id.track_status) + " | " + text(row, R.id.track_action));
        }

        View window = screen.getWindow().getDecorView();
        // The decor view is measured and laid out at an exact size before drawing, so the
        // screenshot has fixed dimensions; native graphics mode makes draw produce real pixels.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or opening the stream fails.
        try (FileOutputStream out = new FileOutputStream("target/player-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/player-screen.png");
    }

    /**
     * Each id must name a TextView in the row, otherwise the cast throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
