/*
 * Checks that ColumnGridLayoutManager sets its span count from the list's width rather than
 * keeping the count it was built with. spanCount puts a fresh RecyclerView of a given width, with
 * 2 requested, into the activity and reads the count after the main looper has run layout. The
 * same list is then detached and attached again, and its count must stay the same.
 */
package com.Quavanor.Rock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private static int spanCount(Activity activity, int width) {
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(manager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(list, new FrameLayout.LayoutParams(width, 100));
        activity.setContentView(frame);
        // Idling the main looper runs the pending layout pass, so the count read next is the one
        // that layout produced.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    @Test
    public void wideListGetsColumnsOfTheScreensColumnWidth() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        int screenWidth = DisplayUtils.getScreenWidth(activity);
        // With 2 requested, a list twice the screen's width must come out at 4 columns.
        assertEquals(4, spanCount(activity, 2 * screenWidth));
        // attached again, it starts from the requested count, not from the one it adapted to
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) content.getChildAt(0);
        // Removing and re-adding the same frame detaches and reattaches the list at the same
        // width, which triggers a fresh layout.
        content.removeView(frame);
        content.addView(frame);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, ((GridLayoutManager) ((RecyclerView) frame.getChildAt(0)).getLayoutManager()).getSpanCount());
        // A list half the screen wide, built fresh, keeps the 2 it asked for.
        assertEquals(2, spanCount(activity, screenWidth / 2));
    }
}
