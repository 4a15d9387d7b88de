/*
 * Runs the same two checks against four station screens through
 * ParameterizedRobolectricTestRunner, one test instance per station name and activity class. The
 * first opens track info for the first and last rows by matching the menu entry's label rather
 * than a group number, then waits for the dialog's text. The second opens and tears down a screen,
 * then listens for that station's PLAYLIST_LOADED broadcast while a second screen opens, and
 * checks the reloaded rows.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs whose path runs through these screens' own code: track info through each
 * screen's own callbacks, and the reload of a saved playlist through each screen's own manager.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio68783To68794JobsTest {

    /**
     * The name pattern labels each run with the station name; each pair goes to the constructor in
     * order.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {
            {"Radio68783", Radio68783.class}, {"Radio68788", Radio68788.class},
            {"Radio68791", Radio68791.class}, {"Radio68794", Radio68794.class},
        });
    }

    /**
     * station builds the expected row titles and the broadcast action; screenClass is the activity
     * each test builds.
     */
    private final String station;
    private final Class<? extends Activity> screenClass;

    public Radio68783To68794JobsTest(String station, Class<? extends Activity> screenClass) {
        this.station = station;
        this.screenClass = screenClass;
    }

    private static RecyclerView list(Activity screen) {
        // Lays the list out at 480 by 2000 pixels so getChildAt returns laid-out rows.
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Picks the track info entry of the row's context menu, as the screen builds it. */
    private static void showTrackInfo(Activity screen, int position) {
        // Casting to AudioListAdapter.ContextMenuListener requires each station screen to
        // implement it; one that does not throws ClassCastException here.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((AudioListAdapter.ContextMenuListener)screen).onCreateItemContextMenu(menu, position);
        String label = screen.getString(R.string.audio_context_menu_track_info);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (label.equals(item.getTitle().toString())) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        // Reaching here means the row's menu had no entry titled with the track info string.
        throw new AssertionError("no track info entry for row " + position);
    }

    private static TextView infoText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Gives null while no dialog is showing, so a wait does not read text from a closed
        // dialog.
        return dialog != null && dialog.isShowing() ? (TextView)dialog.findViewById(id) : null;
    }

    private static String infoString(int id) {
        TextView text = infoText(id);
        // An empty string for a missing view keeps runUntil conditions false until the dialog
        // appears.
        return text != null ? text.getText().toString() : "";
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheFileDescription() throws Exception {
        AppHost host = new AppHost();
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        host.run();

        showTrackInfo(screen, 0);
        // The live title may have the song after the station name, so only its start is compared.
        assertTrue(host.runUntil(() -> infoString(R.id.title_text).startsWith(station + " live")));
        assertTrue(infoString(R.id.shoutcast_text).startsWith("Stream is online"));
        assertTrue(infoString(R.id.shoutcast_text).contains("Bitrate: 128 kbps"));

        // Robolectric prepares a managed dialog only when it creates it, so the first one goes.
        screen.removeDialog(2);
        // The last row is the on-demand file, whose info carries a description and no stream
        // status.
        showTrackInfo(screen, list(screen).getAdapter().getItemCount() - 1);
        assertTrue(host.runUntil(() -> infoString(R.id.title_text).equals(station + " on demand")));
        assertEquals("A programme of " + station + " to listen to at any time", infoString(R.id.description_text));
        // infoText is not null here because the wait above already saw this dialog showing.
        assertEquals(View.GONE, infoText(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void aSavedPlaylistIsReloadedOnTheNextOpen() throws Exception {
        AppHost host = new AppHost();
        ActivityController<? extends Activity> first = Robolectric.buildActivity(screenClass).setup();
        host.run();
        // Tearing the first screen down leaves its playlist saved, which the next open should
        // reload.
        first.pause().stop().destroy();
        host.run();

        final boolean[] loaded = {false};
        // Each station has its own manager action prefix, so only this station's load answer sets
        // the flag.
        IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067." + station + ".PlaylistManager.broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loaded[0] = true;
            }
        }, filter);
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        host.run();

        assertTrue(loaded[0]);
        RecyclerView list = list(screen);
        // live, the two entries of the stand-in's playlist and the on-demand file
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(station + " live", ((TextView)list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
    }
}
