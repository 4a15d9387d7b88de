package com.mivorio.dev396765.app377067;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host: opens the station screen named by -Dstation (Radio245832 by
 * default) with the radio stand-in running, prints what the screen shows, plays its first item and
 * prints what follows. Run it with: mvn -B test -Dtest=StationRunner [-Dstation=Radio68783]
 */
@RunWith(RobolectricTestRunner.class)
public class StationRunner {

    @Test
    public void run() throws Exception {
        String station = System.getProperty("station", "Radio245832");
        final AppHost host = new AppHost();
        Class<? extends MivorioActivity> type =
                Class.forName(getClass().getPackage().getName() + "." + station).asSubclass(MivorioActivity.class);
        MivorioActivity screen = Robolectric.buildActivity(type).setup().get();
        host.run();

        System.out.println("Screen: " + screen.getTitle());
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + (i + 1) + ". " + ((TextView)row.findViewById(android.R.id.text1)).getText()
                    + " - " + ((TextView)row.findViewById(android.R.id.text2)).getText());
        }

        list.getChildAt(0).performClick();
        host.runUntil(() -> !host.audioService.isStopped() && !host.audioService.getState().equals(AudioService.PlaybackState.Preparing));
        System.out.println("Played the first item: " + host.audioService.getState() + ", "
                + host.audioService.getCurrentItem().uri);
        System.out.println("Now playing: " + ((TextView)screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView)screen.findViewById(R.id.time_current)).getText());
    }
}
