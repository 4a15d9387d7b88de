package com.mivorio.dev396765.app377067;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs whose path differs on these stations: each screen's own track-info callbacks and
 * its own playlist manager's load branch.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Radio68787To68797JobsTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        return Arrays.asList(new Object[][] {
            {Radio68787.class}, {Radio68789.class}, {Radio68790.class},
            {Radio68792.class}, {Radio68793.class}, {Radio68797.class},
        });
    }

    private final Class<? extends Activity> screenClass;

    public Radio68787To68797JobsTest(Class<? extends Activity> screenClass) {
        this.screenClass = screenClass;
    }

    /**
     * RecyclerView creates no child views until it is measured and laid out, so without this
     * getChildAt would return null; 480 by 2000 pixels leaves room for every row.
     */
    private static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Returns "" when no dialog is showing or the view is missing or not visible, so runUntil
     * conditions can call it over and over without null checks.
     */
    private static String shownText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog != null && dialog.isShowing() ? (TextView)dialog.findViewById(id) : null;
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheFilesOwnInfo() throws Exception {
        AppHost host = new AppHost();
        // The class name in the title keeps a dialog from another station from matching the check
        // below.
        RadioStandIn.start().setSongTitle("Song of " + screenClass.getSimpleName());
        try {
            showsTrackInfo(host);
        } finally {
            // Restores the title "RadioStandIn" even when the check fails.
            RadioStandIn.start().setSongTitle("RadioStandIn");
        }
    }

    private void showsTrackInfo(AppHost host) throws Exception {
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        host.run();

        // Item id 0 asks for the live row; the same item is reused below with a new id.
        RoboMenuItem info = new RoboMenuItem(0);
        info.setGroupId(6);
        screen.onContextItemSelected(info);
        // Waits for the bitrate in the server status, which shows up only once the status has been
        // fetched.
        assertTrue(host.runUntil(() -> shownText(R.id.shoutcast_text).contains("128")));
        assertTrue(shownText(R.id.title_text).endsWith("Song of " + screenClass.getSimpleName()));
        ShadowDialog.getLatestDialog().dismiss();
        // Robolectric prepares a managed dialog only when it creates it, so the next one is new.
        screen.removeDialog(2);

        // the station's own on-demand file, last in the list: its title and description
        info.setItemId(list(screen).getAdapter().getItemCount() - 1);
        // Item id is the last row, the station's on-demand file.
        screen.onContextItemSelected(info);
        assertTrue(host.runUntil(() -> shownText(R.id.description_text).contains("to listen to at any time")));
    }

    @Test
    public void aPlaylistSavedOnStopIsLoadedAgain() throws Exception {
        AppHost host = new AppHost();
        ActivityController<? extends Activity> first = Robolectric.buildActivity(screenClass).setup();
        host.run();
        // Plays the second row, so the saved list has row 1 as its current item.
        list(first.get()).getChildAt(1).performClick();
        assertTrue(host.runUntil(() -> host.audioService.isPlaying()));
        // Stops playback and drops the service's playlist, so the second screen cannot take its
        // current row from the service.
        host.audioService.stopPlayback();
        host.audioService.setPlaylist(null);
        first.pause().stop().destroy();
        host.run();

        // an expanded list would have no current item; the saved one keeps row 1
        Activity second = Robolectric.buildActivity(screenClass).setup().get();
        host.run();
        assertTrue(list(second).getChildAt(1).isActivated());
    }
}
