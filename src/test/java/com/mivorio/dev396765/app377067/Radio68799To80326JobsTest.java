/*
 * Runs three checks against each of six stations known by name only; the activity class is found
 * in @Before by joining the test's package name and the station name. The track-info tests select
 * menu group 6 for a row and wait for a showing dialog with a title view. The reload test listens
 * for the screen's local PLAYLIST_LOADED broadcast, stops and restarts the screen, and expects
 * exactly one load and four rows.
 */
package com.mivorio.dev396765.app377067;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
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
 * The jobs whose path runs through each of these stations' own code: track info through the
 * screen's own helpers, and the saved playlist reloaded by the screen's own playlist manager.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio68799To80326JobsTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        // Each parameter array holds just the name; the class is looked up per test in open.
        List<Object[]> stations = new ArrayList<Object[]>();
        for (String station : Arrays.asList("Radio68799", "Radio68800", "Radio68801", "Radio80324", "Radio80325", "Radio80326")) {
            stations.add(new Object[] {station});
        }
        return stations;
    }

    private final String station;
    private AppHost host;
    private ActivityController<? extends Activity> controller;
    private Activity screen;

    public Radio68799To80326JobsTest(String station) {
        this.station = station;
    }

    @Before
    public void open() throws Exception {
        host = new AppHost();
        // Fails with ClassNotFoundException when no class has the station's name, and asSubclass
        // fails when that class is not an Activity.
        controller = Robolectric.buildActivity(Class.forName(getClass().getPackage().getName() + "." + station).asSubclass(Activity.class)).setup();
        screen = controller.get();
        host.run();
    }

    /** Picks "Track info" from a row's context menu and waits for the info dialog. */
    private Dialog trackInfo(int row) throws Exception {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        assertTrue(host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        }));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        // Reads the text whether or not the view is visible.
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
        // The title carries the station name, so a dialog filled for another station would not
        // match.
        RadioStandIn.start().setSongTitle("Song on " + station);
        Dialog dialog = trackInfo(0);
        assertTrue(text(dialog, R.id.title_text).endsWith("Song on " + station));
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfAnOnDemandFileShowsItsTitleAndDescription() throws Exception {
        // live, the two entries of the stand-in's playlist, then the on-demand file
        Dialog dialog = trackInfo(3);
        assertEquals(station + " on demand", text(dialog, R.id.title_text));
        assertEquals("A programme of " + station + " to listen to at any time", text(dialog, R.id.description_text));
    }

    @Test
    public void theListSavedOnStopIsReloadedOnRestart() {
        final List<String> loaded = new ArrayList<String>();
        // The action has to match, character for character, the one built from the package,
        // station and PlaylistManager; this test receives nothing otherwise.
        IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067." + station + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        // Adding the default category does not stop intents without categories from matching,
        // since only the intent's own categories have to be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after the screen was opened, so the load during setup is not counted and only
        // the restart's load is.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded.add(intent.getAction());
            }
        }, filter);
        // Stopping saves the list; restarting the same activity then loads it again.
        controller.stop();
        host.run();
        controller.restart();
        host.run();
        // Exactly one broadcast: the restart's load.
        assertEquals(1, loaded.size());
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
    }
}
