/*
 * Runs three checks against each of eight stations, resolving each name to a class in its package
 * while the parameters are built. JUnit makes a new instance for each test, so each test gets its
 * own AppHost field and opens its own screen. trackInfo selects menu group 6 for a row and waits
 * until a support AlertDialog is showing; rowTitle reads a laid-out row's first text view. The
 * reopen test destroys a screen, checks that the saved JSON holds the live title, replaces it and
 * opens a second screen that must show the replaced title.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs whose path differs on these stations: each screen's own track-info callbacks
 * (its TrackInfoDownloadListener for a live stream's 7.html, its TrackInfoMetadataListener for a
 * file's tags) and its own playlist manager's
 * load of the saved playlist.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio80327ToShoutcastradioJobsTest {
    /**
     * Each entry has to be a class name in this package; the names are also prefixes of the
     * expected texts and of the playlist file name.
     */
    private static final String[] STATIONS = {
        "Radio80327", "Radio80328", "Radio80329", "Radio80330", "Radio80331", "Radio80332",
        "Shoutcastradio_1602625758_067fc2a1e0", "Shoutcastradio_1602625826_6757cf9b5f",
    };

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() throws ClassNotFoundException {
        List<Object[]> stations = new ArrayList<Object[]>();
        for (String station : STATIONS) {
            stations.add(new Object[] {station, Class.forName("com.mivorio.dev396765.app377067." + station)});
        }
        return stations;
    }

    private final String station;
    private final Class<? extends Activity> screenClass;
    /**
     * A new host for each test, since each test runs in its own instance.
     */
    private final AppHost host = new AppHost();

    public Radio80327ToShoutcastradioJobsTest(String station, Class<? extends Activity> screenClass) {
        this.station = station;
        this.screenClass = screenClass;
    }

    /**
     * The list is measured and laid out so its rows exist as child views; 480 by 2000 pixels
     * leaves room for every row.
     */
    private static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String rowTitle(Activity screen, int position) {
        // Lays the list out again, then reads the row's first text view; with no scrolling, the
        // child index equals the row position.
        return ((TextView)list(screen).getChildAt(position).findViewById(android.R.id.text1)).getText().toString();
    }

    /** Chooses "Track info" (group 6) in the row's context menu and waits for the info dialog. */
    private Dialog trackInfo(Activity screen, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        // instanceof is false for null, so no separate null check is needed.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView)dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        host.run();
        Dialog dialog = trackInfo(screen, 0);
        assertTrue(text(dialog, R.id.title_text).startsWith(station + " live"));
        // No song title is set, so only the title prefix and the server status are checked.
        assertTrue(text(dialog, R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfTheOnDemandFileShowsItsTitleAndDescription() throws Exception {
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        host.run();
        // Confirms that row 3 is the on-demand file before asking for its info, so a wrong list
        // order shows up here and not as a wrong dialog.
        assertEquals(station + " on demand", rowTitle(screen, 3));
        Dialog dialog = trackInfo(screen, 3);
        assertEquals(station + " on demand", text(dialog, R.id.title_text));
        assertEquals("A programme of " + station + " to listen to at any time", text(dialog, R.id.description_text));
    }

    @Test
    public void aReopenedScreenLoadsThePlaylistSavedOnStop() throws Exception {
        ActivityController<? extends Activity> first = Robolectric.buildActivity(screenClass).setup();
        host.run();
        first.pause().stop().destroy();
        host.run();
        // The destroyed activity still gives its files directory.
        File saved = new File(first.get().getFilesDir(), station + "_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8);
        // The quotes match the whole JSON string value, so a longer title containing the live
        // title is not touched; this fails if the saved file lacks the live title.
        assertTrue(json.contains("\"" + station + " live\""));
        Files.write(saved.toPath(), json.replace("\"" + station + " live\"", "\"Saved live\"").getBytes(StandardCharsets.UTF_8));

        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        host.run();
        // Row 0 shows the edited title only if the second screen loaded the file.
        assertEquals("Saved live", rowTitle(screen, 0));
    }
}
