/*
 * Drives the Radio245832 activity through Robolectric as a user would and checks the effects on
 * the audio service, dialogs, toasts, shared preferences, started intents and the playlist
 * manager. Each test begins with a new AppHost and deletes the saved playlist file before a fully
 * set-up screen opens, so no test reloads a list saved by an earlier one. Helpers feed clicks,
 * option items and context items straight into the activity and then call host.run so service and
 * broadcast work completes before assertions. Row constants rely on the expanded order: live
 * stream, two entries from the station's playlist link, on-demand file, asset.
 */
package com.mivorio.dev396765.app377067;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The first station's jobs, run through its screen as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class Radio245832Test {
    /**
     * The audio service's current item and the share text are compared against these URIs.
     */
    private static final String LIVE = "http://localhost:8000/live";
    private static final String ONDEMAND = "http://localhost:8000/ondemand.mp3";
    /**
     * Row indices in the expanded five-row list, with the live stream at 0 and the two expanded
     * entries at 1 and 2.
     */
    private static final int ONDEMAND_ROW = 3;
    private static final int ASSET_ROW = 4;

    private AppHost host;
    private ActivityController<Radio245832> controller;
    private Radio245832 screen;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        new File(host.app.getFilesDir(), "Radio245832_playlist.json").delete();
        // setup() runs create, start, postCreate, resume and visible, so the screen binds to its
        // service before host.run lets binding and playlist work finish.
        controller = Robolectric.buildActivity(Radio245832.class).setup();
        screen = controller.get();
        host.run();
    }

    private RecyclerView list() {
        // Measures and lays out the list at 480 by 2000 pixels so its rows exist as children;
        // without layout getChildAt returns null, and 2000 is tall enough to reach row 4.
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private String text(View root, int id) {
        // A missing id gives a null view and so a NullPointerException here.
        return ((TextView)root.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    private boolean option(int id) {
        // Builds a RoboMenu item with only the given id and returns whether onOptionsItemSelected
        // handled it.
        boolean handled = screen.onOptionsItemSelected(new RoboMenu(screen).add(0, id, 0, "option"));
        host.run();
        return handled;
    }

    private void contextAction(int group, int position) {
        // Passes the action as the item's group and the row as its item id, which is how the
        // screen reads context selections here.
        screen.onContextItemSelected(new RoboMenu(screen).add(group, position, 0, "action"));
        host.run();
    }

    /** Asks for a row's track info and waits for the info dialog. */
    private View trackInfo(int position) throws Exception {
        // Group 6 is the track info action; the wait needs the flag, a showing dialog and its
        // title view, because the dialog may be filled after the action returns.
        contextAction(6, position);
        assertTrue(host.runUntil(() -> screen.showingTrackInfo && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null));
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        assertEquals("Radio245832", screen.getTitle().toString());
        RecyclerView list = list();
        // live, the two entries of the stand-in's playlist, the on-demand file and the asset
        assertEquals(5, list.getAdapter().getItemCount());
        // getChildAt works only because list() has already laid the rows out.
        assertEquals("Radio245832 live", text(list.getChildAt(0), android.R.id.text1));
        assertEquals("Radio245832 asset", text(list.getChildAt(ASSET_ROW), android.R.id.text1));
        assertNotNull(screen.findViewById(R.id.play));
        assertNotNull(screen.findViewById(R.id.seekbar));
    }

    @Test
    public void playingARowStartsTheStreamAndTheControlsFollow() {
        // Clicking row 0 plays the live stream; host.run lets the service start before its state
        // and the swapped play and pause buttons are checked.
        list().getChildAt(0).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals(LIVE, host.audioService.getCurrentItem().uri);
        assertEquals("Radio245832 live", text(screen.getWindow().getDecorView(), R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseResumeNextPreviousAndStop() {
        list().getChildAt(0).performClick();
        host.run();
        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        // From the live row next moves to index 1 and keeps playing; prev returns to the live
        // stream.
        click(R.id.next);
        assertEquals(1, host.audioService.getPlaylist().getCurrentIndex());
        assertTrue(host.audioService.isPlaying());
        click(R.id.prev);
        assertEquals(LIVE, host.audioService.getCurrentItem().uri);
        click(R.id.stop);
        assertTrue(host.audioService.isStopped());
        // After stop the elapsed time reads 0:00 again.
        assertEquals("0:00", text(screen.getWindow().getDecorView(), R.id.time_current));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void controlsFitAPhoneAndTintedButtonsShowTheirWord() {
        // On a 360dp-wide xhdpi screen, 720 pixels, each control must be at least as wide as its
        // drawable and end inside the window.
        int width = screen.getWindow().getDecorView().getWidth();
        for (int id : new int[] {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.stop, R.id.next, R.id.indicator_repeat}) {
            ImageView control = (ImageView)screen.findViewById(id);
            int[] at = new int[2];
            control.getLocationOnScreen(at);
            assertTrue(control.getWidth() >= control.getDrawable().getIntrinsicWidth() && at[0] + control.getWidth() <= width);
        }
        // applyColors tints stop with the text colour: the word must still differ from its ground
        View stop = screen.findViewById(R.id.stop);
        Bitmap bitmap = Bitmap.createBitmap(stop.getWidth(), stop.getHeight(), Bitmap.Config.ARGB_8888);
        stop.draw(new Canvas(bitmap));
        int tint = ((TextView)screen.findViewById(R.id.time_current)).getCurrentTextColor();
        int tinted = 0;
        // Samples the middle row of stop across its central half; with a 96-pixel button that is x
        // 24 to 71, 48 samples, and between 1 and 47 must exactly equal the text colour, so the
        // word is drawn in the tint over a different ground.
        for (int x = stop.getWidth() / 4; x < stop.getWidth() * 3 / 4; x++) {
            tinted += bitmap.getPixel(x, stop.getHeight() / 2) == tint ? 1 : 0;
        }
        assertTrue(tinted > 0 && tinted < stop.getWidth() / 2);
    }

    @Test
    public void trackInfoOfALiveStreamShowsTheServersStatus() throws Exception {
        // The song title set on RadioStandIn reaches the live row's info dialog, after a blank
        // line under the row title.
        RadioStandIn.start().setSongTitle("Test Song");
        View info = trackInfo(0);
        assertEquals("Radio245832 live\n\nTest Song", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online"));
        // The status text must report the server as online and list its max listeners and bitrate.
        assertTrue(status, status.contains("Max listeners: 100") && status.contains("Bitrate: 128 kbps"));
        assertEquals("The live stream of Radio245832", text(info, R.id.description_text));
    }

    @Test
    public void trackInfoOfAFileShowsItsTagsTitleAndDescription() throws Exception {
        // Tags are registered per data source built from ONDEMAND with no headers; the dialog
        // shows them only when the screen looks up that same key.
        DataSource source = DataSource.toDataSource(ONDEMAND, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        View info = trackInfo(ONDEMAND_ROW);
        assertEquals("Radio245832 on demand", text(info, R.id.title_text));
        assertEquals("The Band", text(info, R.id.artist_text));
        assertEquals("1999", text(info, R.id.year_text));
        // No album was registered and a file has no server status, so both views are hidden rather
        // than left empty.
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheBundledAssetReadsTheAssetFile() throws Exception {
        View info = trackInfo(ASSET_ROW);
        assertEquals("Radio245832 asset", text(info, R.id.title_text));
        assertEquals("A short sound bundled with Radio245832", text(info, R.id.description_text));
        // the asset opened: its tags were read rather than the open-failure path taken
        assertFalse(org.robolectric.shadows.ShadowLog.getLogsForTag("Analytics").toString().contains("AssetFileDescriptor"));
    }

    @Test
    public void aScreenLeftBeforeItsServiceConnectsReleasesTheBinding() {
        // A second screen created and started but never resumed adds one binding; stopping it must
        // unbind, restoring the count.
        int before = shadowOf(host.app).getBoundServiceConnections().size();
        ActivityController<Radio245832> second = Robolectric.buildActivity(Radio245832.class).create().start();
        assertEquals(before + 1, shadowOf(host.app).getBoundServiceConnections().size());
        second.stop();
        assertEquals(before, shadowOf(host.app).getBoundServiceConnections().size());
    }

    @Test
    public void sharingSendsTheCurrentOrChosenTrackAsText() {
        // With nothing playing, sharing from the menu sends only the station name.
        option(R.id.share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Radio245832", share.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 on the on-demand row shares that row's title and URI.
        contextAction(4, ONDEMAND_ROW);
        assertEquals("Listening to Radio245832 on demand " + ONDEMAND,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // Once the live row plays, the menu share uses the current track instead of the station
        // name.
        list().getChildAt(0).performClick();
        host.run();
        option(R.id.share);
        assertEquals("Listening to Radio245832 live " + LIVE,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatModesAreAppliedAndKept() {
        // Each mode change shows a toast and is stored in the AudioActivity preferences under
        // PLAYLIST_MODE or REPEAT_MODE.
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        android.content.SharedPreferences prefs = screen.getSharedPreferences("com.mivorio.dev396765.app377067.AudioActivity", Context.MODE_PRIVATE);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

        assertTrue(option(R.id.repeat_mode_all));
        assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
        // From ALL_TRACKS the repeat indicator goes to OFF and then to repeating the current song,
        // the order these toasts show.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void refreshExpandsAgainAndASavedListIsReloadedWithoutExpanding() {
        // delivered records the service actions sent; clearing it first leaves only what refresh
        // sends.
        host.delivered.clear();
        assertTrue(option(R.id.refresh));
        assertTrue(host.delivered.contains("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.action.EXPAND"));
        // After refresh the manager reports SAVED and the row count stays at 5.
        assertEquals(PlaylistStatus.SAVED, Radio245832_PlaylistManager.readStatus(screen));
        assertEquals(5, list().getAdapter().getItemCount());

        // The first screen saved its list, so the new screen's first action is LOAD and no EXPAND
        // follows.
        controller.pause().stop().destroy();
        host.run();
        host.delivered.clear();
        screen = Robolectric.buildActivity(Radio245832.class).setup().get();
        host.run();
        assertEquals("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.action.LOAD", host.delivered.get(0));
        assertFalse(host.delivered.contains("com.mivorio.dev396765.app377067.Radio245832.PlaylistManager.action.EXPAND"));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        // With nothing played yet the option is still handled, answering with a toast.
        assertTrue(option(R.id.goto_current_track));
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ringtoneEntriesStayOffButTheRingtoneServiceSetsASound() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // Only share and track info entries, groups 4 and 6, may appear in the row's context menu.
        screen.onCreateItemContextMenu(menu, ONDEMAND_ROW);
        for (int i = 0; i < menu.size(); i++) {
            int group = menu.getItem(i).getGroupId();
            assertTrue("group " + group, group == 4 || group == 6);
        }

        // Holds the action of the RINGTONE_SET broadcast, which arrives once the service has set
        // the sound.
        final String[] set = new String[1];
        IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_SET");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(screen).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                set[0] = intent.getAction();
            }
        }, filter);
        // The service is started directly with an AudioItem for the on-demand file and the
        // notification type, since no menu entry offers it.
        Intent intent = new Intent(screen, SetRingtoneService.class)
                .putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.AUDIO_ITEM", new AudioItem(ONDEMAND, "t", "d", AudioItem.TrackType.FILE))
                .putExtra("com.mivorio.dev396765.app377067.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
        screen.startService(intent);
        host.run();
        assertNotNull(set[0]);
        // The default notification sound now points at a URI ending in the file's name.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION).toString().endsWith("ondemand.mp3"));
    }
}
