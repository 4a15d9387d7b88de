/*
 * Builds the app's shared views inside a Robolectric activity themed with AppTheme and checks how
 * they behave. SlidingPanel's duration is read back by reflection.
 * SelectiveDividerItemDecoration's offsets come from a laid-out three-row list, and an unknown
 * orientation is rejected. ScrimInsetsFrameLayout must consume insets and paint them red. Each
 * test builds its own activity through activity().
 */
package com.mivorio.dev396765.app377067;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The shared views, built from the app's resources as a layout would build them. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /**
     * The theme is set before any view is built, so themed attributes and the dimensions the tests
     * read resolve against AppTheme.
     */
    private static Activity activity() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        activity.setTheme(R.style.AppTheme);
        return activity;
    }

    private static int duration(SlidingPanel panel) throws Exception {
        // duration is private, so it is read by reflection. Renaming that field makes this helper
        // throw NoSuchFieldException.
        Field field = SlidingPanel.class.getDeclaredField("duration");
        field.setAccessible(true);
        return field.getInt(panel);
    }

    @Test
    public void slidingPanelReadsItsDurationAttributeWith300WhenAbsent() throws Exception {
        Activity activity = activity();
        AttributeSet set = Robolectric.buildAttributeSet().addAttribute(R.attr.panelDuration, "450").build();
        assertEquals(450, duration(new SlidingPanel(activity, set)));
        // An attribute set with no panelDuration entry must fall back to 300.
        assertEquals(300, duration(new SlidingPanel(activity, Robolectric.buildAttributeSet().build())));
    }

    /**
     * Reports a fixed divider opt-in through DividerAware. offsets(true) gives every row one of
     * these, and offsets(false) gives plain holders instead.
     */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        final boolean divider;

        Holder(View view, boolean divider) {
            super(view);
            this.divider = divider;
        }

        @Override
        public boolean isDividerEnabled() {
            return divider;
        }
    }

    /**
     * Returns the decoration's offsets for the three children, in adapter order.
     */
    private static Rect[] offsets(final boolean dividerAware) {
        Activity activity = activity();
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                return dividerAware ? new Holder(row, true) : new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // An exact 100×500 size fits all three 10-px rows, so measure and layout attach every
        // child. Without them, getChildAt would return null.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 100, 500);
        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
        Rect[] rects = new Rect[3];
        for (int i = 0; i < 3; i++) {
            rects[i] = new Rect();
            // Each row gets its own Rect, so an offset left from one row cannot leak into the
            // next.
            decoration.getItemOffsets(rects[i], recycler.getChildAt(i), recycler, new RecyclerView.State());
        }
        return rects;
    }

    @Test
    public void dividerDecorationOffsetsOnlyTheEdgesOfPlainRows() {
        int padding = activity().getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect[] rects = offsets(false);
        // Plain rows get padding only at the list's edges. With a padding of 16, row 1 gets a top
        // of 16, row 2 a bottom of 16, and row 0 nothing.
        assertEquals(new Rect(0, 0, 0, 0), rects[0]);
        assertEquals(new Rect(0, padding, 0, 0), rects[1]);
        assertEquals(new Rect(0, 0, 0, padding), rects[2]);
    }

    @Test
    public void dividerDecorationGivesOptedInRowsADividerButNeverTheFirst() {
        int padding = activity().getResources().getDimensionPixelOffset(R.dimen.material_padding);
        Rect[] rects = offsets(true);
        assertEquals(new Rect(0, 0, 0, 0), rects[0]);
        // Row 1's top holds two paddings plus the divider's height, so it is at least two
        // paddings.
        assertTrue(rects[1].top >= 2 * padding);
        // Both sides equal the divider height. With padding 16 and a 1-px divider, row 1's top is
        // 33 and row 2's top is 17.
        assertEquals(rects[1].top - 2 * padding, rects[2].top - padding);
        assertEquals(padding, rects[2].bottom);
    }

    @Test(expected = IllegalArgumentException.class)
    public void dividerDecorationRefusesAnUnknownOrientation() {
        // 7 matches neither LinearLayoutManager.HORIZONTAL (0) nor VERTICAL (1).
        new SelectiveDividerItemDecoration(activity(), null, 7);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimInsetsAreConsumedAndDrawnAroundTheContent() {
        AttributeSet set = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity(), set);
        layout.layout(0, 0, 100, 100);
        // The insets are 5 on the left, 10 on top, 5 on the right and 20 on the bottom. Returning
        // true marks them consumed, and the padding stays 0.
        assertTrue(layout.fitSystemWindows(new Rect(5, 10, 5, 20)));
        assertEquals(0, layout.getPaddingTop());

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        // Each probe falls in one strip: y 5 lies in the top 0–10 band, y 90 in the bottom 80–100
        // band, x 2 in the left 0–5 band, and x 97 in the right 95–100 band. The centre lies
        // outside all of them.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
        assertEquals(Color.RED, bitmap.getPixel(2, 50));
        assertEquals(Color.RED, bitmap.getPixel(97, 50));
        assertNotEquals(Color.RED, bitmap.getPixel(50, 50));
    }
}
