package com.mivorio.dev396765.app377067;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The first station's jobs, run through its screen as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class Radio245832Test {
    private AppHost host;
    private ActivityController<Radio245832> controller;
    private Radio245832 screen;

    @Before
    public void open() throws Exception {
        host = new AppHost();
        controller = Robolectric.buildActivity(Radio245832.class).setup();
        screen = controller.get();
        host.run();
    }

    private RecyclerView list() {
        RecyclerView list = (RecyclerView)screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private String text(int id) {
        return ((TextView)screen.findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTitleExpandedListAndControls() {
        assertEquals("Radio245832", screen.getTitle().toString());
        RecyclerView list = list();
        // live, the two entries of the stand-in's playlist, the on-demand file and the asset
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Radio245832 live", ((TextView)list.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertNotNull(screen.findViewById(R.id.play));
        assertNotNull(screen.findViewById(R.id.seekbar));
    }

    @Test
    public void playingARowStartsTheStreamAndTheControlsFollow() {
        list().getChildAt(0).performClick();
        host.run();
        assertTrue(host.audioService.isPlaying());
        assertEquals("http://localhost:8000/live", host.audioService.getCurrentItem().uri);
        assertEquals("Radio245832 live", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }
}
