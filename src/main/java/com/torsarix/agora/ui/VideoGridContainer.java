/*
 * Arranges users' video surfaces as tiles in a GridLayout. mUidList holds the tile order, with the
 * local tile at index 0. mUserViewList maps each uid to the container wrapping its surface, and
 * playerIds maps each uid to a player id. setConfig and calculateSizes must run before surfaces
 * are added, because getParams reads the configured fractions and the stored pixel size. Each add
 * or remove detaches every tile, computes new layout params, re-adds the tiles in mUidList order
 * and rebuilds videoOrder to match.
 */
package com.torsarix.agora.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.RelativeLayout;

import com.torsarix.utils.DorianUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VideoGridContainer extends GridLayout {

    /**
     * Tile cap: when the grid is full, a local add evicts the oldest tile and a remote add is
     * ignored.
     */
    private static final int MAX_USER = 10;

    private static final int STAT_LEFT_MARGIN = 34;

    private Map<Integer, String> playerIds = new HashMap<>();

    /**
     * Local lookups in hide, show and remove use key 0, so the local surface is expected under uid
     * 0.
     */
    private SparseArray<ViewGroup> mUserViewList = new SparseArray<>(MAX_USER);
    private List<Integer> mUidList = new ArrayList<>(MAX_USER);
    private List<VideoData> videoOrder = new ArrayList<>(MAX_USER);

    /**
     * Columns per row come from setConfig; the pixel size comes from calculateSizes.
     */
    private int MAX_ITEMS_PER_ROW,
            layoutWidth = 0,
            layoutHeight = 0;
    /**
     * Fractions of the layout width or height, except VIDEO_HEIGHT_RATIO, which multiplies the
     * tile width to get its height.
     */
    private float
            MARGIN_WIDTH_PERCENT,
            X_BUFFER_PERCENT,
            Y_BUFFER_PERCENT,
            MAX_VIDEO_WIDTH,
            VIDEO_HEIGHT_RATIO,
            STARTING_Y;

    FrameLayout frameLayout;

    public VideoGridContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoGridContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public VideoGridContainer(Context context, FrameLayout mView) {
        super(context);
        init();
        frameLayout = mView;
        Log.d("AGORA","INIT VideoGridContainer");
    }

    private void init() {
        setBackgroundResource(DorianUtils.getDrawable("live_room_bg"));
    }

    public void setConfig(JSONObject config) {
        // Missing keys fall back to defaults: 3 per row, 2% side margins, 1% buffers, tiles at
        // most 25% wide, square tiles, and a first row starting at 10% of the height.
        MAX_ITEMS_PER_ROW = config.optInt("MAX_ITEMS_PER_ROW", 3);
        MARGIN_WIDTH_PERCENT = (float)config.optDouble("MARGIN_WIDTH_PERCENT", 0.02f);
        X_BUFFER_PERCENT = (float)config.optDouble("X_BUFFER_PERCENT", 0.01f);
        Y_BUFFER_PERCENT = (float)config.optDouble("Y_BUFFER_PERCENT", 0.01f);
        MAX_VIDEO_WIDTH = (float)config.optDouble("MAX_VIDEO_WIDTH", 0.25f);
        VIDEO_HEIGHT_RATIO = (float)config.optDouble("VIDEO_HEIGHT_RATIO", 1.0f);
        STARTING_Y = (float)config.optDouble("STARTING_Y", 0.1f);
    }

    /**
     * Only stores the size; the grid is not re-laid out until the next add or remove.
     */
    public void calculateSizes(int width, int height) {
        layoutWidth = width;
        layoutHeight = height;
    }

    public void addUserInfo(int uid, String pid) {
        // put replaces any earlier id for the same uid.
        playerIds.put(uid, pid);
        Log.d("AGORA", "0601 addUserInfo uid [" + uid + "] = " + pid);
        updateVideoOrder();
    }

    /**
     * Rebuilds videoOrder from the current tile order without touching views, so it picks up
     * visibility changes; every uid in mUidList must have a container.
     */
    public void updateVideoOrder() {
        videoOrder.clear();
        int lim = mUidList.size();
        for (int ii = 0; ii < lim; ++ii) {
            Integer i = mUidList.get(ii);
            String pid = "";
            // A uid with no player id is reported as an empty string.
            if (playerIds.containsKey(i))
                pid = playerIds.get(i);
            boolean vidMuted = mUserViewList.get(i).getVisibility() != View.VISIBLE;
            VideoData vd = new VideoData(pid, vidMuted);
            Log.d("AGORA","0601 updateVideoOrder uid [" + i + "] = " + pid);
            videoOrder.add(vd);
        }
    }

    /**
     * Returns the live list, which is cleared and refilled on every layout.
     */
    public List<VideoData> getVideoOrder() {
        return videoOrder;
    }

    public void addUserVideoSurface(int uid, SurfaceView surface, boolean isLocal) {
        if (surface == null) {
            return;
        }

        // 0 puts the user at the front, -1 means there is no room left
        int slot;

        if (isLocal) {
            // Re-adding the local surface replaces the previous local tile.
            if (mUidList.contains(0)) {
                mUidList.remove(Integer.valueOf(0));
                mUserViewList.remove(0);
            }

            // check for overflow
            if (mUidList.size() == MAX_USER) {
                // The local tile was just removed, so index 0 is the oldest remaining tile; e.g.
                // with 10 remote tiles, the oldest is dropped and the count stays at 10.
                mUserViewList.remove(mUidList.remove(0));
            }

            slot = 0;
        }
        else {
            // Re-adding a remote uid replaces its tile and moves it to the end.
            if (mUidList.contains(uid)) {
                mUidList.remove(Integer.valueOf(uid));
                mUserViewList.remove(uid);
            }

            // check for overflow
            if (mUidList.size() < MAX_USER) {
                // Still room: the uid is used as the slot marker; a full grid yields -1 and the
                // surface is dropped.
                slot = uid;
            } else {
                slot = -1;
            }
        }

        if (slot != -1) {
            // always add the local user to front
            if (slot == 0) {
                mUidList.add(0, uid);
            } else {
                mUidList.add(uid);
            }

            ViewGroup surfaceContainer = createVideoView(surface, isLocal);
            mUserViewList.append(uid, surfaceContainer);

            // Rebuilds the whole grid so the new tile gets params that match the new count.
            requestGridLayout();
        }
    }

    private ViewGroup createVideoView(SurfaceView surface, boolean isLocal) {
        RelativeLayout surfaceContainer = new RelativeLayout(getContext());
        // Gives each container an id taken from its surface's hash code.
        surfaceContainer.setId(surface.hashCode());
        surfaceContainer.addView(surface, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // Remote tiles start hidden, and therefore count as muted, until showUserVideo; the local
        // tile shows at once.
        if (!isLocal) {
            surfaceContainer.setVisibility(View.INVISIBLE);
        }
        return surfaceContainer;
    }

    public void hideUserVideo(int uid, boolean isLocal) {
        Log.d("VIDEO","hideUserVideo (" + uid + ")   isLocal = " + isLocal);
        Log.d("VIDEO","mUidList.size() A = " + mUidList.size());
        // If isLocal but there is no key 0, this falls through to the uid lookup; an unknown uid
        // is ignored, and neither layout nor videoOrder is refreshed.
        if (isLocal && mUidList.contains(0)) {
            mUserViewList.get(0).setVisibility(View.INVISIBLE);
        } else {
            if (mUidList.contains(uid)) {
                mUserViewList.get(uid).setVisibility(View.INVISIBLE);
            }
        }
    }

    public void showUserVideo(int uid, boolean isLocal) {
        Log.d("VIDEO","showUserVideo (" + uid + ")   isLocal = " + isLocal);
        Log.d("VIDEO","mUidList.size() A = " + mUidList.size());
        if (isLocal && mUidList.contains(0)) {
            mUserViewList.get(0).setVisibility(View.VISIBLE);
        } else {
            if (mUidList.contains(uid)) {
                mUserViewList.get(uid).setVisibility(View.VISIBLE);
            }
        }
    }

    public void removeUserVideo(int uid, boolean isLocal) {
        Log.d("VIDEO","removeUserVideo (" + uid + ")   isLocal = " + isLocal);
        Log.d("VIDEO","mUidList.size() A = " + mUidList.size());
        // Same lookup rule as hideUserVideo; the player id mapping is kept for a later re-add.
        if (isLocal && mUidList.contains(0)) {
            mUidList.remove(Integer.valueOf(0));
            mUserViewList.remove(0);
        }
        else if (mUidList.contains(uid)) {
            mUidList.remove(Integer.valueOf(uid));
            mUserViewList.remove(uid);
        }

        // Re-lays out even when nothing was removed.
        requestGridLayout();
    }

    private void requestGridLayout() {
        Log.d("VIDEO","mUidList.size() B = " + mUidList.size());
        // Every container must be detached before it is re-added, since addView throws for a child
        // that already has a parent.
        removeAllViews();

        layout(mUidList.size());
    }

    private void layout(int numItems) {
        // videoOrder mirrors the tile order, with mutes read from each container's visibility.
        videoOrder.clear();
        if (numItems > 0) {
            LayoutParams[] params = getParams(numItems);

            for (int ii = 0; ii < numItems; ++ii) {
                Integer vi = mUidList.get(ii);
                addView(mUserViewList.get(vi), params[ii]);

                String pid = "";
                if (playerIds.containsKey(vi))
                    pid = playerIds.get(vi);
                boolean vidMuted = mUserViewList.get(vi).getVisibility() != View.VISIBLE;
                VideoData vd = new VideoData(pid, vidMuted);
                videoOrder.add(vd);
            }
        }
    }

    /**
     * Builds one LayoutParams per tile. Example with a 1000×800 layout and default config, 2
     * items: leftMargin 20, deltaWidth 960, pctWidth min(0.25, 1/3−0.01)=0.25, videoWidth 240,
     * cols 2, periWidth 480, betweenMargin 160, x0 180, y0 80, topMargin 8, videoHeight 240.
     */
    private LayoutParams[] getParams(int numItems) {
        int     width           = layoutWidth,
                height          = layoutHeight,
                itemsPerRow     = MAX_ITEMS_PER_ROW;

        float   margin          = MARGIN_WIDTH_PERCENT,
                xBuffer         = X_BUFFER_PERCENT,
                yBuffer         = Y_BUFFER_PERCENT;

        int cols;
        if (numItems > itemsPerRow)
            cols = itemsPerRow;
        else
            cols = numItems;

        int     leftMargin      = (int)(width * margin),
                rightMargin     = leftMargin,
                deltaWidth      = width - leftMargin - rightMargin;

        // 100/itemsPerRow/100 is one row share; it is based on itemsPerRow rather than cols, so
        // tiles do not widen when fewer users are present.
        float   pctWidth        = Math.min(MAX_VIDEO_WIDTH, 100.0f/itemsPerRow/100f - xBuffer);

        int     videoWidth      = (int)(pctWidth * deltaWidth);

        // Leftover width is split into cols+1 equal gaps, one before, between and after the tiles.
        float   periWidth       = deltaWidth - videoWidth * cols;

        int     betweenMargin   = (int)(periWidth / (cols + 1)),
                topMargin       = (int)(yBuffer * height),
                videoHeight     = (int)(videoWidth * VIDEO_HEIGHT_RATIO);

        // Always one more row than the integer quotient; e.g. 4 items in 3 columns gives 2 rows.
        int rows = numItems / cols + 1;

        // Only the first column gets the side margin plus a gap; later cells follow the previous
        // cell, so they need just the gap.
        int     x0   = leftMargin + betweenMargin,    // initial x position
                y0   = (int)(STARTING_Y * height);    // initial y position

        setColumnCount(cols);
        setRowCount(rows);

        LayoutParams[] res = new LayoutParams[numItems];
        int r = 0;
        int c = 0;
        for (int ii = 0; ii < numItems; ++ii) {

            // advance to the next row if beyond the limit
            if (c == cols) {
                r++;
                c = 0;
            }

            res[ii] = new LayoutParams();
            res[ii].height    = videoHeight;
            res[ii].width     = videoWidth;
            res[ii].leftMargin = (c == 0) ? x0 : betweenMargin;
            // The first row is offset by STARTING_Y of the height; later rows are separated by the
            // Y buffer.
            res[ii].topMargin =   (r == 0) ? y0 : topMargin;
            res[ii].columnSpec = spec(c);
            res[ii].rowSpec = spec(r);

            Log.d("AGORA","..... VIDEO grid (" + r + ", " + c + ")" +
                    "     size(" + res[ii].width + ", " + res[ii].height + ")" +
                    "   margins(" + res[ii].leftMargin + ", " + res[ii].rightMargin + ")");

            c++;
        }
        return res;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detaching drops every tile and mapping, player ids included, so a reattached grid starts
        // empty.
        clearAllVideo();
    }

    private void clearAllVideo() {
        removeAllViews();
        mUserViewList.clear();
        mUidList.clear();
        videoOrder.clear();
        playerIds.clear();
    }
}
