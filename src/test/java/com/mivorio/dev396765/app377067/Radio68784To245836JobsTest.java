/*
 * Runs four checks against each of six station screens, each given by its name and activity class.
 * Before every test a fresh AppHost is made, the station's saved playlist file is deleted and the
 * screen is opened, so no test sees a list saved by an earlier one. The tests drive the screen
 * through context-menu selections and lifecycle calls, then pump the host with run or runUntil so
 * queued work finishes before anything is asserted. The track-info tests share trackInfo, which
 * selects menu group 6 for a row and returns the dialog's scroll view. The reload test edits the
 * saved file between two screen instances.
 */
package com.mivorio.dev396765.app377067;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The jobs of these stations whose path differs from the first station's: each screen's own
 * track-info callbacks (its TrackInfoDownloadListener for a live stream, its
 * TrackInfoMetadataListener for a file's tags), its own share text and its own playlist manager
 * reloading the saved list.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio68784To245836JobsTest {
    /**
     * Zero-based row of the on-demand file; the reload test expects four rows, so this is the last
     * one.
     */
    private static final int ONDEMAND_ROW = 3;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        // The first value names the test run and is also the prefix of the expected texts and of
        // the playlist file name.
        return Arrays.asList(new Object[][] {
            {"Radio245829", Radio245829.class}, {"Radio245835", Radio245835.class},
            {"Radio245836", Radio245836.class}, {"Radio68784", Radio68784.class},
            {"Radio68785", Radio68785.class}, {"Radio68786", Radio68786.class},
        });
    }

    private final String station;
    private final Class<? extends Activity> screenClass;
    private AppHost host;
    private ActivityController<? extends Activity> controller;

    public Radio68784To245836JobsTest(String station, Class<? extends Activity> screenClass) {
        this.station = station;
        this.screenClass = screenClass;
    }

    @Before
    public void open() {
        host = new AppHost();
        // Needs host to exist first, because playlistFile reads host.app.
        playlistFile().delete();
        controller = Robolectric.buildActivity(screenClass).setup();
        // Pumps the work the screen queued while starting, so tests begin with a filled list.
        host.run();
    }

    private File playlistFile() {
        return new File(host.app.getFilesDir(), station + "_playlist.json");
    }

    private String text(View root, int id) {
        return ((TextView)root.findViewById(id)).getText().toString();
    }

    /** Asks for a row's track info through the context menu and waits for the info dialog. */
    private View trackInfo(int position) throws Exception {
        Activity screen = controller.get();
        // Group 6 selects track info and the item id is the row position; the title is never read.
        screen.onContextItemSelected(new RoboMenu(screen).add(6, position, 0, "track info"));
        // Waits until a showing dialog holds the title view, so an earlier dialog, or one without
        // the info layout yet, is not taken; the test fails if this never happens.
        assertTrue(host.runUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null;
        }));
        // Callers look up the info text views inside this scroll view.
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoOfTheLiveStreamShowsTheServersStatus() throws Exception {
        RadioStandIn.start().setSongTitle("Test Song");
        View info = trackInfo(0);
        assertEquals(station + " live\n\nTest Song", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        // The status is passed as the failure message, so a mismatch shows the whole text.
        assertTrue(status, status.startsWith("Stream is online") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void trackInfoOfTheFileShowsItsTags() throws Exception {
        // The shadow retriever returns metadata only for this exact source, so the URL and the
        // empty header map have to match what the screen hands to the retriever.
        DataSource source = DataSource.toDataSource("http://localhost:8000/ondemand.mp3", new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        View info = trackInfo(ONDEMAND_ROW);
        assertEquals(station + " on demand", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        // A file has no server status, so that view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void sharingAFileAddsItsAddress() {
        Activity screen = controller.get();
        // Group 4 selects share, for the on-demand row.
        screen.onContextItemSelected(new RoboMenu(screen).add(4, ONDEMAND_ROW, 0, "share"));
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is "Listening to", the row title, then the file's address.
        assertEquals("Listening to " + station + " on demand http://localhost:8000/ondemand.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theListSavedOnStopIsReloadedOnReopening() throws Exception {
        // Taking the screen down to destroy is what saves the list; run lets the save finish
        // before the file is read.
        controller.pause().stop().destroy();
        host.run();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, playlistFile().getName());
        Playlist saved = loader.toPlaylist(host.app);
        // Marks the first item so the reopened screen can only show this title if it read the file
        // rather than building a new list.
        saved.getItem(0).title = "Saved live";
        new Playlist.PlaylistLoader(saved).save(host.app, playlistFile().getName());

        controller = Robolectric.buildActivity(screenClass).setup();
        host.run();
        RecyclerView list = (RecyclerView)controller.get().findViewById(R.id.recycler);
        // The reloaded list keeps all four rows.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Saved live", ((AudioListAdapter)list.getAdapter()).getItem(0).title);
    }
}
