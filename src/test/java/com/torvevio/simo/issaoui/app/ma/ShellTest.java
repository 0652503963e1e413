/*
 * Checks the screen's title, the share text from the options menu and from a row's context menu,
 * and the go-to-current-track message when nothing is playing. A fresh host and screen are
 * launched before each test.
 */
package com.torvevio.simo.issaoui.app.ma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen's shell: its title, share from the options and context menus, go to current track.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    private Host host;
    private Audio236380 screen;

    @Before
    public void launch() {
        host = new Host();
        screen = host.launch();
    }

    @Test
    public void toolbarShowsTheScreenTitle() {
        assertEquals("Audio", screen.getSupportActionBar().getTitle());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheScreenName() {
        // Before any row is picked, the share names the screen.
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Audio", sharedText());

        // After row 1 is clicked and the host has run, the options-menu share names that row's
        // title.
        host.list(screen).findViewHolderForAdapterPosition(1).itemView.performClick();
        host.run();
        shadowOf(screen).clickMenuItem(R.id.share);
        assertEquals("Listening to Evening Tone", sharedText());

        // Sharing from row 2's context menu names that row, not the track picked above.
        host.contextMenu(screen, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Night Tone", sharedText());
        // An asset track has no download entries
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < entries.getCount(); i++) {
            assertFalse(entries.getItemAtPosition(i).toString().toLowerCase().contains("download"));
        }
    }

    @Test
    public void gotoCurrentTrackShowsItsToast() {
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    private String sharedText() {
        // Takes the next started activity off the queue, so each share is read once and must be an
        // ACTION_SEND intent.
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }
}
