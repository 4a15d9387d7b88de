/*
 * Runs two checks against every station screen listed in STATIONS, resolving each name to its
 * activity class. The first check opens the screen, expects its title to be the station name and
 * at least three rows, plays row 0 and waits until the service reports playing the live item. The
 * second plays row 3, selects refresh from the options menu and expects the service's playlist to
 * stay on index 3.
 */
package com.mivorio.dev396765.app377067;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;

/** Every station screen opens, lists its station, plays its first item and refreshes its list. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsTest {
    /**
     * Each entry has to name an activity class in this package; a station missing here is not
     * covered by these checks.
     */
    private static final String[] STATIONS = {
        "Radio68783", "Radio68784", "Radio68785", "Radio68786", "Radio68787", "Radio68788", "Radio68789",
        "Radio68790", "Radio68791", "Radio68792", "Radio68793", "Radio68794", "Radio68797", "Radio68798",
        "Radio68799", "Radio68800", "Radio68801", "Radio68802", "Radio80324", "Radio80325", "Radio80326",
        "Radio80327", "Radio80328", "Radio80329", "Radio80330", "Radio80331", "Radio80332", "Radio87039",
        "Radio116498", "Radio245829", "Radio245832", "Radio245835", "Radio245836",
        "Shoutcastradio_1602625758_067fc2a1e0", "Shoutcastradio_1602625826_6757cf9b5f",
    };

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() throws ClassNotFoundException {
        List<Object[]> screens = new ArrayList<Object[]>();
        for (String station : STATIONS) {
            screens.add(new Object[] {station, Class.forName("com.mivorio.dev396765.app377067." + station)});
        }
        return screens;
    }

    private final String station;
    private final Class<? extends Activity> screenClass;

    public StationsTest(String station, Class<? extends Activity> screenClass) {
        this.station = station;
        this.screenClass = screenClass;
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        // Rows exist as child views only after the list is measured and laid out at this fixed
        // size.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    @Test
    public void opensAndPlaysItsFirstItem() throws Exception {
        final AppHost host = new AppHost();
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        host.run();
        assertEquals(station, screen.getTitle().toString());
        RecyclerView list = list(screen);
        // At least three rows are expected.
        assertTrue(list.getAdapter().getItemCount() >= 3);

        list.getChildAt(0).performClick();
        assertTrue(host.runUntil(() -> host.audioService.isPlaying()));
        // Playing row 0 shows "<station> live" as the now-playing text.
        assertEquals(station + " live", host.audioService.getNowPlayingText());
    }

    @Test
    public void aRefreshWhilePlayingKeepsTheServiceOnItsTrack() throws Exception {
        final AppHost host = new AppHost();
        Activity screen = Robolectric.buildActivity(screenClass).setup().get();
        host.run();
        // Plays the fourth row, index 3.
        list(screen).getChildAt(3).performClick();
        assertTrue(host.runUntil(() -> host.audioService.isPlaying()));
        // Returns true only when the screen handles the refresh item.
        assertTrue(screen.onOptionsItemSelected(new RoboMenu(screen).add(0, R.id.refresh, 0, "refresh")));
        host.run();
        // After the refresh, the service's current index is still 3, the row that was playing.
        assertEquals(3, host.audioService.getPlaylist().getCurrentIndex());
    }
}
