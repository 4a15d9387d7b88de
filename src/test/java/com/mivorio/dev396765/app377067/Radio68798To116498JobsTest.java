/*
 * Runs three checks against each of four station screens, each given by name and class. Before
 * each test the screen is opened and the host pumped, and the activity is kept so the playlist
 * test can restart that same instance. trackInfo selects menu group 6 for a row and waits for a
 * showing dialog that holds the title view. text returns "" for a view that is not visible, so a
 * hidden status compares equal to the empty string. The playlist test stops the screen, rewrites
 * the saved JSON and restarts it, expecting the edited title.
 */
package com.mivorio.dev396765.app377067;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs whose path differs on these stations: each screen's own track-info callbacks
 * and tasks, and its own playlist manager's save and reload.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio68798To116498JobsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {
            {"Radio68798", Radio68798.class}, {"Radio68802", Radio68802.class},
            {"Radio87039", Radio87039.class}, {"Radio116498", Radio116498.class},
        });
    }

    private final String station;
    private final Class<? extends Activity> screenClass;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    /**
     * Kept across the restart in the playlist test, because restart reuses this activity.
     */
    private Activity screen;

    public Radio68798To116498JobsTest(String station, Class<? extends Activity> screenClass) {
        this.station = station;
        this.screenClass = screenClass;
    }

    @Before
    public void open() {
        host = new AppHost();
        controller = Robolectric.buildActivity(screenClass).setup();
        screen = controller.get();
        host.run();
    }

    /**
     * Looked up on every call, and cast so items can be read by position.
     */
    private AudioListAdapter adapter() {
        return (AudioListAdapter)((RecyclerView)screen.findViewById(R.id.recycler)).getAdapter();
    }

    /** Asks for the track info of a row, as its context menu does, and waits for the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // Requires the dialog to exist, to hold the info layout and to be showing.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = (TextView)dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServerStatus() throws Exception {
        RadioStandIn.start().setSongTitle("Test Song");
        Dialog dialog = trackInfo(0);
        // Start and end are checked separately, so the separator between item title and song title
        // is not fixed by this test.
        assertTrue(text(dialog, R.id.title_text).startsWith(station + " live"));
        assertTrue(text(dialog, R.id.title_text).endsWith("Test Song"));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("128"));
    }

    @Test
    public void trackInfoOfAFileShowsItsTitleAndDescription() throws Exception {
        // The last row is the station's on-demand file.
        Dialog dialog = trackInfo(adapter().getItemCount() - 1);
        assertEquals(station + " on demand", text(dialog, R.id.title_text));
        assertEquals("A programme of " + station + " to listen to at any time", text(dialog, R.id.description_text));
        // An empty string here means the status view is hidden for a file.
        assertEquals("", text(dialog, R.id.shoutcast_text));
    }

    @Test
    public void playlistIsSavedOnStopAndReloadedOnRestart() throws Exception {
        // Stops without destroying; run lets the save finish before the file is read.
        controller.pause().stop();
        host.run();
        // The saved file is marked, so the list shown after the restart must come from it.
        Path saved = new File(screen.getFilesDir(), station + "_playlist.json").toPath();
        String json = new String(Files.readAllBytes(saved), "UTF-8");
        // Replaces every occurrence of "<station> live" in the saved text, so the new title can
        // only come from the file.
        Files.write(saved, json.replace(station + " live", "Saved live").getBytes("UTF-8"));

        // Restart takes the same activity through restart, start and resume, which reloads the
        // list.
        controller.restart();
        host.run();
        assertEquals("Saved live", adapter().getItem(0).title);
        // The edited list still has four rows.
        assertEquals(4, adapter().getItemCount());
    }
}
