/*
 * Checks the video grid on its own under Robolectric: the columns, tile sizes and margins it picks
 * for a given area, which tiles count as muted in the order it reports, and how many tiles it
 * accepts. Each test starts from a grid with an empty config and an area of 1000 by 2000.
 */
package com.torsarix.agora.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.GridLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoGridContainerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private VideoGridContainer grid;

    @Before
    public void defaultGrid() {
        grid = new VideoGridContainer(context, new FrameLayout(context));
        // An empty config leaves every layout option at its default, and calculateSizes gives the
        // grid the area that the asserted sizes and margins come from.
        grid.setConfig(new JSONObject());
        grid.calculateSizes(1000, 2000);
    }

    private GridLayout.LayoutParams params(int index) {
        return (GridLayout.LayoutParams) grid.getChildAt(index).getLayoutParams();
    }

    @Test
    public void defaultsLayFourTilesInThreeColumns() {
        grid.addUserVideoSurface(0, new SurfaceView(context), true);
        for (int uid = 1; uid <= 3; uid++) {
            grid.addUserVideoSurface(uid, new SurfaceView(context), false);
        }

        // The asserted numbers fill the width exactly: 80 + 3 × 240 + 2 × 60 + 80 = 1000, so the
        // outer margin is 80 and the gap between tiles is 60. The fourth tile opens the second row
        // at the left margin, with a top margin of 20.
        assertEquals(3, grid.getColumnCount());
        assertEquals(2, grid.getRowCount());
        assertEquals(240, params(0).width);
        assertEquals(240, params(0).height);
        assertEquals(80, params(0).leftMargin);
        assertEquals(60, params(1).leftMargin);
        assertEquals(200, params(0).topMargin);
        assertEquals(80, params(3).leftMargin);
        assertEquals(20, params(3).topMargin);
    }

    @Test
    public void remoteTilesStayHiddenUntilShownAndLocalComesFirst() {
        // The remote tile is added before the local one, yet the order puts the local player
        // first. A remote tile counts as muted until showUserVideo, and the reported order changes
        // only after updateVideoOrder.
        grid.addUserVideoSurface(7, new SurfaceView(context), false);
        grid.addUserInfo(7, "bob");
        grid.addUserVideoSurface(0, new SurfaceView(context), true);
        grid.addUserInfo(0, "alice");

        assertEquals("alice", grid.getVideoOrder().get(0).playerId);
        assertFalse(grid.getVideoOrder().get(0).videoMuted);
        assertTrue(grid.getVideoOrder().get(1).videoMuted);

        grid.showUserVideo(7, false);
        grid.updateVideoOrder();
        assertFalse(grid.getVideoOrder().get(1).videoMuted);

        grid.hideUserVideo(0, true);
        grid.updateVideoOrder();
        assertTrue(grid.getVideoOrder().get(0).videoMuted);
    }

    @Test
    public void tenTilesAtMost() {
        // Eleven surfaces are offered but only ten are kept, so uid 10 is left out. Removing uid 3
        // frees a place that uid 10 then takes, which brings the count back to ten.
        grid.addUserVideoSurface(0, new SurfaceView(context), true);
        for (int uid = 1; uid <= 10; uid++) {
            grid.addUserVideoSurface(uid, new SurfaceView(context), false);
        }
        assertEquals(10, grid.getChildCount());

        grid.removeUserVideo(3, false);
        grid.addUserVideoSurface(10, new SurfaceView(context), false);
        assertEquals(10, grid.getChildCount());
    }
}
