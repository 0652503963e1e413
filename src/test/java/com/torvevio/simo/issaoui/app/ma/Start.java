/*
 * Launches the screen once and prints its title, the rows the list has laid out, the now-playing
 * title, the times, the seek bar state and which button shows; it asserts nothing.
 */
package com.torvevio.simo.issaoui.app.ma;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (left out of the test suite): launches Audio236380 from the manifest's launcher
 * intent in Robolectric, the app's host, and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Host host = new Host();
        Audio236380 screen = host.launch();
        System.out.println("== " + screen.getSupportActionBar().getTitle());
        RecyclerView list = host.list(screen);
        // Only laid-out children are walked, so rows outside the visible list are not printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // An activated row is marked with " > ".
            System.out.println((row.isActivated() ? " > " : "   ")
                    + ((TextView) row.findViewById(R.id.row_title)).getText());
        }
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Shows "play" when the play button is visible and "pause" otherwise.
        System.out.println("now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText()
                + "  seek bar " + (seekBar.isEnabled() ? "on" : "off")
                + "  [" + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause") + "]");
    }
}
