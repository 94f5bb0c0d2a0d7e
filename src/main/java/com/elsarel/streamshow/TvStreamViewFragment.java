/*
 * Shows camera streams either one at a time with a control bar (single mode) or as a page of
 * monitored streams laid out in a grid of tiles (multi mode), driven by touch and by D-pad keys.
 * setupStreamView builds the tiles and StreamView players for the current item or page. Every
 * change of page, item, quality or mode runs stopStreams, then the onStreamStop callbacks, then a
 * delayed rebuild steered by startPending, stopPending, switchModePending and closePending.
 * Streams in a group with a proxy get their URL from a background ProxyStreamConnector over HTTPS,
 * while ONVIF, XM and NetIP items get URLs and a protocol object from profile threads kept in
 * threadMap. PTZ movement, presets and tours call that protocol object on worker threads, post
 * results back with runOnUiThread, and share one PTZ lock keyed by view id.
 */
package com.elsarel.streamshow;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the StreamViewCallback of every StreamView it creates, so players report clicks,
 * switches, stops, position and bitmap changes back here with their index in streamList as the id.
 */
public class TvStreamViewFragment extends Fragment implements StreamViewCallback {
    public TvStreamViewFragment() {
        // Fragment inflates this layout resource; onViewCreated then looks up the views in it and
        // wires their listeners.
        super(R.layout.tv_stream_view);
    }

    /**
     * Size every stored thumbnail is scaled to, a 16:9 frame, whatever the shape of the source
     * bitmap.
     */
    private static final int SNAP_WIDTH = 640;
    private static final int SNAP_HEIGHT = 360;

    /**
     * Accepted stream URL: scheme http, https, rtsp or rtmp; optional user:password@ with each
     * part 1 to 40 characters; a host of four dotted groups of 1 to 3 digits, or up to three
     * lowercase labels before a letters-only top label; optional port of up to 5 digits; optional
     * path. getUrl, isPoorQuality and the quality button treat a string that fails it as missing,
     * so a host name with uppercase letters counts as no URL.
     */
    private static final String URL_REGEX = "^(((http(s)?)|(rtsp)|(rtmp)):\\/\\/)((.{1,40}):(.{1,40})?@)?((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})|(([a-z0-9-]+\\.)?([a-z0-9-]+\\.)?([a-z0-9-]+\\.)?[a-z]+))(:\\d{1,5})?(\\/.*)?$";

    /**
     * Static, so shared by all instances; each onViewCreated reassigns it from
     * LocalStorage.getInstance. Used to load items and groups and to save item options and
     * thumbnails.
     */
    private static LocalStorage storage;

    private Context mContext;
    private FragmentActivity mActivity;
    /**
     * Read from the device_id preference. It is sent as clientId in every proxy request and must
     * equal the clientId echoed in the setup reply, or parseProxyResponse rejects the reply.
     */
    private String deviceId;
    /**
     * From the remote_enabled preference, default no; with it off, proxy groups are ignored and
     * every stream plays its own URL.
     */
    private boolean remoteEnabled;
    private RelativeLayout mainLayout;
    private RelativeLayout cameras;
    private LinearLayout buttons;
    private LinearLayout mainButtons;
    private LinearLayout ptzButtons;
    private ImageButton audioButton;
    private ImageButton qualityButton;
    private ImageButton monitorButton;
    private ImageButton backButton;
    private ImageButton ptzButton;
    private ImageButton ptzPresetButton;
    private ImageButton ptzTourButton;
    private ImageButton nextButton;
    private ImageButton prevButton;
    private ImageButton photoButton;
    private ImageButton videoButton;
    private ImageButton zoomButton;
    private ImageButton ptzSettingsButton;
    private TextView text;
    private TextView streamName;
    private TextView tooltip;
    private TextView debugtip;
    private TextView recordLabel;
    private LinearLayout zoomLayout;
    private LinearLayout presetLayout;
    private LinearLayout tourLayout;
    private TextView addPresetButton;
    private TextView addTourButton;
    private TextView closePresetButton;
    private TextView closeTourButton;
    private TextView presetTitle;
    private TextView presetTourTitle;
    private LinearLayoutManager presetLayoutManager;
    private LinearLayoutManager tourLayoutManager;
    private PresetListAdapter presetAdapter;
    private TourListAdapter tourAdapter;
    /**
     * Busy or confirm dialog that dismissCurrentDialog closes; each showBusyDialog or confirm
     * dialog replaces the reference, so only the latest one can be dismissed through it.
     */
    private TvCommonDialog currentDialog;
    /**
     * List dialog opened from a preset or tour row; back and onPause dismiss it.
     */
    private TvCommonListDialog currentListDialog;
    private TvPtzSettingsDialog ptzSettingsDialog;
    /**
     * View that gets focus back when the bar reappears or a list operation ends; setButtonsVisible
     * stores the focused view here before hiding the bar.
     */
    private View lastFocusedView;
    /**
     * Row of the preset or tour list that should take focus when its view is attached; -1 means no
     * row, and then lastFocusedView gets focus instead.
     */
    private int lastFocusedItem = -1;
    private boolean fitVideo;
    /**
     * Runs the deferred single-tap actions; the touch listener removes them again when a second
     * tap arrives within 400 ms.
     */
    private Handler delayedOpHandler;
    /**
     * Slot touched by the first tap of a possible double tap; the second tap opens the tile only
     * when it hits the same slot.
     */
    private int preChildId;
    /**
     * Time the last deferred tap action was posted; set to 0 after a double tap so a third tap
     * counts as a new first tap.
     */
    private long delayedOpStartedTime;
    /**
     * From the optimize_max_streams preference, default yes. When off, multi mode always lays out
     * maxStreamsPerScreen tiles and fills the unused ones with empty tiles instead of choosing the
     * layout by the page's item count.
     */
    private boolean optimizeStreamsPerScreen;

    // items
    private final List<StreamItem> itemList = new ArrayList<>();
    /**
     * Items with the monitor flag, in itemList order; multi mode pages through them,
     * maxStreamsPerScreen per page.
     */
    private final List<StreamItem> monitorItemList = new ArrayList<>();
    /**
     * Items shown now: the current page slice in multi mode, or only the item at currentPos in
     * single mode. Index k here matches index k of streamList and of the first entries of
     * viewList.
     */
    private final List<StreamItem> currentMonitorItemList = new ArrayList<>();
    /**
     * One player per entry of currentMonitorItemList, in the same order; empty tiles have no
     * player.
     */
    private final List<StreamView> streamList = new ArrayList<>();
    /**
     * Tile containers: first one per shown item, then the empty tiles that complete the layout.
     */
    private final List<RelativeLayout> viewList = new ArrayList<>();
    /**
     * Maps a layout slot to an index in viewList, so slot i shows viewList.get(viewLink.get(i)).
     * Swapping two entries moves two tiles without rebuilding their players; the touch hit test,
     * key focus and layout code all read the mapping this way.
     */
    private final List<Integer> viewLink = new ArrayList<>();
    /**
     * Copy of viewLink taken when a tile is opened in single mode; inflateStreamView uses it to
     * restore the same tile order on the way back to multi mode and then clears it.
     */
    private List<Integer> viewLinkPre = null;

    // groups
    private final List<GroupItem> groupList = new ArrayList<>();

    // Remote streams
    private final Map<Integer, ProxyData> proxyMap = new HashMap<>();
    /**
     * Background thread per item number, either a proxy connector or a profile fetch. onPause
     * interrupts and clears all of them; onStreamStop checks the entry before releasing the item's
     * protocol object.
     */
    private final Map<Integer, Thread> threadMap = new HashMap<>();
    private Thread remoteProxyThread;

    // Presets, tours
    private List<CameraPreset> presetList;
    private List<CameraPreset> chosenPresetList;
    /**
     * Written by worker threads from the camera's answer and read by TourListAdapter on the UI
     * thread once refreshTours or notifyDataSetChanged runs.
     */
    private List<CameraTour> tourList;
    /**
     * Null when the camera returned none; then the edit action and icon are hidden and opening the
     * tour list shows a tip.
     */
    private CameraTourOptions tourOptions;

    // State-related variables
    private AudioState audioState;

    private boolean isDebugTip;
    /**
     * Quality requested for the next start. getUrl and isPoorQuality fall back to the other
     * quality when the requested URL fails URL_REGEX.
     */
    private boolean isLowQuality;
    /**
     * From the default_quality preference, default low; applied whenever single mode starts fresh
     * or switches to another item.
     */
    private boolean isDefaultQualityLow;
    private boolean isMultiMode;
    private boolean isFullscreen;
    private boolean isRecording;
    /**
     * Set by isClosing() once the streams stopped with closePending set; afterwards onPause no
     * longer starts a stop and needBackButtonAction returns false.
     */
    private boolean isClosing;

    // Item-related options
    private HashMap<String, String> itemOptMap;

    // Configuration parameters
    private int maxStreamsPerScreen;
    /**
     * Index into itemList of the single-mode item. PTZ, preset, tour, photo and video code all
     * read the item from here.
     */
    private int currentPos = 0;
    /**
     * Slot that receives focus when tiles become focusable; childViewSetFocusable resets it to 0
     * after use.
     */
    private int multiModeFocusedPos = 0;
    /**
     * Zero-based page of monitorItemList; the last page is (size - 1) / maxStreamsPerScreen, so 20
     * items at 9 per screen give pages 0 to 2.
     */
    private int monitorPageNum = 0;
    /**
     * View id that holds the PTZ lock, 0 while free; see lockPtz.
     */
    private int ptzLockedById;
    private long recordStartTime;
    private Handler recordLabelHandler;
    /**
     * Reposts itself every second through setRecordLabal while a recording runs; stopRecording
     * removes it.
     */
    private final Runnable recordLabelCallback = this::setRecordLabal;

    // Swipe info
    private Point touchPoint = new Point(-1, -1);
    /**
     * Time of the last down event; taps and swipes are timed from it on the up event.
     */
    private long touchTimestamp;
    /**
     * Travel in pixels accumulated in the current swipe direction; the opposite counter is reset
     * whenever the direction flips.
     */
    private int switchCbDistanceLeft;
    private int switchCbDistanceRight;
    private AppHelper.ScrollDirection switchCbDirection = AppHelper.ScrollDirection.SCROLL_NONE;
    /**
     * True from a stop request until the rebuild runs. It blocks swipes and switches and makes
     * onResume skip its own setup.
     */
    private boolean startPending;
    /**
     * Tells the rebuild after the stop cycle to flip between single and multi mode.
     */
    private boolean switchModePending;
    /**
     * Single mode only: its view is stopping. getMonitorItemCount returns 0 while it is set, so no
     * layout is applied.
     */
    private boolean stopPending;
    /**
     * Back was pressed with nothing else to undo; once the streams stopped, isClosing() sends the
     * close result instead of rebuilding.
     */
    private boolean closePending;
    /**
     * Single mode was opened from a tile. Back then returns to multi mode instead of closing, and
     * the monitor button stays hidden.
     */
    private boolean backToMultiMode;
    private boolean areButtonsVisible;
    private boolean wereButtonsVisible;
    /**
     * True between onResume and onPause. A completing stop cycle rebuilds only when set, and title
     * tips are shown only when set.
     */
    private boolean fragmentVisible;

    /**
     * Touch handler of the main layout: hit-tests down and up events against the tiles, follows
     * one-finger horizontal swipes in multi mode to change page, and turns short taps into showing
     * or hiding the bar, swapping a tile into the large slot, or opening a tile on double tap.
     */
    View.OnTouchListener mainOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // tag ends as the touched item's index in itemList and childId as the layout slot;
            // both stay -1 when no tile is under the touch, and tag also stays -1 on an empty
            // tile.
            int tag = -1;
            int childId = -1;
            RelativeLayout child = null;
            boolean consumed = false;

            // Converts to coordinates inside the cameras layout, because tile positions are
            // relative to it.
            int left = (int) (event.getX() - cameras.getLeft());
            int top = (int) (event.getY() - cameras.getTop());

            // Only down and up events are hit-tested; move events skip this search.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    // fall through...
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // Walks slots rather than views, so childId is the slot index; slots whose
                    // view index is past currentMonitorItemList hold empty tiles and leave tag at
                    // -1.
                    for (int i = 0; i < viewLink.size(); i++) {
                        RelativeLayout localChild = viewList.get(viewLink.get(i));
                        if (localChild.getLeft() <= left && left <= localChild.getLeft() + localChild.getWidth() &&
                            localChild.getTop() <= top && top <= localChild.getTop() + localChild.getHeight()) {
                            child = localChild;
                            childId = i;
                            if (viewLink.get(i) < currentMonitorItemList.size()) {
                                StreamItem item = currentMonitorItemList.get(viewLink.get(i));
                                tag = itemList.indexOf(item);
                            }
                            break;
                        }
                    }
                default:
                    break;
            }

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // fall through...
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A new gesture: reset both swipe distances, the direction and any scroll
                    // offset left from an earlier drag.
                    switchCbDistanceLeft = switchCbDistanceRight = 0;
                    touchTimestamp = System.currentTimeMillis();
                    switchCbDirection = AppHelper.ScrollDirection.SCROLL_NONE;
                    cameras.setScrollX(0);
                    // Highlights the tile only for a one-finger touch; a second finger clears
                    // every highlight.
                    highlightChild(child, event.getPointerCount() == 1);
                    consumed = true;
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Swipes count only in multi mode, with one finger and no restart pending.
                    if (!startPending && isMultiMode && event.getPointerCount() == 1) {
                        if (touchPoint.x != -1) {
                            // Moves of 2 px or less are ignored. A move to the right is recorded
                            // as SCROLL_LEFT, which the up event turns into the previous page.
                            if (event.getX() > touchPoint.x + 2) {
                                int scrollDist = (int) Math.abs(event.getX() - touchPoint.x);
                                // The tiles follow the finger only when there is more than one
                                // page.
                                if (monitorItemList.size() > maxStreamsPerScreen) {
                                    cameras.setScrollX(cameras.getScrollX() - scrollDist);
                                }
                                touchPoint.x = (int) event.getX();
                                switchCbDistanceLeft += scrollDist;
                                switchCbDistanceRight = 0;
                                switchCbDirection = AppHelper.ScrollDirection.SCROLL_LEFT;
                            } else if (event.getX() < touchPoint.x - 2) {
                                int scrollDist = (int) Math.abs(event.getX() - touchPoint.x);
                                if (monitorItemList.size() > maxStreamsPerScreen) {
                                    cameras.setScrollX(cameras.getScrollX() + scrollDist);
                                }
                                touchPoint.x = (int) event.getX();
                                switchCbDistanceRight += scrollDist;
                                switchCbDistanceLeft = 0;
                                switchCbDirection = AppHelper.ScrollDirection.SCROLL_RIGHT;
                            }
                            consumed = true;
                        } else {
                            // First move of the gesture: record the start point; distance is
                            // measured from the next move on.
                            touchPoint.x = (int) event.getX();
                            touchPoint.y = (int) event.getY();
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                // fall through...
                case MotionEvent.ACTION_POINTER_UP:
                    highlightChild(child, false);
                    // Multi mode: a fast swipe changes page, a tap opens or swaps a tile or
                    // toggles the bar.
                    if (isMultiMode) {
                        boolean directionSwitched = false;
                        // Drops the drag offset; the page either changes or snaps back.
                        cameras.setScrollX(0);
                        // A page change needs more than one page, a gesture shorter than 500 ms
                        // and more than 200 px of travel in one direction.
                        if (!startPending &&
                            monitorItemList.size() > maxStreamsPerScreen &&
                            System.currentTimeMillis() - touchTimestamp < 500) {
                            if (switchCbDirection == AppHelper.ScrollDirection.SCROLL_LEFT &&
                                switchCbDistanceLeft > 200) {
                                // Previous page wraps from the first page to the last. Example: 20
                                // items at 9 per screen, page 0 goes to (20 - 1) / 9 = 2.
                                if (monitorPageNum == 0) {
                                    monitorPageNum = (monitorItemList.size() - 1) / maxStreamsPerScreen;
                                } else {
                                    --monitorPageNum;
                                }
                                directionSwitched = true;
                            } else if (switchCbDirection == AppHelper.ScrollDirection.SCROLL_RIGHT &&
                                       switchCbDistanceRight > 200) {
                                // Next page wraps from the last page back to page 0.
                                if (monitorPageNum ==
                                    (monitorItemList.size() - 1) / maxStreamsPerScreen) {
                                    monitorPageNum = 0;
                                } else {
                                    ++monitorPageNum;
                                }
                                directionSwitched = true;
                            }
                            // Starts the stop cycle; the rebuild then loads the new
                            // monitorPageNum.
                            if (directionSwitched) {
                                disableAllButtons();
                                startPending = true;
                                stopStreams();
                            }
                        }
                        // Less than 50 px of total travel counts as a tap.
                        if (!directionSwitched && switchCbDistanceLeft + switchCbDistanceRight < 50) {
                            // Short tap, under 400 ms.
                            if (System.currentTimeMillis() - touchTimestamp < 400) {
                                // A second short tap within 400 ms of the first cancels the first
                                // tap's deferred action; on the same slot it sets consumed, which
                                // opens the tile below.
                                if (System.currentTimeMillis() - delayedOpStartedTime < 400) {
                                    delayedOpStartedTime = 0;
                                    delayedOpHandler.removeCallbacks(menuShowHideCallback);
                                    delayedOpHandler.removeCallbacks(childSwapCallback);
                                    if (childId == preChildId) {
                                        consumed = true;
                                    }
                                } else {
                                    // First tap: the action waits 400 ms so a second tap can
                                    // cancel it. Slot 0, an empty slot, or a layout without a
                                    // large tile schedules the bar toggle; otherwise
                                    // swapStreamView records the slot and the swap is scheduled.
                                    if (!(childId > 0 && tag >= 0 && swapStreamView(childId, true))) {
                                        delayedOpHandler.postDelayed(menuShowHideCallback, 400);
                                    } else {
                                        delayedOpHandler.postDelayed(childSwapCallback, 400);
                                    }
                                    delayedOpStartedTime = System.currentTimeMillis();
                                    preChildId = childId;
                                }
                            } else if (buttons.getVisibility() == View.GONE) {
                                setButtonsVisible(true);
                            }
                            // consumed is true at this point only for a double tap on the same
                            // slot.
                            if ((consumed) && !startPending) {
                                if (child != null && tag >= 0) {
                                    openChildStreamView(tag);
                                }
                            }
                        }
                    } else {
                        // Single mode: a tap shorter than 200 ms toggles the bar.
                        if (System.currentTimeMillis() - touchTimestamp < 200) {
                            setButtonsVisible(!areButtonsVisible);
                        }
                    }
                    // Reset so the next move event records a fresh start point.
                    touchPoint = new Point(-1, -1);
                    consumed = true;
                    break;
                default:
                    break;
            }
            return consumed;
        }
    };

    /**
     * Slot recorded by swapStreamView(id, true) for the deferred childSwapCallback.
     */
    private int consumeTouchEventId;
    private final Runnable menuShowHideCallback = () -> setButtonsVisible(!areButtonsVisible);
    private final Runnable childSwapCallback = () -> swapStreamView(consumeTouchEventId, false);

    /**
     * Long press on a control button shows its content description as a title tip.
     */
    View.OnLongClickListener buttonLongClickListener = v -> {
        showTitleTip(v.getContentDescription().toString());
        return true;
    };

    /**
     * Creates a tour on the current item's camera with "0" as token, reloads the tour list and
     * focuses the last row. Network calls run on a worker thread and the UI update is posted back;
     * tourList is read there only when creation succeeded.
     */
    View.OnClickListener addTourButtonListener = v -> {
        showBusyDialog(getString(R.string.network_op_progress));
        new Thread(() -> {
            StreamItem item = itemList.get(currentPos);
            boolean res = item.proto.createPresetTour("0");
            if (res) {
                tourList = item.proto.getPresetTours(item.camera);
            }
            try {
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }
            mActivity.runOnUiThread(() -> {
                if (res) {
                    lastFocusedItem = tourList.size() - 1;
                    refreshTours(item);
                } else {
                    showTitleTip(getString(R.string.operation_failed));
                }
                dismissCurrentDialog();
            });
        }).start();
    };

    /**
     * A preset with a null token makes showPresetDialog add a new preset instead of renaming one.
     */
    View.OnClickListener addPresetButtonListener = v -> showPresetDialog(new CameraPreset(null, ""));

    private final View.OnClickListener closePresetButtonListener = v -> {
        presetLayout.setVisibility(View.GONE);
        ptzPresetButton.requestFocus();
    };

    private final View.OnClickListener closePresetTourButtonListener = v -> {
        tourLayout.setVisibility(View.GONE);
        ptzTourButton.requestFocus();
    };

    /**
     * Back on the PTZ bar leaves the PTZ panel first; otherwise the usual back chain runs, and the
     * fragment closes only when that chain did not consume the press.
     */
    View.OnClickListener ptzBackButtonListener = v -> {
        if (ptzButtons.getVisibility() == View.VISIBLE) {
            hidePtzButtons();
        } else if (!needBackButtonAction()) {
            closeFragment();
        }
    };

    View.OnClickListener ptzSettingsButtonListener = v -> showPtzSettingsDialog();

    /**
     * Toggles the preset list. Opening it takes the PTZ lock under this button's id, so movement
     * presses are ignored while the list loads, fetches presets on a worker thread, then shows the
     * list and hides the tour list.
     */
    View.OnClickListener ptzPresetButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (presetLayout.getVisibility() == View.VISIBLE) {
                presetLayout.setVisibility(View.GONE);
            } else {
                StreamItem item = itemList.get(currentPos);
                // proto and camera are set only after a profile thread succeeded; until then the
                // list cannot open.
                if (item == null || item.proto == null || item.camera == null) {
                    Toast.makeText(getContext(), R.string.internal_error, Toast.LENGTH_SHORT).show();
                } else {
                    int id = view.getId();
                    lastFocusedItem = -1;
                    // When another view holds the PTZ lock the click does nothing.
                    if (lockPtz(id)) {
                        showBusyDialog(getString(R.string.loading_data));
                        new Thread(() -> {
                            try {
                                Thread.sleep(500);
                            } catch (Exception ignored) {
                            }
                            presetList = item.proto.getPresets(item.camera);
                            mActivity.runOnUiThread(() -> {
                                refreshPresets(item);
                                if (tourLayout.getVisibility() == View.VISIBLE) {
                                    tourLayout.setVisibility(View.GONE);
                                }
                                presetLayout.setVisibility(View.VISIBLE);
                                dismissCurrentDialog();
                            });
                            // The lock is freed from the worker thread right after the UI update
                            // is posted, not after it ran.
                            unlockPtz(id);
                        }).start();
                    }
                }
            }
        }
    };

    /**
     * Same flow as the preset button, but loads the tours and the tour options; a null tourOptions
     * still opens the list, with a tip that options are missing.
     */
    View.OnClickListener ptzTourButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (tourLayout.getVisibility() == View.VISIBLE) {
                tourLayout.setVisibility(View.GONE);
            } else {
                int id = v.getId();
                lastFocusedItem = -1;
                if (lockPtz(id)) {
                    showBusyDialog(getString(R.string.loading_data));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            StreamItem item = itemList.get(currentPos);
                            tourList = item.proto.getPresetTours(item.camera);
                            tourOptions = item.proto.getPresetTourOptions();
                            try {
                                Thread.sleep(500);
                            } catch (Exception ignored) {
                            }
                            mActivity.runOnUiThread(() -> {
                                refreshTours(item);
                                if (presetLayout.getVisibility() == View.VISIBLE) {
                                    presetLayout.setVisibility(View.GONE);
                                }
                                tourLayout.setVisibility(View.VISIBLE);
                                dismissCurrentDialog();
                                if (tourOptions == null) {
                                    showTitleTip(getString(R.string.cannot_get_tour_options));
                                }
                            });
                            unlockPtz(id);
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * D-pad on the full layout. In zoom mode keys act on key down: center zooms the single view by
     * 100 and shows its scale, the left key passes SCROLL_RIGHT and the right key SCROLL_LEFT,
     * each by 50. Outside zoom mode, left and right on key up switch item or page.
     */
    private final View.OnKeyListener mainKeyListener = (v, kc, e) -> {
        if (this.zoomMode) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                StreamView view = streamList.get(0);
                if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                    view.zoomIn(100);
                    showTitleTip("x" + view.scale / 100);
                    return true;
                }
                if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    view.scroll(AppHelper.ScrollDirection.SCROLL_RIGHT, 50);
                    return true;
                }
                if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    view.scroll(AppHelper.ScrollDirection.SCROLL_LEFT, 50);
                    return true;
                }
                if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                    view.scroll(AppHelper.ScrollDirection.SCROLL_TOP, 50);
                    return true;
                }
                if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    view.scroll(AppHelper.ScrollDirection.SCROLL_BOTTOM, 50);
                    return true;
                }
            }
        } else {
            if (e.getAction() == KeyEvent.ACTION_UP) {
                if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                    switchToPrev();
                    return true;
                }
                if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    switchToNext();
                    return true;
                }
            }
        }
        // Unhandled keys continue to the default focus handling.
        return false;
    };

    /**
     * needBackButtonAction returns false only once closing has started, so only then does this
     * call closeFragment.
     */
    private final View.OnClickListener backButtonListener = v -> {
        if (!needBackButtonAction()) {
            closeFragment();
        }
    };

    /**
     * Leaves single mode for multi mode: the stop cycle sees switchModePending and rebuilds in
     * multi mode with low quality and audio off.
     */
    private final View.OnClickListener monitorButtonListener = v -> {
        lastFocusedView = monitorButton;
        switchModePending = true;
        startPending = true;
        audioState = AudioState.AUDIO_OFF;
        stopStreams();
    };

    private boolean zoomMode;
    /**
     * Only reports the permission result; the user presses photo or video again afterwards.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
                if (isGranted) {
                    Toast.makeText(getContext(), R.string.can_make_photo_video, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), R.string.cannot_make_photo_video, Toast.LENGTH_SHORT).show();
                }
            });

    /**
     * Touch on a PTZ button: press starts movement, release stops it. Returning false lets the
     * click and long-click listeners of the same button still run.
     */
    final View.OnTouchListener touchButtonListener = (v, event) -> {
        StreamItem item = itemList.get(currentPos);
        int id = v.getId();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // fall through
            case MotionEvent.ACTION_POINTER_DOWN:
                ptzPress(item, id);
                break;
            case MotionEvent.ACTION_UP:
                // fall through
            case MotionEvent.ACTION_POINTER_UP:
                ptzRelease(item, id);
                break;
            default:
                break;
        }
        return false;
    };

    /**
     * D-pad center on a movement button: key down moves and key up stops, as with touch; other
     * keys fall through.
     */
    final View.OnKeyListener keyButtonListener = (v, kc, e) -> {
        if (e.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            StreamItem item = itemList.get(currentPos);
            int id = v.getId();
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                ptzPress(item, id);
            }
            if (e.getAction() == KeyEvent.ACTION_UP) {
                ptzRelease(item, id);
            }
        }
        return false;
    };

    /**
     * On API 23 to 32 the write permission must be granted first; until then the click only
     * requests it. The frame is grabbed off the UI thread: native XM reads the player, XM and
     * ONVIF ask the camera, other streams use an ffmpeg snapshot of the URL, and the player's
     * bitmap is the fallback.
     */
    View.OnClickListener photoButtonListener = view -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                lastFocusedView = photoButton;
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }
        StreamItem item = itemList.get(currentPos);
        StreamView streamView = streamList.get(0);
        new Thread(() -> {
            Bitmap res = null;
            if (Camera.isXmNative(item) && AppHelper.xmHasNative) {
                res = streamView.getBitmap();
            } else if (Camera.isXm(item) || Camera.isOnvif(item)) {
                if (item.proto != null) {
                    res = item.proto.snapshot();
                }
            } else {
                res = AppHelper.ffmpegSnapshot(streamView.getUrl());
            }
            if (res == null) {
                res = streamView.getBitmap();
            }
            if (res != null) {
                storePhoto(item, res);
            } else {
                // showTitleTip posts to the UI thread itself, so it can be called from this
                // worker.
                showTitleTip(getString(R.string.cannot_make_photo));
            }
        }).start();
    };

    View.OnClickListener prevButtonListener = v -> switchToPrev();

    View.OnClickListener nextButtonListener = v -> switchToNext();

    /**
     * Enters zoom mode: hides the main buttons and hands D-pad keys to the zoom branch of
     * mainKeyListener; back leaves it and zooms out.
     */
    View.OnClickListener zoomButtonListener = v -> {
        lastFocusedView = zoomButton;
        mainButtons.setVisibility(View.GONE);
        zoomMode = true;
        streamList.get(0).setTvMode(true);
        Toast.makeText(mContext, R.string.use_nav_buttons, Toast.LENGTH_SHORT).show();
    };

    /**
     * Swaps the main buttons for the PTZ panel and focuses its settings button.
     */
    View.OnClickListener ptzButtonListener = v -> {
        lastFocusedView = ptzButton;
        mainButtons.setVisibility(View.GONE);
        ptzButtons.setVisibility(View.VISIBLE);
        ptzSettingsButton.requestFocus();
    };

    /**
     * Starts or stops recording of the single view into DCIM/<app name>/<item name>. A native XM
     * item without the native library has no usable player here, so it cannot record.
     */
    View.OnClickListener videoButtonListener = view -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                lastFocusedView = videoButton;
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            }
        }
        StreamItem item = itemList.get(currentPos);
        StreamView streamView = streamList.get(0);
        if (Camera.isXmNative(item) && !AppHelper.xmHasNative) {
            streamView = null;
        }
        if (isRecording) {
            stopRecording(item, streamView);
        } else {
            // Only a view that already shows video may start recording.
            if (streamView != null && streamView.isVideoShowing()) {
                File fpath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + getString(R.string.app_name), item.getName());
                try {
                    fpath.mkdirs();
                    // record returning false changes nothing and shows no tip; only an exception
                    // shows the failure tip.
                    if (streamView.record(fpath.getAbsolutePath())) {
                        videoButton.setImageResource(R.drawable.circle_red);
                        recordStartTime = System.currentTimeMillis();
                        setRecordLabal();
                        recordLabel.setVisibility(View.VISIBLE);
                        isRecording = true;
                        showTitleTip(getString(R.string.recording_started));
                    }
                } catch (Exception ignored) {
                    showTitleTip(getString(R.string.cannot_start_recording));
                }
            } else {
                showTitleTip(getString(R.string.cannot_start_recording));
            }
        }
    };

    /**
     * Cycles off, on, all, off. On plays only items whose audio flag is set; all plays every view.
     */
    View.OnClickListener audioButtonListener = view -> {
        if (audioState == AudioState.AUDIO_OFF) {
            audioState = AudioState.AUDIO_ON;
        } else if (audioState == AudioState.AUDIO_ON) {
            audioState = AudioState.AUDIO_ALL;
        } else {
            audioState = AudioState.AUDIO_OFF;
        }
        setAudioButtonAndState();
    };

    /**
     * The quality shown now is the one the stream was started with, and switching needs a URL for
     * the other one. For native XM only non-empty is checked, not URL_REGEX. A switch restarts the
     * stream through stopStreams.
     */
    View.OnClickListener qualityButtonListener = view -> {
        lastFocusedView = qualityButton;
        StreamItem item = itemList.get(currentPos);
        // Quality actually in use after the fallbacks of isPoorQuality, not just the requested
        // flag.
        boolean showLowQuality = isPoorQuality(item, false);
        boolean hasUrl;
        if (Camera.isXmNative(item) && AppHelper.xmHasNative) {
            hasUrl = showLowQuality && !item.getHighQualityUrl().isEmpty() || !showLowQuality && !item.getLowQualityUrl().isEmpty();
        } else {
            hasUrl = showLowQuality && item.getHighQualityUrl().matches(URL_REGEX) || !showLowQuality && item.getLowQualityUrl().matches(URL_REGEX);
        }
        if (hasUrl) {
            // Flips the request and restarts; setupStreamView then chooses the URL again through
            // getUrl.
            isLowQuality = !isLowQuality;
            startPending = true;
            stopStreams();
        } else if (showLowQuality) {
            showTitleTip(getString(R.string.no_high_url));
        } else {
            showTitleTip(getString(R.string.no_low_url));
        }
    };

    /**
     * One-shot: removes itself on the first global layout and sizes the tiles once the main layout
     * has real dimensions; getLayoutDimens registers it again.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver vto = mainLayout.getViewTreeObserver();
                    vto.removeOnGlobalLayoutListener(this);
                    setViewportSize();
                }
            };

    // Navigation out of the child views on the screen edges
    private final View.OnKeyListener childKeyListener = (v, kc, e) -> {
        // Acts on key down and returns false, so normal focus search still moves between tiles. Up
        // from the top row or down within 10 px of the bottom shows the bar; left from the left
        // edge or right within 10 px of the right edge changes page.
        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            switch (e.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (v.getTop() == 0) {
                        setButtonsVisible(true);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (cameras.getHeight() - v.getBottom() < 10) {
                        setButtonsVisible(true);
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (v.getLeft() == 0) {
                        switchToPrev();
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (cameras.getWidth() - v.getRight() < 10) {
                        switchToNext();
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    };

    /**
     * Reads arguments and preferences and wires every view and listener; playback starts later in
     * onResume. A missing arguments bundle or device id closes the fragment.
     */
    @Override
    public void onViewCreated(@NonNull View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        mContext = getContext();
        mActivity = getActivity();
        storage = LocalStorage.getInstance(mContext);
        if (getArguments() != null) {
            // Get arguments
            String position = getArguments().getString("position");
            if (position != null) {
                currentPos = Integer.parseInt(position);
            }
            isMultiMode = position == null;
            areButtonsVisible = getArguments().getBoolean("buttons_visible", true);
            // nums holds stream numbers; each is looked up in storage and kept in the given order.
            int[] nums = getArguments().getIntArray("nums");
            itemList.clear();
            for (int num : nums) {
                itemList.add(storage.getStreamByNum(num));
            }
            for (StreamItem item : itemList) {
                if (item.getMonitor()) {
                    monitorItemList.add(item);
                }
            }

            // Only groups with a proxy get a ProxyData, keyed by group number; streams look it up
            // through their group.
            storage.getGroupItems(groupList);
            for (GroupItem item : groupList) {
                if (!item.getProxy().isEmpty()) {
                    proxyMap.put(item.getNum(), new ProxyData(item.getProxy()));
                }
            }

            // Defaults: 9 streams per screen, low quality, no debug tip.
            maxStreamsPerScreen = Integer.parseInt(AppHelper.loadSharedPref(mContext, "max_streams", "9"));
            isDefaultQualityLow = AppHelper.loadSharedPref(mContext, "default_quality", "low").equals("low");
            isDebugTip = AppHelper.loadSharedPref(mContext, "show_debugtip", "noshow").equals("show");

            LinearLayout layout = rootView.findViewById(R.id.full_layout);
            mainLayout = rootView.findViewById(R.id.main_layout);
            zoomLayout = rootView.findViewById(R.id.ptz_zoom);
            // Layout with stream view elements
            cameras = rootView.findViewById(R.id.camera_layout);
            // Layout with control buttons at the bottom of the screen
            buttons = rootView.findViewById(R.id.button_layout);
            mainButtons = rootView.findViewById(R.id.main_button_layout);
            ptzButtons = rootView.findViewById(R.id.ptz_button_layout);
            mainButtons.setVisibility(View.VISIBLE);
            ptzButtons.setVisibility(View.GONE);
            fitVideo = AppHelper.loadSharedPref(mContext, "fit_video", "yes")
                    .equalsIgnoreCase("yes");
            optimizeStreamsPerScreen = AppHelper.loadSharedPref(mContext,
                    "optimize_max_streams", "yes").equalsIgnoreCase("yes");

            // Main touch listener - taps and swipes (button show/hide, swap streams, page switch)
            // are handled by this listener
            mainLayout.setOnTouchListener(mainOnTouchListener);

            // define recycler view adapters
            presetAdapter = new PresetListAdapter();
            tourAdapter = new TourListAdapter();

            // preset options
            RecyclerView presetRecyclerView = rootView.findViewById(R.id.preset_items_view);
            presetRecyclerView.setHasFixedSize(true);
            presetRecyclerView.setLayoutManager(
                    presetLayoutManager = new LinearLayoutManager(getContext()));
            presetRecyclerView.setAdapter(presetAdapter);
            // A pool size of 0 for view type 0 keeps no recycled rows, so rows are created fresh.
            presetRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

            // tour options
            RecyclerView tourRecyclerView = rootView.findViewById(R.id.tour_items_view);
            tourRecyclerView.setHasFixedSize(true);
            tourRecyclerView.setLayoutManager(
                    tourLayoutManager = new LinearLayoutManager(getContext()));
            tourRecyclerView.setAdapter(tourAdapter);
            tourRecyclerView.getRecycledViewPool().setMaxRecycledViews(0, 0);

            // text message elements
            text = rootView.findViewById(R.id.text);
            text.setVisibility(View.GONE);
            streamName = rootView.findViewById(R.id.stream_name);
            streamName.setVisibility(View.GONE);
            tooltip = rootView.findViewById(R.id.tooltip);
            tooltip.setVisibility(View.GONE);
            debugtip = rootView.findViewById(R.id.debugtip);
            debugtip.setVisibility(View.GONE);
            // A click on the full layout toggles the bar; mainKeyListener handles its D-pad keys.
            layout.setOnClickListener(v -> setButtonsVisible(!areButtonsVisible));
            layout.setOnKeyListener(mainKeyListener);
            recordLabel = rootView.findViewById(R.id.record_time);
            recordLabel.setVisibility(View.GONE);

            // button elements for control panel
            backButton = rootView.findViewById(R.id.back_button);
            backButton.setOnClickListener(backButtonListener);
            backButton.setOnLongClickListener(buttonLongClickListener);
            backButton.setVisibility(View.GONE);

            audioButton = rootView.findViewById(R.id.audio_button);
            audioButton.setOnClickListener(audioButtonListener);
            audioButton.setOnLongClickListener(buttonLongClickListener);
            qualityButton = rootView.findViewById(R.id.quality_button);
            qualityButton.setOnClickListener(qualityButtonListener);
            qualityButton.setOnLongClickListener(buttonLongClickListener);
            qualityButton.setVisibility(View.GONE);

            monitorButton = rootView.findViewById(R.id.monitor_button);
            monitorButton.setOnClickListener(monitorButtonListener);
            monitorButton.setOnLongClickListener(buttonLongClickListener);
            monitorButton.setVisibility(View.GONE);

            photoButton = rootView.findViewById(R.id.photo_button);
            photoButton.setOnClickListener(photoButtonListener);
            photoButton.setOnLongClickListener(buttonLongClickListener);
            photoButton.setVisibility(View.GONE);

            videoButton = rootView.findViewById(R.id.video_button);
            videoButton.setOnClickListener(videoButtonListener);
            videoButton.setOnLongClickListener(buttonLongClickListener);
            videoButton.setVisibility(View.GONE);

            prevButton = rootView.findViewById(R.id.prev_button);
            prevButton.setOnClickListener(prevButtonListener);
            prevButton.setOnLongClickListener(buttonLongClickListener);
            prevButton.setVisibility(View.GONE);

            nextButton = rootView.findViewById(R.id.next_button);
            nextButton.setOnClickListener(nextButtonListener);
            nextButton.setOnLongClickListener(buttonLongClickListener);
            nextButton.setVisibility(View.GONE);

            zoomButton = rootView.findViewById(R.id.zoom_button);
            zoomButton.setOnClickListener(zoomButtonListener);
            zoomButton.setOnLongClickListener(buttonLongClickListener);
            zoomButton.setVisibility(View.GONE);

            presetLayout = rootView.findViewById(R.id.preset_layout);
            presetLayout.setVisibility(View.GONE);
            tourLayout = rootView.findViewById(R.id.tour_layout);
            tourLayout.setVisibility(View.GONE);

            addPresetButton = rootView.findViewById(R.id.add_preset);
            addPresetButton.setOnClickListener(addPresetButtonListener);
            addTourButton = rootView.findViewById(R.id.add_tour);
            addTourButton.setOnClickListener(addTourButtonListener);
            closePresetButton = rootView.findViewById(R.id.close_preset);
            closePresetButton.setOnClickListener(closePresetButtonListener);
            closeTourButton = rootView.findViewById(R.id.close_tour);
            closeTourButton.setOnClickListener(closePresetTourButtonListener);

            ptzButton = rootView.findViewById(R.id.ptz_button);
            ptzButton.setOnClickListener(ptzButtonListener);
            ptzButton.setOnLongClickListener(buttonLongClickListener);
            ptzButton.setOnTouchListener(touchButtonListener);
            ptzButton.setVisibility(View.GONE);

            ImageButton ptzBackButton = rootView.findViewById(R.id.ptz_back_button);
            ptzBackButton.setOnClickListener(ptzBackButtonListener);
            ptzBackButton.setOnLongClickListener(buttonLongClickListener);
            ptzBackButton.setOnTouchListener(touchButtonListener);
            ptzBackButton.setVisibility(View.GONE);

            ptzSettingsButton = rootView.findViewById(R.id.ptz_settings_button);
            ptzSettingsButton.setOnClickListener(ptzSettingsButtonListener);
            ptzSettingsButton.setOnLongClickListener(buttonLongClickListener);
            ptzSettingsButton.setOnTouchListener(touchButtonListener);

            ptzPresetButton = rootView.findViewById(R.id.ptz_preset_button);
            ptzPresetButton.setOnClickListener(ptzPresetButtonListener);
            ptzPresetButton.setOnLongClickListener(buttonLongClickListener);
            ptzPresetButton.setOnTouchListener(touchButtonListener);

            ptzTourButton = rootView.findViewById(R.id.ptz_tour_button);
            ptzTourButton.setOnClickListener(ptzTourButtonListener);
            ptzTourButton.setOnLongClickListener(buttonLongClickListener);
            ptzTourButton.setOnTouchListener(touchButtonListener);

            // Movement controls
            ImageButton ptzLeft = rootView.findViewById(R.id.ptz_left);
            ptzLeft.setOnTouchListener(touchButtonListener);
            ptzLeft.setOnKeyListener(keyButtonListener);
            ImageButton ptzRight = rootView.findViewById(R.id.ptz_right);
            ptzRight.setOnTouchListener(touchButtonListener);
            ptzRight.setOnKeyListener(keyButtonListener);
            ImageButton ptzUp = rootView.findViewById(R.id.ptz_up);
            ptzUp.setOnTouchListener(touchButtonListener);
            ptzUp.setOnKeyListener(keyButtonListener);
            ImageButton ptzDown = rootView.findViewById(R.id.ptz_down);
            ptzDown.setOnTouchListener(touchButtonListener);
            ptzDown.setOnKeyListener(keyButtonListener);

            ImageButton ptzUpLeft = rootView.findViewById(R.id.ptz_up_left);
            ptzUpLeft.setOnTouchListener(touchButtonListener);
            ptzUpLeft.setOnKeyListener(keyButtonListener);
            ImageButton ptzUpRight = rootView.findViewById(R.id.ptz_up_right);
            ptzUpRight.setOnTouchListener(touchButtonListener);
            ptzUpRight.setOnKeyListener(keyButtonListener);
            ImageButton ptzDownLeft = rootView.findViewById(R.id.ptz_down_left);
            ptzDownLeft.setOnTouchListener(touchButtonListener);
            ptzDownLeft.setOnKeyListener(keyButtonListener);
            ImageButton ptzDownRight = rootView.findViewById(R.id.ptz_down_right);
            ptzDownRight.setOnTouchListener(touchButtonListener);
            ptzDownRight.setOnKeyListener(keyButtonListener);

            // Zoom controls
            ImageButton ptzZoomIn = rootView.findViewById(R.id.ptz_zoom_in);
            ptzZoomIn.setOnTouchListener(touchButtonListener);
            ptzZoomIn.setOnKeyListener(keyButtonListener);
            ImageButton ptzZoomOut = rootView.findViewById(R.id.ptz_zoom_out);
            ptzZoomOut.setOnTouchListener(touchButtonListener);
            ptzZoomOut.setOnKeyListener(keyButtonListener);

            presetTitle = rootView.findViewById(R.id.preset_title);
            presetTourTitle = rootView.findViewById(R.id.preset_tour_title);

            // Listen for layout changes and adjust the sizes and positions of stream elements
            cameras.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
                if (l != ol || t != ot || r != or || b != ob)
                    getLayoutDimens();
            });

            audioState = AudioState.AUDIO_OFF;
            // Multi mode always starts in low quality; single mode uses the preference.
            isLowQuality = isMultiMode || isDefaultQualityLow;

            // Device id identifies this client on the remote proxy
            deviceId = AppHelper.loadSharedPref(mContext, "device_id", null);
            // Handlers are created only when a device id exists; a missing id closes the fragment
            // instead.
            if (deviceId == null) {
                Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_LONG).show();
                closeFragment();
            } else {
                remoteEnabled = AppHelper.loadSharedPref(mContext, "remote_enabled", "no")
                        .equalsIgnoreCase("yes");
                // Handler() binds to the looper of the calling thread, which is the main thread
                // here.
                delayedOpHandler = new Handler();
                recordLabelHandler = new Handler();
            }
        } else {
            // No start arguments
            Toast.makeText(mContext, R.string.internal_error, Toast.LENGTH_LONG).show();
            closeFragment();
        }
    }

    /**
     * Rebuilds playback unless a stop cycle is still running. If the stop started in onPause has
     * not finished, startPending is still true and that cycle rebuilds on completion, because
     * fragmentVisible is now true again.
     */
    @Override
    public void onResume() {
        fragmentVisible = true;
        // Restore button visibility
        setButtonsVisible(areButtonsVisible);

        // Restore playback if is not restoring from background transition and was not stopping before that
        if (!startPending && !closePending) {
            setupStreamView();
        }

        // calculate layout size
        getLayoutDimens();

        requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onResume();
    }

    /**
     * Stops playback unless closing or a stop is already running, and sets startPending so the
     * finishing stop does not rebuild while hidden, since fragmentVisible is false by then.
     */
    @Override
    public void onPause() {
        fragmentVisible = false;

        if (!isClosing) {
            if (!stopPending && stopPendingList.size() == 0) {
                startPending = true;
                stopStreams();
            }
        }

        // Interrupts proxy connector and profile threads; profile threads check the flag after
        // parsing and the connector after its setup request, so a running request may still
        // finish.
        for (Map.Entry<Integer, Thread> entry : threadMap.entrySet()) {
            Thread thread = entry.getValue();
            if (thread != null) {
                thread.interrupt();
            }
        }
        threadMap.clear();
        if (currentListDialog != null && currentListDialog.isShowing()) {
            currentListDialog.dismiss();
        }
        if (ptzSettingsDialog != null && ptzSettingsDialog.isShowing()) {
            ptzSettingsDialog.dismiss();
        }
        requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
    }

    private void parseProxyResponse(String response, StreamItem item, int id, ProxyData data) throws Exception {
        StreamView streamView = streamList.get(id);
        JSONObject jObj = new JSONObject(response);
        String clientId = jObj.getString("clientId");
        String proxyId = jObj.getString("proxyId");
        JSONObject stream = jObj.getJSONObject("stream");
        if (clientId.equals(deviceId) && proxyId.equals(data.id) && id == stream.getInt("id")) {
            if (!item.getXaddrs().isEmpty()) {
                // A reply with neither URL is a failure; the connector then shows its setup-failed
                // message.
                if (!stream.has("lowUrl") && !stream.has("highUrl")) {
                    throw new InterruptedException("No URLs provided");
                }
                if (stream.has("lowUrl")) {
                    item.setLowQualityUrl(stream.getString("lowUrl"));
                }
                if (stream.has("highUrl")) {
                    item.setHighQualityUrl(stream.getString("highUrl"));
                }
                isLowQuality = stream.getBoolean("qualityLow");
                // A missing quality forces the other one, whatever the proxy asked for.
                if (item.getLowQualityUrl() == null) {
                    isLowQuality = false;
                } else if (item.getHighQualityUrl() == null) {
                    isLowQuality = true;
                }
            }
            String url = getUrl(item, false);
            streamView.setUrl(String.format(Locale.ROOT, "%s://%s:%d/", url.contains("rtsp://") ? "rtsp" : "http", data.ip, stream.getInt("port")));
            // Runs on the connector thread, so the icon change is posted.
            mActivity.runOnUiThread(() -> {
                if (isPoorQuality(item, true)) {
                    qualityButton.setImageResource(R.drawable.ic_low_quality);
                } else {
                    qualityButton.setImageResource(R.drawable.ic_high_quality);
                }
            });
        } else {
            throw new JSONException("Invalid response");
        }
    }

    /**
     * POSTs clientId, a client name built from device maker and model, proxyId and the stream
     * description to /setup_stream on the found port. A null response becomes an exception, so the
     * connector reports failure.
     */
    private String setupRemoteStream(StreamItem item, int id, ProxyData data) throws Exception {
        JSONObject jRequest = new JSONObject();
        jRequest.put("clientId", deviceId);
        jRequest.put("clientName", Build.MANUFACTURER + " " + Build.MODEL);
        jRequest.put("proxyId", data.id);
        jRequest.put("stream", getClientStreamJson(item, id));
        HttpsConnection connection = new HttpsConnection(mContext);
        String response = connection.post(String.format(Locale.ROOT, "https://%s:%d/setup_stream", data.ip, data.port), jRequest.toString());
        if (response == null) {
            throw new InterruptedException();
        }
        return response;
    }

    /**
     * Items with an ONVIF address send the address and credentials so the proxy resolves the
     * stream; others send their chosen URL. id is the view index, which the proxy must echo back.
     */
    private JSONObject getClientStreamJson(StreamItem item, int id) throws Exception {
        JSONObject jStreamRequest = new JSONObject();
        jStreamRequest.put("id", id);
        if (!item.getXaddrs().isEmpty()) {
            jStreamRequest.put("xaddrs", item.getXaddrs());
            jStreamRequest.put("username", item.getUsername());
            jStreamRequest.put("password", item.getPassword());
        } else {
            jStreamRequest.put("url", getUrl(item, false));
        }
        jStreamRequest.put("qualityLow", isLowQuality);
        jStreamRequest.put("rtspTcp", item.getRtspTcp());
        return jStreamRequest;
    }

    /**
     * Progress text appears only in single mode with the debug tip preference on; callable from
     * worker threads because it posts to the UI thread.
     */
    private void setStreamViewMessage(String message) {
        if (!isMultiMode && isDebugTip) {
            mActivity.runOnUiThread(() -> showDebugTip(message));
        }
    }

    /**
     * Probes /get_device on each reserved port in order; the first non-null reply sets port, id
     * and name. Other errors go on to the next port, an interrupt ends the search, and with no
     * answer data.port stays 0, which callers read as not found.
     */
    private void findRemoteProxy(ProxyData data) throws CancellationException {
        for (int port : AppHelper.reservedPorts) {
            try {
                HttpsConnection connection = new HttpsConnection(mContext);
                String response = connection.get(String.format(Locale.ROOT,
                        "https://%s:%d/get_device", data.ip, port));
                if (response != null) {
                    JSONObject jResponse = new JSONObject(response);
                    data.port = port;
                    data.id = jResponse.getString("id");
                    data.name = jResponse.getString("name");
                    break;
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Opens one tile alone: stores the item index and the current slot order, then runs the stop
     * cycle with switchModePending so the rebuild happens in single mode. backToMultiMode makes
     * back return to the grid.
     */
    private void openChildStreamView(int streamViewId) {
        // option available only in multi mode
        audioButton.setEnabled(false);
        qualityButton.setEnabled(false);
        backToMultiMode = true;
        startPending = true;
        switchModePending = true;
        audioState = AudioState.AUDIO_OFF;
        currentPos = streamViewId;
        viewLinkPre = new ArrayList<>(viewLink);
        stopStreams();
    }

    /**
     * Only layouts with a large tile swap: 3, 5 or 7 tiles, or 8 or 10 in landscape. With preCond
     * it only records the slot for the deferred callback and returns true. Otherwise both tiles
     * fade out, their viewLink entries swap after 200 ms, the layout is applied again and they
     * fade back in.
     */
    private boolean swapStreamView(int id, boolean preCond) {
        int itemCount = getMonitorItemCount();
        int orientation = getResources().getConfiguration().orientation;
        if (!(itemCount == 3 || itemCount == 5 || itemCount == 7 ||
              (itemCount == 8 || itemCount == 10) && orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            return false;
        }
        if (preCond) {
            consumeTouchEventId = id;
            return true;
        }
        int swapId = 0;
        // In the 10-tile landscape layout slots 4, 5, 8 and 9 lie under the second large tile in
        // slot 1, so they swap with it; every other slot swaps with slot 0.
        if (itemCount == 10 && (id == 4 || id == 5 || id == 8 || id == 9)) {
            swapId = 1;
        }
        int swapIdG = viewLink.get(swapId);
        int swapIdL = viewLink.get(id);
        RelativeLayout childSwapG = viewList.get(swapIdG);
        RelativeLayout childSwapL = viewList.get(swapIdL);
        animateView(childSwapG, true, false);
        animateView(childSwapL, true, false);
        int finalSwapId = swapId;
        // Waits for the 200 ms fade-out before moving the tiles.
        new Handler().postDelayed(() -> {
            Collections.swap(viewLink, finalSwapId, id);
            setViewportSize();
            // Focus goes to the tile that was in the large slot, which now sits at the tapped
            // slot.
            animateView(childSwapG, false, true);
            animateView(childSwapL, false, false);
        }, 200);
        return true;
    }

    /**
     * transparent true fades from opaque to invisible; false fades in from alpha 0 and ends
     * visible. Any running animation is cancelled first; a cancelled one leaves the view visible
     * and skips the end visibility.
     */
    private void animateView(View view, boolean transparent, boolean requestFocus) {
        view.setAlpha(transparent ? 1 : 0);
        view.setVisibility(transparent ? View.VISIBLE : View.INVISIBLE);
        view.animate().cancel();
        view.animate()
                .alpha(transparent ? 0 : 1)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    boolean cancelled = false;

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!cancelled) {
                            view.setVisibility(transparent ? View.INVISIBLE : View.VISIBLE);
                        }
                        if (requestFocus) {
                            view.requestFocus();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                        view.setVisibility(View.VISIBLE);
                        super.onAnimationCancel(animation);
                    }
                });
    }

    /**
     * Also the focus listener of tiles. Losing focus resets every tile to gray; gaining focus
     * paints only this tile red and leaves the others as they are.
     */
    private void highlightChild(View child, boolean hasFocus) {
        if (!hasFocus) {
            for (View view : viewList) {
                view.setBackgroundColor(getResources().getColor(R.color.gray_500));
            }
        }
        if (child == null) {
            return;
        }
        if (hasFocus) {
            child.setBackgroundColor(getResources().getColor(R.color.red_400));
        }
    }

    /**
     * Posts to the UI thread and does nothing when detached or hidden. Each call restarts a 5 s
     * fade; the cancelled flag stops a replaced fade from hiding the new text.
     */
    private void showTitleTip(String text) {
        if (getActivity() != null && fragmentVisible) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    tooltip.setText(text);
                    tooltip.setAlpha(1);
                    tooltip.setVisibility(View.VISIBLE);
                    tooltip.animate().cancel();
                    tooltip.animate()
                            .alpha(0)
                            .setDuration(5000)
                            .setListener(new AnimatorListenerAdapter() {
                                boolean cancelled = false;

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (!cancelled) {
                                        tooltip.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {
                                    cancelled = true;
                                    super.onAnimationCancel(animation);
                                }
                            });
                }
            });
        }
    }

    /**
     * Same fade as showTitleTip but runs on the calling thread, so worker threads reach it through
     * setStreamViewMessage.
     */
    private void showDebugTip(String text) {
        debugtip.setText(text);
        debugtip.setAlpha(1);
        debugtip.setVisibility(View.VISIBLE);
        debugtip.animate().cancel();
        debugtip.animate()
                .alpha(0)
                .setDuration(5000)
                .setListener(new AnimatorListenerAdapter() {
                    boolean cancelled = false;

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!cancelled) {
                            debugtip.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        cancelled = true;
                        super.onAnimationCancel(animation);
                    }
                });
    }

    /**
     * Worker that makes the proxy serve one stream: finds the proxy port when unknown, asks for
     * setup and points the view at the proxy. parent is the thread running it, used to detect
     * interruption and to remove only its own threadMap entry.
     */
    private class ProxyStreamConnector implements Runnable {
        int id;
        StreamItem item;
        Thread parent;

        ProxyStreamConnector(StreamItem _item, int _id) {
            item = _item;
            id = _id;
        }

        void setParent(Thread _parent) {
            parent = _parent;
        }

        @Override
        public void run() {
            try {
                ProxyData data = proxyMap.get(item.getGroup());
                if (data == null) {
                    throw new CancellationException("Stream: " + item.getName() + " - No group with id " + item.getGroup());
                }
                // This start time drives checkProxyStreamNeedsRestart after 10 s and
                // checkProxyStreamNeedsPing after 50 s.
                data.startTimes.put(id, System.currentTimeMillis());
                // Port 0 means not found yet; a found port stays in the shared ProxyData, so later
                // streams of the group skip the search.
                if (data.port == 0) {
                    if (!isMultiMode) setStreamViewMessage(mContext.getString(R.string.finding_proxy));
                    findRemoteProxy(data);
                    if (data.port == 0) {
                        if (!isMultiMode) setStreamViewMessage(mContext.getString(R.string.cannot_find_proxy));
                        throw new InterruptedException("Cannot find proxy");
                    }
                }
                if (!isMultiMode) setStreamViewMessage(mContext.getString(R.string.setting_up_stream));
                String response = setupRemoteStream(item, id, data);
                // Whoever interrupted this thread already removed or replaced its threadMap entry,
                // so it returns without touching the view or the map.
                if (parent.isInterrupted()) {
                    return;
                }
                if (!isMultiMode) setStreamViewMessage(mContext.getString(R.string.connecting_to_stream));
                parseProxyResponse(response, item, id, data);
                if (!isMultiMode) setStreamViewMessage(mContext.getString(R.string.waiting_stream_data));
            } catch (Exception e) {
                if (!isMultiMode) setStreamViewMessage(mContext.getString(R.string.stream_setup_failed));
            }
            mActivity.runOnUiThread(() -> {
                // Removes the entry only while it is still this thread, so a newer connector for
                // the item stays registered.
                if (threadMap.get(item.getNum()) == parent) {
                    threadMap.remove(item.getNum());
                }
            });
        }
    }

    /**
     * Asks the proxy to drop this client's stream, then calls onStreamStop(id) again on the UI
     * thread whatever the outcome; that second call finds the view in stopProxyList and lets the
     * stop cycle finish.
     */
    private class ProxyStreamCleaner implements Runnable {
        int id;
        StreamItem item;

        ProxyStreamCleaner(StreamItem _item, int _id) {
            item = _item;
            id = _id;
        }

        @Override
        public void run() {
            try {
                ProxyData data = proxyMap.get(item.getGroup());
                if (data == null) {
                    throw new CancellationException("Stream: " + item.getName() + " - No group with id " + item.getGroup());
                }
                if (data.port == 0) {
                    throw new InterruptedException("No proxy port");
                }
                JSONObject jRequest = new JSONObject();
                jRequest.put("clientId", deviceId);
                jRequest.put("streamId", id);
                HttpsConnection connection = new HttpsConnection(mContext);
                connection.post(String.format(Locale.ROOT,
                        "https://%s:%d/clear_stream", data.ip, data.port), jRequest.toString());
            } catch (Exception ignored) {
            }
            mActivity.runOnUiThread(() -> onStreamStop(id));
        }
    }

    /**
     * Keeps a proxy stream alive: posts /ping and, when the request ends without an exception,
     * resets the start time so the next ping is due 50 s later.
     */
    private class ProxyStreamPing implements Runnable {
        int id;
        StreamItem item;

        ProxyStreamPing(StreamItem _item, int _id) {
            item = _item;
            id = _id;
        }

        @Override
        public void run() {
            try {
                ProxyData data = proxyMap.get(item.getGroup());
                if (data == null) {
                    throw new CancellationException("Stream: " + item.getName() + " - No group with id " + item.getGroup());
                }
                if (data.port == 0) {
                    throw new InterruptedException("No proxy port");
                }
                JSONObject jRequest = new JSONObject();
                jRequest.put("clientId", deviceId);
                jRequest.put("streamId", id);
                HttpsConnection connection = new HttpsConnection(mContext);
                connection.post(String.format(Locale.ROOT,
                        "https://%s:%d/ping", data.ip, data.port), jRequest.toString());
                data.startTimes.put(id, System.currentTimeMillis());
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Adds a preset when the token is null and renames it otherwise. XM cameras get a token chosen
     * here from the free numbers; other protocols receive the null token. After success presets
     * are reloaded and the last row is focused.
     */
    private void showPresetDialog(CameraPreset preset) {
        TvPresetDialog dialog = new TvPresetDialog(mActivity);
        DialogInterface.OnClickListener listener = (d, i) -> {
            if (i == DialogInterface.BUTTON_POSITIVE) {
                StreamItem item = itemList.get(currentPos);
                preset.name = dialog.getName();
                showBusyDialog(getString(R.string.network_op_progress));
                new Thread(() -> {
                    boolean res;
                    if (preset.token == null) {
                        if (Camera.isXm(item)) {
                            preset.token = getPresetId();
                        }
                        res = item.proto.setPreset(preset);
                    } else {
                        res = item.proto.setPresetName(preset);
                    }
                    if (res) {
                        presetList = item.proto.getPresets(item.camera);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                    boolean result = res;
                    mActivity.runOnUiThread(() -> {
                        if (result) {
                            lastFocusedItem = presetList.size() - 1;
                            refreshPresets(item);
                        } else {
                            showTitleTip(getString(R.string.operation_failed));
                        }
                        dismissCurrentDialog();
                    });
                }).start();
            }
        };
        dialog.setPositiveButton(getResources().getString(R.string.ok), listener);
        dialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        dialog.setTitle(getString(preset.token == null ? R.string.add_preset : R.string.edit_preset));
        dialog.setName(preset.name);
        dialog.show();
    }

    /**
     * Lowest numeric token from 1 to 254 not present in presetList, or null when all are taken.
     * Example: tokens 1, 2 and 4 give 3.
     */
    private String getPresetId() {
        for (int i = 1; i < 255; ++i) {
            String presetId = String.valueOf(i);
            boolean found = false;
            for (CameraPreset preset : presetList) {
                if (preset.token.equals(presetId)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return presetId;
            }
        }
        return null;
    }

    /**
     * Title shows the count over the camera's maximum, such as 3/8 after the label; the add button
     * hides once the maximum is reached.
     */
    private void refreshPresets(StreamItem item) {
        presetAdapter.notifyDataSetChanged();
        presetTitle.setText(String.format(Locale.getDefault(), "%s %d/%d",
                getString(R.string.presets), presetList.size(), item.camera.maxPresets));
        if (presetList.size() < item.camera.maxPresets) {
            addPresetButton.setVisibility(View.VISIBLE);
        } else {
            addPresetButton.setVisibility(View.GONE);
        }
    }

    /**
     * Same as refreshPresets for tours and the camera's tour maximum.
     */
    private void refreshTours(StreamItem item) {
        tourAdapter.notifyDataSetChanged();
        presetTourTitle.setText(String.format(Locale.getDefault(), "%s %d/%d",
                getString(R.string.preset_tours), tourList.size(), item.camera.maxTours));
        if (tourList.size() < item.camera.maxTours) {
            addTourButton.setVisibility(View.VISIBLE);
        } else {
            addTourButton.setVisibility(View.GONE);
        }
    }

    /**
     * Progress dialog without buttons that stays until dismissCurrentDialog; mContext must be the
     * hosting Activity for the cast.
     */
    private void showBusyDialog(String message) {
        currentDialog = new TvCommonDialog((Activity) mContext);
        currentDialog.setTitle(mContext.getResources().getString(R.string.network));
        currentDialog.setMessage(message);
        currentDialog.setProgress();
        currentDialog.setButtonLess();
        currentDialog.show();
    }

    /**
     * After a delete, focus steps back a row when the deleted row was the last, or moves to the
     * close button when the list is now empty. Example: 3 presets, row 2 focused and deleted, size
     * 2 equals lastFocusedItem, so focus goes to row 1.
     */
    private void showDeletePresetDialog(CameraPreset preset) {
        DialogInterface.OnClickListener listener = (d, i) -> {
            if (i == DialogInterface.BUTTON_POSITIVE) {
                StreamItem item = itemList.get(currentPos);
                showBusyDialog(getString(R.string.network_op_progress));
                new Thread(() -> {
                    boolean res = item.proto.removePreset(preset);
                    if (res) {
                        presetList = item.proto.getPresets(item.camera);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                    mActivity.runOnUiThread(() -> {
                        if (res) {
                            if (presetList.size() == 0) {
                                lastFocusedView = closePresetButton;
                                lastFocusedItem = -1;
                            } else if (presetList.size() == lastFocusedItem) {
                                --lastFocusedItem;
                            }
                            refreshPresets(item);
                        } else {
                            showTitleTip(getString(R.string.operation_failed));
                        }
                        dismissCurrentDialog();
                        if (lastFocusedItem < 0 && lastFocusedView != null) {
                            lastFocusedView.requestFocus();
                        }
                    });
                }).start();
            }
        };
        currentDialog = new TvCommonDialog((Activity) mContext);
        currentDialog.setTitle(getString(R.string.confirm_delete));
        currentDialog.setMessage(preset.name);
        currentDialog.setPositiveButton(getResources().getString(R.string.delete), listener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        currentDialog.show();
    }

    /**
     * Same flow and focus handling as showDeletePresetDialog, for tours.
     */
    private void showDeletePresetTourDialog(CameraTour tour) {
        DialogInterface.OnClickListener listener = (d, i) -> {
            if (i == DialogInterface.BUTTON_POSITIVE) {
                StreamItem item = itemList.get(currentPos);
                showBusyDialog(getString(R.string.network_op_progress));
                new Thread(() -> {
                    boolean res = item.proto.removePresetTour(tour);
                    if (res) {
                        tourList = item.proto.getPresetTours(item.camera);
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                    mActivity.runOnUiThread(() -> {
                        if (res) {
                            if (tourList.size() == 0) {
                                lastFocusedView = closeTourButton;
                                lastFocusedItem = -1;
                            } else if (tourList.size() == lastFocusedItem) {
                                --lastFocusedItem;
                            }
                            refreshTours(item);
                        } else {
                            showTitleTip(getString(R.string.operation_failed));
                        }
                        dismissCurrentDialog();
                        if (lastFocusedItem < 0 && lastFocusedView != null) {
                            lastFocusedView.requestFocus();
                        }
                    });
                }).start();
            }
        };
        currentDialog = new TvCommonDialog((Activity) mContext);
        currentDialog.setTitle(getString(R.string.confirm_delete));
        currentDialog.setMessage(tour.name);
        currentDialog.setPositiveButton(getResources().getString(R.string.delete), listener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        currentDialog.show();
    }

    /**
     * Runs after a profile set item.camera. PTZ shows only for cameras that report it, preset and
     * tour buttons only when their maximum is above 0, and the zoom row follows the show_zoom
     * option.
     */
    private void activatePtzButtons(StreamItem item) {
        if (item.camera.hasPtz) {
            ptzButton.setVisibility(View.VISIBLE);
            ptzButton.setEnabled(true);
            ptzPresetButton.setVisibility(item.camera.maxPresets > 0 ? View.VISIBLE : View.GONE);
            ptzTourButton.setVisibility(item.camera.maxTours > 0 ? View.VISIBLE : View.GONE);
            String showZoomStr = itemOptMap.get("show_zoom");
            zoomLayout.setVisibility(showZoomStr != null && Boolean.parseBoolean(showZoomStr) ? View.VISIBLE : View.GONE);
        } else {
            ptzButton.setVisibility(View.GONE);
        }
    }

    /**
     * Leaves the PTZ panel, closes both lists and focuses the PTZ button.
     */
    private void hidePtzButtons() {
        ptzButtons.setVisibility(View.GONE);
        mainButtons.setVisibility(View.VISIBLE);
        presetLayout.setVisibility(View.GONE);
        tourLayout.setVisibility(View.GONE);
        ptzButton.requestFocus();
    }

    private void dismissCurrentDialog() {
        if (currentDialog != null && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
    }

    /**
     * The first check skips the monitor when the lock is taken; the second, inside it, stops two
     * threads from both taking a free lock. unlockPtz frees it only for the id that holds it.
     */
    private boolean lockPtz(int id) {
        if (ptzLockedById != 0) {
            return false;
        } else {
            synchronized (this) {
                if (ptzLockedById != 0) {
                    return false;
                } else {
                    ptzLockedById = id;
                    return true;
                }
            }
        }
    }

    private void unlockPtz(int id) {
        if (id == ptzLockedById) {
            ptzLockedById = 0;
        }
    }

    /**
     * Only movement and zoom buttons move the camera, and nothing happens while any lock is held,
     * such as during a list load. Speed, default 50 percent, and axis reversal come from the item
     * options.
     */
    private void ptzPress(StreamItem item, int id) {
        if (!(id == R.id.ptz_left || id == R.id.ptz_up_left || id == R.id.ptz_down_left ||
              id == R.id.ptz_right || id == R.id.ptz_up_right || id == R.id.ptz_down_right ||
              id == R.id.ptz_up || id == R.id.ptz_down || id == R.id.ptz_zoom_in ||
              id == R.id.ptz_zoom_out)) {
            // no-op
            return;
        }
        if (ptzLockedById != 0) {
            // no-op
            return;
        }
        String speedStr = itemOptMap.get("ptz_speed");
        int percentSpeed = Integer.parseInt(speedStr == null ? "50" : speedStr);
        String horzReverseStr = itemOptMap.get("horizontal_reverse");
        boolean horizontalReverse = Boolean.parseBoolean(horzReverseStr == null ? "false" : horzReverseStr);
        String vertReverseStr = itemOptMap.get("vertical_reverse");
        boolean verticalReverse = Boolean.parseBoolean(vertReverseStr == null ? "false" : vertReverseStr);
        float x, y, z;
        x = y = z = 0;
        // ONVIF: each axis takes the camera's minimum or maximum speed, swapped by reversal,
        // scaled by the percent. Example: speedXMax 1.0 at 50 percent gives x = 1.0 / 100 * 50 =
        // 0.5.
        if (Camera.isOnvif(item)) {
            float speedX = 0;
            float speedY = 0;
            float speedZ = 0;
            if (id == R.id.ptz_left) {
                speedX = horizontalReverse ? item.camera.speedXMax : item.camera.speedXMin;
            } else if (id == R.id.ptz_up_left) {
                speedX = horizontalReverse ? item.camera.speedXMax : item.camera.speedXMin;
                speedY = verticalReverse ? item.camera.speedYMin : item.camera.speedYMax;
            } else if (id == R.id.ptz_down_left) {
                speedX = horizontalReverse ? item.camera.speedXMax : item.camera.speedXMin;
                speedY = verticalReverse ? item.camera.speedYMax : item.camera.speedYMin;
            } else if (id == R.id.ptz_right) {
                speedX = horizontalReverse ? item.camera.speedXMin : item.camera.speedXMax;
            } else if (id == R.id.ptz_up_right) {
                speedX = horizontalReverse ? item.camera.speedXMin : item.camera.speedXMax;
                speedY = verticalReverse ? item.camera.speedYMin : item.camera.speedYMax;
            } else if (id == R.id.ptz_down_right) {
                speedX = horizontalReverse ? item.camera.speedXMin : item.camera.speedXMax;
                speedY = verticalReverse ? item.camera.speedYMax : item.camera.speedYMin;
            } else if (id == R.id.ptz_up) {
                speedY = verticalReverse ? item.camera.speedYMin : item.camera.speedYMax;
            } else if (id == R.id.ptz_down) {
                speedY = verticalReverse ? item.camera.speedYMax : item.camera.speedYMin;
            } else if (id == R.id.ptz_zoom_in) {
                speedZ = item.camera.speedZMax;
            } else if (id == R.id.ptz_zoom_out) {
                speedZ = item.camera.speedZMin;
            }
            x = speedX / 100 * percentSpeed;
            y = speedY / 100 * percentSpeed;
            z = speedZ / 100 * percentSpeed;
        } else {
            // z carries the movement speed for this protocol
            z = percentSpeed / 10.0f;
            // Each axis moves by a unit step, up is +1 unless reversed. Zoom buttons leave x and y
            // at 0, but z is already set, so the call still goes out; 50 percent gives z = 5.0.
            if (id == R.id.ptz_left) {
                x = horizontalReverse ? 1 : -1;
            } else if (id == R.id.ptz_up_left) {
                x = horizontalReverse ? 1 : -1;
                y = verticalReverse ? -1 : 1;
            } else if (id == R.id.ptz_down_left) {
                x = horizontalReverse ? 1 : -1;
                y = verticalReverse ? 1 : -1;
            } else if (id == R.id.ptz_right) {
                x = horizontalReverse ? -1 : 1;
            } else if (id == R.id.ptz_up_right) {
                x = horizontalReverse ? -1 : 1;
                y = verticalReverse ? -1 : 1;
            } else if (id == R.id.ptz_down_right) {
                x = horizontalReverse ? -1 : 1;
                y = verticalReverse ? 1 : -1;
            } else if (id == R.id.ptz_up) {
                y = verticalReverse ? -1 : 1;
            } else if (id == R.id.ptz_down) {
                y = verticalReverse ? 1 : -1;
            }
        }
        // The lock is taken only for a real move and kept until ptzRelease with the same id; a
        // failed call frees it at once.
        if (x != 0 || y != 0 || z != 0) {
            if (lockPtz(id)) {
                float px = x;
                float py = y;
                float pz = z;
                new Thread(() -> {
                    boolean res = item.proto.continuousMove(px, py, pz);
                    if (!res) {
                        unlockPtz(id);
                    }
                }).start();
            }
        }
    }

    /**
     * Stops only the move started by this same button; stop and unlock run on a worker thread.
     */
    void ptzRelease(StreamItem item, int id) {
        if (ptzLockedById == id) {
            new Thread(() -> {
                item.proto.moveStop();
                unlockPtz(id);
            }).start();
        }
    }

    /**
     * Writes a quality-100 JPEG to DCIM/<app name>/<item name>/<item
     * name>_yyyy-MM-dd_HH-mm-ss.jpg, replacing a file of the same name, and shows the file name as
     * a tip. Runs on the photo worker thread.
     */
    private void storePhoto(StreamItem item, Bitmap res) {
        String timeStamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault()).format(new Date());
        String filename = item.getName() + "_" + timeStamp + ".jpg";
        File fpath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/" + getString(R.string.app_name), item.getName());
        fpath.mkdirs();
        File filepath = new File(fpath.getAbsolutePath() + "/" + filename);
        if (filepath.exists()) {
            filepath.delete();
        }
        try (FileOutputStream out = new FileOutputStream(filepath)) {
            res.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            showTitleTip(filename);
        } catch (Exception ignored) {
            showTitleTip(getString(R.string.cannot_store_photo));
        }
    }

    /**
     * Multi mode: previous page, wrapping to the last, and nothing with a single page. Single
     * mode: previous item through onStreamSwitch. Ignored while a restart is pending.
     */
    private void switchToPrev() {
        if (!startPending) {
            if (isMultiMode) {
                if (monitorPageNum == 0) {
                    int temp = (monitorItemList.size() - 1) / maxStreamsPerScreen;
                    if (temp == 0) {
                        return;
                    }
                    monitorPageNum = temp;
                } else {
                    --monitorPageNum;
                }
                startPending = true;
                stopStreams();
            } else {
                onStreamSwitch(0, false);
            }
            if (buttons.getVisibility() == View.VISIBLE) {
                lastFocusedView = prevButton;
            }
        }
    }

    /**
     * Mirror of switchToPrev: next page wrapping to 0, or the next item.
     */
    private void switchToNext() {
        if (!startPending) {
            if (isMultiMode) {
                if (monitorPageNum == (monitorItemList.size() - 1) / maxStreamsPerScreen) {
                    if (monitorPageNum == 0) {
                        return;
                    }
                    monitorPageNum = 0;
                } else {
                    ++monitorPageNum;
                }
                startPending = true;
                stopStreams();
            } else {
                onStreamSwitch(0, true);
            }
            if (buttons.getVisibility() == View.VISIBLE) {
                lastFocusedView = nextButton;
            }
        }
    }

    /**
     * Shows elapsed recording time as mm:ss and reschedules itself each second; removing the
     * callback first keeps one pending. Example: 125 s gives 02:05; from 100 minutes on the
     * minutes print unpadded, as in 100:00.
     */
    private void setRecordLabal() {
        recordLabelHandler.removeCallbacks(recordLabelCallback);
        int cameraTime = (int) (System.currentTimeMillis() - recordStartTime) / 1000;
        int mm = cameraTime / 60;
        int ss = cameraTime - mm * 60;
        String mmFormat = "%02d:%02d";
        if (mm > 99) {
            mmFormat = "%d:%02d";
        }
        recordLabel.setText(String.format(Locale.getDefault(), mmFormat, mm, ss));
        recordLabelHandler.postDelayed(recordLabelCallback, 1000);
    }

    /**
     * Sets the icon and applies the state to every shown view; in multi mode each view index
     * matches its item index.
     */
    private void setAudioButtonAndState() {
        if (audioState == AudioState.AUDIO_OFF) {
            audioButton.setImageResource(R.drawable.ic_audio_off);
        } else if (audioState == AudioState.AUDIO_ON) {
            audioButton.setImageResource(R.drawable.ic_audio_on);
        } else {
            audioButton.setImageResource(R.drawable.ic_audio_all);
        }
        if (isMultiMode) {
            for (int i = 0; i < currentMonitorItemList.size(); ++i) {
                StreamItem item = currentMonitorItemList.get(i);
                StreamView streamView = streamList.get(i);
                streamView.setAudio(
                        audioState == AudioState.AUDIO_ON && item.getAudio()
                                || audioState == AudioState.AUDIO_ALL
                );
            }
        } else {
            StreamView streamView = streamList.get(0);
            streamView.setAudio(
                    audioState == AudioState.AUDIO_ON && itemList.get(currentPos).getAudio()
                            || audioState == AudioState.AUDIO_ALL
            );
        }
    }

    /**
     * Edits the four PTZ options of the current item; OK writes them into itemOptMap, the item's
     * opts string and storage, then reapplies button visibility.
     */
    private void showPtzSettingsDialog() {
        ptzSettingsDialog = new TvPtzSettingsDialog(getActivity());
        DialogInterface.OnClickListener listener = (d, i) -> {
            if (i == DialogInterface.BUTTON_POSITIVE) {
                itemOptMap.put("ptz_speed", ptzSettingsDialog.getSpeed());
                itemOptMap.put("show_zoom", ptzSettingsDialog.getShowZoom());
                itemOptMap.put("horizontal_reverse", ptzSettingsDialog.getHorizontalReverse());
                itemOptMap.put("vertical_reverse", ptzSettingsDialog.getVerticalReverse());
                StreamItem item = itemList.get(currentPos);
                item.setOpts(AppHelper.composeUrl(itemOptMap));
                activatePtzButtons(item);
                storage.updateStreamItemOpts(item);
            }
        };
        ptzSettingsDialog.setPositiveButton(getResources().getString(R.string.ok), listener);
        ptzSettingsDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        ptzSettingsDialog.setSpeed(itemOptMap.get("ptz_speed"));
        ptzSettingsDialog.setShowZoom(itemOptMap.get("show_zoom"));
        ptzSettingsDialog.setHorizontalReverse(itemOptMap.get("horizontal_reverse"));
        ptzSettingsDialog.setVerticalReverse(itemOptMap.get("vertical_reverse"));
        ptzSettingsDialog.show();
    }

    /**
     * Defers sizing to the next global layout of the main layout; removing before adding keeps a
     * single registration. Does nothing while hidden.
     */
    private synchronized void getLayoutDimens() {
        if (!fragmentVisible) {
            return;
        }
        ViewTreeObserver vto = mainLayout.getViewTreeObserver();
        vto.removeOnGlobalLayoutListener(globalLayoutListener);
        vto.addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Starts or stops a tour, which needs at least two spots. The repeat count comes from the item
     * options and may be null.
     */
    private void operatePresetTour(StreamItem item, CameraTour tour, boolean start) {
        if (tour.spotArray == null || tour.spotArray.length < 2) {
            showTitleTip(getString(R.string.not_enough_presets));
            return;
        }
        showBusyDialog(getString(R.string.loading_data));
        new Thread(() -> {
            String repeatTimes = itemOptMap.get("tour_repeat_times");
            boolean res = item.proto.operatePresetTour(tour.token, start, repeatTimes);
            if (res) {
                tourList = item.proto.getPresetTours(item.camera);
            }
            try {
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }
            mActivity.runOnUiThread(() -> {
                if (res) {
                    refreshTours(item);
                } else {
                    showTitleTip(getString(R.string.operation_failed));
                }
                dismissCurrentDialog();
            });
        }).start();
    }

    /**
     * Reloads presets before the tour editor opens, so it lists the camera's current presets.
     */
    private void loadPresetTourData(CameraTour tour) {
        showBusyDialog(getString(R.string.loading_data));
        new Thread(() -> {
            StreamItem item = itemList.get(currentPos);
            presetList = item.proto.getPresets(item.camera);
            try {
                Thread.sleep(1000);
            } catch (Exception ignored) {
            }
            mActivity.runOnUiThread(() -> {
                dismissCurrentDialog();
                showPresetTourDialog(tour);
            });
        }).start();
    }

    /**
     * Edits a tour. ONVIF sends the new spots and reloads tours. Other protocols delete and
     * recreate the tour under its token when no spot is left, modify it otherwise, then store the
     * repeat count in the item options.
     */
    private void showPresetTourDialog(CameraTour tour) {
        StreamItem item = itemList.get(currentPos);
        TvPresetTourDialog dialog = new TvPresetTourDialog(mActivity);
        DialogInterface.OnClickListener listener = (d, i) -> {
            if (i == DialogInterface.BUTTON_POSITIVE) {
                tour.name = dialog.getName();
                tour.autostart = dialog.getAutostart();
                tour.repeatTimes = dialog.getRepeatTimes();
                tour.repeatDuration = dialog.getRepeatDuration();
                tour.backward = dialog.getBackward();
                List<CameraTourSpot> chosenSpots = dialog.getChosenSpots();
                CameraTourSpot[] spotArray = new CameraTourSpot[chosenSpots.size()];
                chosenSpots.toArray(spotArray);
                showBusyDialog(getString(R.string.network_op_progress));
                new Thread(() -> {
                    boolean res = false;
                    if (Camera.isOnvif(item)) {
                        res = item.proto.modifyPresetTour(tour, spotArray);
                        if (res) {
                            tourList = item.proto.getPresetTours(item.camera);
                        }
                    } else {
                        if (spotArray.length == 0) {
                            res = item.proto.removePresetTour(tour) && item.proto.createPresetTour(tour.token);
                        } else {
                            res = item.proto.modifyPresetTour(tour, spotArray);
                        }
                        if (res) {
                            tourList = item.proto.getPresetTours(item.camera);
                            // Any parsed repeat count below 0 or above 1 is stored as 1;
                            // unparsable text leaves the option as it was; an empty field removes
                            // it.
                            if (tour.repeatTimes != null && !tour.repeatTimes.isEmpty()) {
                                try {
                                    int times = Integer.parseInt(tour.repeatTimes);
                                    if (times < 0 || times > 1) {
                                        times = 1;
                                    }
                                    itemOptMap.put("tour_repeat_times", String.valueOf(times));
                                } catch (Exception ignored) {
                                }
                            } else {
                                itemOptMap.remove("tour_repeat_times");
                            }
                            item.setOpts(AppHelper.composeUrl(itemOptMap));
                            storage.updateStreamItemOpts(item);
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (Exception ignored) {
                    }
                    boolean result = res;
                    mActivity.runOnUiThread(() -> {
                        if (result) {
                            lastFocusedItem = tourList.size() - 1;
                            refreshTours(item);
                        } else {
                            showTitleTip(getString(R.string.operation_failed));
                        }
                        dismissCurrentDialog();
                    });
                }).start();
            }
        };
        dialog.setPositiveButton(getResources().getString(R.string.ok), listener);
        dialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        dialog.setIsOnvif(Camera.isOnvif(item));
        dialog.setAutostart(tour.autostart);
        // ONVIF fills name and repeat count from the tour; others fill only the repeat count from
        // the stored option.
        if (Camera.isOnvif(item)) {
            dialog.setName(tour.name);
            dialog.setRepeatTimes(tour.repeatTimes);
        } else {
            String repeatTimes = itemOptMap.get("tour_repeat_times");
            dialog.setRepeatTimes(repeatTimes == null ? "" : repeatTimes);
        }
        dialog.setRepeatDuration(tour.repeatDuration);
        dialog.setBackward(tour.backward);
        dialog.setTourOptions(tourOptions);
        dialog.setPresets(presetList);
        dialog.setChosenSpots(tour.spotArray == null ? new ArrayList<>() : Arrays.asList(tour.spotArray));
        dialog.show();
    }

    /**
     * Lays out one slot by the layout for the current tile count; counts without a layout, such as
     * 0 while stopping, leave the slot alone. Skipped until the main layout has a size.
     */
    private void setCameraSizeAndPosition(int position) {
        if (mainLayout.getWidth() == 0 || mainLayout.getHeight() == 0) {
            return;
        }
        switch (getMonitorItemCount()) {
            case 1:
            case 4:
            case 9:
            case 16:
                setSymmetricLayoutParams(position);
                break;
            case 2: {
                setLayoutParams2(position);
                break;

            }
            case 3: {
                setLayoutParams3(position);
                break;
            }
            case 5: {
                setLayoutParams5(position);
                break;
            }
            case 6: {
                setLayoutParams6(position);
                break;
            }
            case 7: {
                setLayoutParams7(position);
                break;
            }
            case 8: {
                setLayoutParams8(position);
                break;
            }
            case 10: {
                setLayoutParams10(position);
                break;
            }
            case 12: {
                setLayoutParams12(position);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Two tiles stacked in portrait, side by side in landscape.
     */
    private void setLayoutParams2(int position) {
        int orientation = getResources().getConfiguration().orientation;
        int columnCount = getColumnCount(orientation);
        int rowCount = getRowCount(orientation);

        RelativeLayout child = viewList.get(viewLink.get(position));
        RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
        ViewGroup.LayoutParams layoutParams = getViewportLayoutParams(orientation, columnCount, rowCount);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            childParams.width = layoutParams.width;
            childParams.height = layoutParams.height / 2;
            childParams.leftMargin = 0;
            childParams.topMargin = position * childParams.height;
        } else {
            childParams.width = layoutParams.width / 2;
            childParams.height = layoutParams.height;
            childParams.leftMargin = position * childParams.width;
            childParams.topMargin = 0;
        }
        child.setLayoutParams(childParams);
    }

    /**
     * One large tile and two small ones. Portrait: large tile in the top two thirds, the others
     * split the bottom row. Landscape: large tile in the left two thirds, the others stacked on
     * the right. Example, landscape width 1800: large 1200 wide, small 600 wide at left margin
     * 1200.
     */
    private void setLayoutParams3(int position) {
        int orientation = getResources().getConfiguration().orientation;
        int columnCount = getColumnCount(orientation);
        int rowCount = getRowCount(orientation);

        RelativeLayout child = viewList.get(viewLink.get(position));
        RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
        ViewGroup.LayoutParams layoutParams = getViewportLayoutParams(orientation, columnCount, rowCount);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (position == 0) {
                childParams.width = layoutParams.width;
                childParams.height = layoutParams.height / 3 * 2;
                childParams.leftMargin = 0;
                childParams.topMargin = 0;
            } else {
                childParams.width = layoutParams.width / 2;
                childParams.height = layoutParams.height / 3;
                childParams.leftMargin = (position - 1) * childParams.width;
                childParams.topMargin = 2 * childParams.height;
            }
        } else {
            if (position == 0) {
                childParams.width = layoutParams.width / 3 * 2;
                childParams.height = layoutParams.height;
                childParams.leftMargin = 0;
                childParams.topMargin = 0;
            } else {
                childParams.width = layoutParams.width / 3;
                childParams.height = layoutParams.height / 2;
                childParams.leftMargin = 2 * childParams.width;
                childParams.topMargin = (position - 1) * childParams.height;
            }
        }
        child.setLayoutParams(childParams);
    }

    /**
     * Large tile over half the area, four small ones in a 2 x 2 block: below it in portrait (slots
     * 1 and 2 in row 2, slots 3 and 4 in row 3), beside it in landscape (slots 1 and 3 in column
     * 2, slots 2 and 4 in column 3).
     */
    private void setLayoutParams5(int position) {
        int orientation = getResources().getConfiguration().orientation;
        int columnCount = getColumnCount(orientation);
        int rowCount = getRowCount(orientation);

        RelativeLayout child = viewList.get(viewLink.get(position));
        RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
        ViewGroup.LayoutParams layoutParams = getViewportLayoutParams(orientation, columnCount, rowCount);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (position == 0) {
                childParams.width = layoutParams.width;
                childParams.height = layoutParams.height / 4 * 2;
                childParams.leftMargin = 0;
                childParams.topMargin = 0;
            } else {
                childParams.width = layoutParams.width / 2;
                childParams.height = layoutParams.height / 4;
                childParams.leftMargin = (position == 1 || position == 3) ? 0 : childParams.width;
                childParams.topMargin = childParams.height * (position < 3 ? 2 : 3);
            }
        } else {
            if (position == 0) {
                childParams.width = layoutParams.width / 4 * 2;
                childParams.height = layoutParams.height;
                childParams.leftMargin = 0;
                childParams.topMargin = 0;
            } else {
                childParams.width = layoutParams.width / 4;
                childParams.height = layoutParams.height / 2;
                childParams.leftMargin = childParams.width * ((position == 1 || position == 3) ? 2 : 3);
                childParams.topMargin = childParams.height * (position >= 3 ? 1 : 0);
            }
        }
        child.setLayoutParams(childParams);
    }

     /**
      * Plain 2 x 3 grid in portrait, 3 x 2 in landscape, filled row by row.
      */
     private void setLayoutParams6(int position) {
        int orientation = getResources().getConfiguration().orientation;
        int columnCount = getColumnCount(orientation);
        int rowCount = getRowCount(orientation);

        RelativeLayout child = viewList.get(viewLink.get(position));
        RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
        ViewGroup.LayoutParams layoutParams = getViewportLayoutParams(orientation, columnCount, rowCount);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            childParams.width = layoutParams.width / 2;
            childParams.height = layoutParams.height / 3;
            childParams.leftMargin = (position + 2) % 2 == 0 ? 0 : childParams.width;
            childParams.topMargin = childParams.height * (position < 2 ? 0 : (position < 4 ? 1 : 2));
        } else {
            childParams.width = layoutParams.width / 3;
            childParams.height = layoutParams.height / 2;
            childParams.leftMargin = childParams.width * ((position < 3) ? position : position - 3);
            childParams.topMargin = (position < 3) ? 0 : childParams.height;
        }
        child.setLayoutParams(childParams);
    }

    /**
     * Large tile plus six small. Portrait: large tile in the top two fifths, pairs in rows 2 to 4.
     * Landscape: large tile in the left three fifths, pairs in columns 3 and 4 across three rows.
     * Slot 1 always takes the left of a pair, since (1 + 1) % 2 = 0.
     */
    private void setLayoutParams7(int position) {
        int orientation = getResources().getConfiguration().orientation;
        int columnCount = getColumnCount(orientation);
        int rowCount = getRowCount(orientation);

        RelativeLayout child = viewList.get(viewLink.get(position));
        RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
        ViewGroup.LayoutParams layoutParams = getViewportLayoutParams(orientation, columnCount, rowCount);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (position == 0) {
                childParams.width = layoutParams.width;
                childParams.height = layoutParams.height / 5 * 2;
                childParams.leftMargin = 0;
                childParams.topMargin = 0;
            } else {
                childParams.width = layoutParams.width / 2;
                childParams.height = layoutParams.height / 5;
                childParams.leftMargin = childParams.width * ((position + 1) % 2);
                childParams.topMargin = childParams.height * (position < 3 ? 2 : (position < 5 ? 3 : 4));
            }
        } else {
            if (position == 0) {
                childParams.width = layoutParams.width / 5 * 3;
                childParams.height = layoutParams.height;
                childParams.leftMargin = 0;
                childParams.topMargin = 0;
            } else {
                childParams.width = layoutParams.width / 5;
                childParams.height = layoutParams.height / 3;
                childParams.leftMargin = childParams.width * ((position + 1) % 2 + 3);
                childParams.topMargin = childParams.height * (position < 3 ? 0 : (position < 5 ? 1 : 2));
            }
        }
        child.setLayoutParams(childParams);
    }

    /**
     * Portrait is a 2 x 4 grid. Landscape has a large tile spanning three quarters each way, slots
     * 1 to 3 down the right column and slots 4 to 7 along the bottom row at column slot % 4.
     */
    private void setLayoutParams8(int position) {
        int orientation = getResources().getConfiguration().orientation;
        int columnCount = getColumnCount(orientation);
        int rowCount = getRowCount(orientation);

        RelativeLayout child = viewList.get(viewLink.get(position));
        RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
        ViewGroup.LayoutParams layoutParams = getViewportLayoutParams(orientation, columnCount, rowCount);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            childParams.width = layoutParams.width / 2;
            childParams.height = layoutParams.height / 4;
            childParams.leftMargin = childParams.width * ((position + 2) % 2);
            childParams.topMargin = childParams.height * (position / 2);
        } else {
            if (position == 0) {
                childParams.width = layoutParams.width / 4 * 3;
                childParams.height = layoutParams.height / 4 * 3;
                childParams.leftMargin = 0;
                childParams.topMargin = 0;
            } else {
                childParams.width = layoutParams.width / 4;
                childParams.height = layoutParams.height / 4;
                childParams.leftMargin = childParams.width * (position < 4 ? 3 : position % 4);
                childParams.topMargin = childParams.height * (position < 4 ? position - 1 : 3);
            }
        }
        child.setLayoutParams(childParams);
    }

    /**
     * Portrait is a 2 x 5 grid. Landscape has two half-size tiles on top (slots 0 and 1) and eight
     * quarter tiles in rows 2 and 3 at column (slot + 2) % 4, so slot 2 starts at column 0.
     */
    private void setLayoutParams10(int position) {
        int orientation = getResources().getConfiguration().orientation;
        int columnCount = getColumnCount(orientation);
        int rowCount = getRowCount(orientation);

        RelativeLayout child = viewList.get(viewLink.get(position));
        RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
        ViewGroup.LayoutParams layoutParams = getViewportLayoutParams(orientation, columnCount, rowCount);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            childParams.width = layoutParams.width / 2;
            childParams.height = layoutParams.height / 5;
            childParams.leftMargin = childParams.width * ((position + 2) % 2);
            childParams.topMargin = childParams.height * (position / 2);
        } else {
            if (position < 2) {
                childParams.width = layoutParams.width / 4 * 2;
                childParams.height = layoutParams.height / 4 * 2;
                childParams.leftMargin = childParams.width * position;
                childParams.topMargin = 0;
            } else {
                childParams.width = layoutParams.width / 4;
                childParams.height = layoutParams.height / 4;
                childParams.leftMargin = childParams.width * ((position + 2) % 4);
                childParams.topMargin = childParams.height * (position < 6 ? 2 : 3);
            }
        }
        child.setLayoutParams(childParams);
    }

    /**
     * Plain grid, 3 x 4 in portrait and 4 x 3 in landscape, row by row; also used for 11 items,
     * which leaves one empty tile.
     */
    private void setLayoutParams12(int position) {
        int orientation = getResources().getConfiguration().orientation;
        int columnCount = getColumnCount(orientation);
        int rowCount = getRowCount(orientation);

        RelativeLayout child = viewList.get(viewLink.get(position));
        RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
        ViewGroup.LayoutParams layoutParams = getViewportLayoutParams(orientation, columnCount, rowCount);
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            childParams.width = layoutParams.width / 3;
            childParams.height = layoutParams.height / 4;
            childParams.leftMargin = childParams.width * ((position + 3) % 3);
            childParams.topMargin = childParams.height * (position / 3);
        } else {
            childParams.width = layoutParams.width / 4;
            childParams.height = layoutParams.height / 3;
            childParams.leftMargin = childParams.width * ((position + 4) % 4);
            childParams.topMargin = childParams.height * (position / 4);
        }
        child.setLayoutParams(childParams);
    }

    /**
     * Equal cells for 1, 4, 9 and 16 tiles, filled row by row; counting pos down to 0 finds the
     * cell. Example: 3 x 3 and slot 4 land at row 1, column 1.
     */
    private void setSymmetricLayoutParams(int position) {
        int orientation = getResources().getConfiguration().orientation;
        int columnCount = getColumnCount(orientation);
        int rowCount = getRowCount(orientation);

        RelativeLayout child = viewList.get(viewLink.get(position));
        RelativeLayout.LayoutParams childParams = (RelativeLayout.LayoutParams) child.getLayoutParams();
        ViewGroup.LayoutParams layoutParams = getViewportLayoutParams(orientation, columnCount, rowCount);
        int widthPerChild = layoutParams.width / columnCount;
        int heightPerChild = layoutParams.height / rowCount;
        childParams.width = widthPerChild;
        childParams.height = heightPerChild;
        int column = 0;
        int row = 0;
        int pos = position + 1;
        boolean found = false;
        for (int i = 0; i < rowCount; ++i) {
            for (int j = 0; j < columnCount; ++j) {
                if (--pos == 0) {
                    column = j;
                    row = i;
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }
        }
        childParams.leftMargin = column * widthPerChild;
        childParams.topMargin = row * heightPerChild;
        child.setLayoutParams(childParams);
    }

    /**
     * Tile count the layout is built for; 0 while a stop is pending, so nothing is laid out. With
     * optimization off, multi mode uses maxStreamsPerScreen; otherwise counts map to themselves up
     * to 10, 11 and 12 map to 12, and more map to 16.
     */
    private int getMonitorItemCount() {
        if (isMultiMode && stopPendingList.size() > 0 || stopPending || currentMonitorItemList.size() == 0) {
            return 0;
        }
        if (isMultiMode && !optimizeStreamsPerScreen) {
            return maxStreamsPerScreen;
        }
        if (currentMonitorItemList.size() == 1) {
            return 1;
        } else if (currentMonitorItemList.size() == 2) {
            return 2;
        } else if (currentMonitorItemList.size() == 3) {
            return 3;
        } else if (currentMonitorItemList.size() == 4) {
            return 4;
        } else if (currentMonitorItemList.size() == 5) {
            return 5;
        } else if (currentMonitorItemList.size() == 6) {
            return 6;
        } else if (currentMonitorItemList.size() == 7) {
            return 7;
        } else if (currentMonitorItemList.size() == 8) {
            return 8;
        } else if (currentMonitorItemList.size() == 9) {
            return 9;
        } else if (currentMonitorItemList.size() == 10) {
            return 10;
        } else if (currentMonitorItemList.size() <= 12) {
            return 12;
        } else {
            return 16;
        }
    }

    /**
     * Sizes the cameras layout and then every tile; skipped while closing or before the main
     * layout has a size. Exceptions are dropped, leaving the tiles as they were.
     */
    void setViewportSize() {
        if (closePending) {
            return;
        }
        if (mainLayout.getWidth() == 0 || mainLayout.getHeight() == 0) {
            return;
        }
        try {
            int orientation = getResources().getConfiguration().orientation;
            int columnCount = getColumnCount(orientation);
            int rowCount = getRowCount(orientation);

            ViewGroup.LayoutParams layoutParams = getViewportLayoutParams(orientation, columnCount, rowCount);
            cameras.setLayoutParams(layoutParams);

            for (int i = 0; i < viewList.size(); ++i) {
                setCameraSizeAndPosition(i);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Fits a grid of 4:3 cells in portrait or 16:9 cells in landscape into the main layout minus
     * 10 px, shrinking the width when the height overflows, and writes into the cameras layout's
     * own params. Example, landscape 1920 x 1080 with 2 x 2 cells: width 1910, height 1910 / 2 * 9
     * / 16 * 2 = 1074 > 1070, so height 1070 and width 1070 / 2 * 16 / 9 * 2 = 1902.
     */
    private ViewGroup.LayoutParams getViewportLayoutParams(int orientation, int columnCount, int rowCount) {
        int maxWidth = mainLayout.getWidth() - 10;
        int maxHeight = mainLayout.getHeight() - 10;
        
        ViewGroup.LayoutParams layoutParams = cameras.getLayoutParams();
        layoutParams.width = maxWidth;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.height = layoutParams.width / columnCount * 3 / 4 * rowCount;
            if (layoutParams.height > maxHeight) {
                layoutParams.height = maxHeight;
                layoutParams.width = layoutParams.height / rowCount * 4 / 3 * columnCount;
            }
        } else {
            layoutParams.height = layoutParams.width / columnCount * 9 / 16 * rowCount;
            if (layoutParams.height > maxHeight) {
                layoutParams.height = maxHeight;
                layoutParams.width = layoutParams.height / rowCount * 16 / 9 * columnCount;
            }
        }
        return layoutParams;
    }

    /**
     * Column count per tile count and orientation, matching the setLayoutParams methods; a count
     * of 0 still returns 3 or 4, which the layout code then ignores.
     */
    private int getColumnCount(int orientation) {
        int itemCount = getMonitorItemCount();
        switch (itemCount) {
            case 1:
                return 1;
            case 2:
                return orientation == Configuration.ORIENTATION_PORTRAIT ? 1 : 2;
            case 3:
                return orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3;
            case 4:
                return 2;
            case 5:
                return orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 4;
            case 6:
                return orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 3;
            case 7:
                return orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 5;
            case 8:
                return orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 4;
            case 9:
                return 3;
            case 10:
                return orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 4;
            default:
                return itemCount <= 12 && orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 4;
        }
    }

    /**
     * Rows to match getColumnCount; 12 tiles get 4 rows in portrait and 3 in landscape, 16 tiles
     * always 4.
     */
    private int getRowCount(int orientation) {
        int itemCount = getMonitorItemCount();
        switch (itemCount) {
            case 1:
                return 1;
            case 2:
                return orientation == Configuration.ORIENTATION_PORTRAIT ? 2 : 1;
            case 3:
                return orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 2;
            case 4:
                return 2;
            case 5:
                return orientation == Configuration.ORIENTATION_PORTRAIT ? 4 : 2;
            case 6:
                return orientation == Configuration.ORIENTATION_PORTRAIT ? 3 : 2;
            case 7:
                return orientation == Configuration.ORIENTATION_PORTRAIT ? 5 : 3;
            case 8:
                return 4;
            case 9:
                return 3;
            case 10:
                return orientation == Configuration.ORIENTATION_PORTRAIT ? 5 : 4;
            default:
                return itemCount <= 12 && orientation != Configuration.ORIENTATION_PORTRAIT ? 3 : 4;
        }
    }

    // This method prepares stream view for playback
    private void setupStreamView() {
        // Starts from an empty view tree each time; callers reach it after a stop cycle or from
        // onResume.
        streamList.clear();
        viewList.clear();
        viewLink.clear();
        cameras.removeAllViews();

        currentMonitorItemList.clear();

        ptzButton.setVisibility(View.GONE);
        if (ptzButtons.getVisibility() == View.VISIBLE) {
            hidePtzButtons();
        }

        // Let's assign initial visibility right before we will be trying to get snapshot
        setButtonsVisible(areButtonsVisible);

        // Takes the current page's slice of monitorItemList; page 1 at 9 per screen with 20 items
        // gives indices 9 to 17.
        if (isMultiMode) {
            for (int i = monitorPageNum * maxStreamsPerScreen;
                 i < monitorPageNum * maxStreamsPerScreen + maxStreamsPerScreen; ++i) {
                if (i < monitorItemList.size()) {
                    currentMonitorItemList.add(monitorItemList.get(i));
                } else {
                    break;
                }
            }
            setControls(true, true);
        } else {
            StreamItem streamItem = itemList.get(currentPos);
            currentMonitorItemList.add(streamItem);
            setControls(false, isPoorQuality(streamItem, false));
        }
        inflateStreamView();
        setButtonsVisible(areButtonsVisible);

        // Tile sizes are applied on the next layout pass.
        getLayoutDimens();

        backButton.setEnabled(true);

        // Restores focus to the last used button, or, when that is gone, to audio in multi mode
        // and monitor in single mode.
        if (buttons.getVisibility() == View.VISIBLE) {
            if (lastFocusedView == null || lastFocusedView.getVisibility() != View.VISIBLE) {
                lastFocusedView = isMultiMode ? audioButton : monitorButton;
            }
            lastFocusedView.requestFocus();
        }
    }

    /**
     * Same mapping as getMonitorItemCount without the stop checks; inflateStreamView adds empty
     * tiles up to it, so 11 items give 12 tiles with one empty.
     */
    private int getStreamViewCount() {
        if (isMultiMode && !optimizeStreamsPerScreen) {
            return maxStreamsPerScreen;
        }

        if (currentMonitorItemList.size() == 1) {
            return 1;
        } else if (currentMonitorItemList.size() == 2) {
            return 2;
        } else if (currentMonitorItemList.size() == 3) {
            return 3;
        } else if (currentMonitorItemList.size() == 4) {
            return 4;
        } else if (currentMonitorItemList.size() == 5) {
            return 5;
        } else if (currentMonitorItemList.size() == 6) {
            return 6;
        } else if (currentMonitorItemList.size() == 7) {
            return 7;
        } else if (currentMonitorItemList.size() == 8) {
            return 8;
        } else if (currentMonitorItemList.size() == 9) {
            return 9;
        } else if (currentMonitorItemList.size() == 10) {
            return 10;
        } else if (currentMonitorItemList.size() <= 12) {
            return 12;
        } else {
            return 16;
        }
    }

    // this method inflates stream view and also inflates empty child views if needed
    private void inflateStreamView() {
        int resource;
        LayoutInflater inflater = LayoutInflater.from(mContext);
        for (int k = 0; k < currentMonitorItemList.size(); k++) {
            resource = isMultiMode ? R.layout.tv_streamview_multi : R.layout.tv_streamview_single;
            RelativeLayout child = (RelativeLayout) inflater.inflate(resource, null);

            StreamItem item = currentMonitorItemList.get(k);
            // Items with an ONVIF-style address get their URLs cleared, so only the URLs fetched
            // by the profile thread are used; until then getUrl returns the localhost URL.
            if (!item.getXaddrs().isEmpty()) {
                item.setLowQualityUrl("");
                item.setHighQualityUrl("");
            }
            String url = getUrl(item, true);
            StreamView streamView;

            // Native XM needs the native library; without it a VLC player is used and single mode
            // shows a tip that the protocol is unsupported.
            if (Camera.isXmNative(item)) {
                if (AppHelper.xmHasNative) {
                    streamView = new StreamViewXm(mContext, k, this);
                    streamView.setAudio(false);
                } else {
                    streamView = new StreamViewVlc(mContext, k, this);
                    if (!isMultiMode) {
                        showDebugTip(getString(R.string.ipc_proto_not_supported));
                    }
                }
            } else {
                streamView = new StreamViewVlc(mContext, k, this);
                ((StreamViewVlc)streamView).setRtspTcp(item.getRtspTcp());
            }
            // Auto-reconnect stays on while playing; stopStreams turns it off before stopping a
            // view.
            streamView.setAutoReconnect(true);
            streamView.setZoomEnabled(!isMultiMode);
            if (!isMultiMode) {
                streamView.setParentView(child);
            }
            // With fit_video on the player changes ratio on rotation; with it off
            // adjustRatio(false) is applied instead.
            if (fitVideo) {
                streamView.changeRatioOnRotation(true);
            } else {
                streamView.adjustRatio(false);
            }

            // Native XM items start playing only once their profile is parsed; other items play
            // right away, and their profile fetch is started from onStreamStop.
            if (Camera.isXmNative(item)) {
                getProfile(item, streamView, k, k);
            } else {
                streamView.play(url);
                streamView.setAudio(
                        item.getAudio() && audioState == AudioState.AUDIO_ON ||
                                audioState == AudioState.AUDIO_ALL
                );
            }
            // Proxy items also start a connector that later replaces the view URL with the
            // proxy's.
            if (remoteEnabled && proxyMap.containsKey(item.getGroup())) {
                startProxyConnectorJob(item, k);
            } else if (!isMultiMode && !Camera.isOnvif(item) && !Camera.isXm(item)) {
                setStreamViewMessage(mContext.getString(R.string.direct_connection));
            }

            streamList.add(streamView);
            viewList.add(child);
            // Restores the saved slot order on return to multi mode; otherwise slot k shows view
            // k.
            viewLink.add(isMultiMode && viewLinkPre != null ? viewLinkPre.get(k) : k);
            cameras.addView(child);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            child.addView((View) streamView, layoutParams);

            if (isMultiMode) {
                child.setOnFocusChangeListener(this::highlightChild);
                child.setOnClickListener(v -> {
                    // Finds the clicked tile's slot and item, then opens that item in single mode.
                    multiModeFocusedPos = viewLink.indexOf(viewList.indexOf((RelativeLayout) v));
                    StreamItem item1 = currentMonitorItemList.get(viewLink.get(multiModeFocusedPos));
                    int tag = itemList.indexOf(item1);
                    openChildStreamView(tag);
                });
                child.setOnLongClickListener(v -> {
                    int id = viewLink.indexOf(viewList.indexOf((RelativeLayout) v));
                    // Long press on slot 0, or in a layout that cannot swap, shows the bar;
                    // otherwise the swap happens at once, without the tap delay.
                    if (id == 0 || !swapStreamView(id, true)) {
                        setButtonsVisible(true);
                    } else {
                        swapStreamView(id, false);
                    }
                    return true;
                });
                child.setOnKeyListener(childKeyListener);
            }
        }
        if (isMultiMode) {
            viewLinkPre = null;
        }
        // Empty tiles complete the layout; in multi mode they take focus and keys but have no
        // click action.
        for (int k = currentMonitorItemList.size(); k < getStreamViewCount(); k++) {
            resource = R.layout.tv_streamview_empty;
            RelativeLayout child = (RelativeLayout) inflater.inflate(resource, null);
            viewList.add(child);
            viewLink.add(k);
            cameras.addView(child);
            if (isMultiMode) {
                child.setOnFocusChangeListener(this::highlightChild);
                child.setOnKeyListener(childKeyListener);
                child.setOnLongClickListener(v -> {
                    setButtonsVisible(true);
                    return true;
                });
            }
        }
    }

    /**
     * Keeps at most one connector per item number: an older one is interrupted and dropped before
     * the new thread is registered. setParent must come before start, since run reads parent.
     */
    private void startProxyConnectorJob(StreamItem item, int id) {
        Thread thread = threadMap.get(item.getNum());
        if (thread != null) {
            thread.interrupt();
            threadMap.remove(item.getNum());
        }
        ProxyStreamConnector connector = new ProxyStreamConnector(item, id);
        Thread connectThread = new Thread(connector);
        connector.setParent(connectThread);
        threadMap.put(item.getNum(), connectThread);
        connectThread.start();
    }

    /**
     * mode true is multi mode: only audio and page buttons, the latter only with more than one
     * page. Single mode shows the per-stream buttons, item arrows with more than one item, and the
     * monitor button only with monitored items and when not opened from a tile. isLowQuality only
     * picks the icon.
     */
    private void setControls(boolean mode, boolean isLowQuality) {
        if (mode) {
            nextButton.setVisibility(monitorItemList.size() > maxStreamsPerScreen ? View.VISIBLE : View.GONE);
            prevButton.setVisibility(monitorItemList.size() > maxStreamsPerScreen ? View.VISIBLE : View.GONE);
            monitorButton.setVisibility(View.GONE);
            qualityButton.setVisibility(View.GONE);
            photoButton.setVisibility(View.GONE);
            videoButton.setVisibility(View.GONE);
            zoomButton.setVisibility(View.GONE);
        } else {
            monitorButton.setEnabled(true);
            monitorButton.setVisibility(monitorItemList.size() > 0 && !backToMultiMode ? View.VISIBLE : View.GONE);
            streamName.setText(itemList.get(currentPos).getName());
            if (!areButtonsVisible) {
                showTitleTip(itemList.get(currentPos).getName());
            }
            prevButton.setVisibility(itemList.size() > 1 ? View.VISIBLE : View.GONE);
            nextButton.setVisibility(itemList.size() > 1 ? View.VISIBLE : View.GONE);
            photoButton.setVisibility(View.VISIBLE);
            photoButton.setEnabled(true);
            videoButton.setVisibility(View.VISIBLE);
            videoButton.setEnabled(true);
            qualityButton.setVisibility(View.VISIBLE);
            qualityButton.setEnabled(true);
            qualityButton.setImageResource(isLowQuality ?
                    R.drawable.ic_low_quality : R.drawable.ic_high_quality);
            zoomButton.setVisibility(View.VISIBLE);
        }
        audioButton.setEnabled(true);
        prevButton.setEnabled(true);
        nextButton.setEnabled(true);
    }

    /**
     * Picks the URL to play: the requested quality, or the other one when the requested URL fails
     * URL_REGEX. With no valid URL, or with tryRemote for a proxy group, the localhost URL is
     * used. Example: low requested but only a valid high URL: res is null, isPoorQuality becomes
     * false and the high URL is returned.
     */
    private String getUrl(StreamItem item, boolean tryRemote) {
        boolean isPoorQuality = isLowQuality;
        String lowQualityUrl = item.getLowQualityUrl().matches(URL_REGEX) ?
                item.getLowQualityUrl() : null;
        String highQualityUrl = item.getHighQualityUrl().matches(URL_REGEX) ?
                item.getHighQualityUrl() : null;
        if (lowQualityUrl == null && highQualityUrl == null) {
            // no valid URL present, use a placeholder
            lowQualityUrl = "rtsp://localhost:22";
        }
        String res = lowQualityUrl;
        if (tryRemote && remoteEnabled && proxyMap.containsKey(item.getGroup())) {
            res = "rtsp://localhost:22";
            highQualityUrl = res;
        }
        if (res == null) {
            isPoorQuality = false;
        } else if (highQualityUrl == null) {
            isPoorQuality = true;
        }
        return AppHelper.encodeUrlCredentials(isPoorQuality ? res : highQualityUrl);
    }

    /**
     * Same fallback as getUrl, returning which quality would be used. With forRemote false and
     * remote on, the low side is always present, so only a missing high URL changes the answer.
     */
    private boolean isPoorQuality(StreamItem item, boolean forRemote) {
        boolean isPoorQuality = isLowQuality;
        String lowQualityUrl = item.getLowQualityUrl().matches(URL_REGEX) ?
                item.getLowQualityUrl() : null;
        String highQualityUrl = item.getHighQualityUrl().matches(URL_REGEX) ?
                item.getHighQualityUrl() : null;
        if (lowQualityUrl == null && highQualityUrl == null) {
            // no valid URL present, use a placeholder
            lowQualityUrl = "rtsp://localhost:22";
        }
        String res = lowQualityUrl;
        if (!forRemote && remoteEnabled) {
            res = "rtsp://localhost:22";
        }
        if (res == null) {
            isPoorQuality = false;
        } else if (highQualityUrl == null) {
            isPoorQuality = true;
        }
        return isPoorQuality;
    }

    /**
     * Fills missing PTZ options with defaults: speed 50, no zoom row, no axis reversal.
     */
    private void checkPtzOpts() {
        if (itemOptMap.get("ptz_speed") == null) {
            itemOptMap.put("ptz_speed", "50");
        }
        if (itemOptMap.get("show_zoom") == null) {
            itemOptMap.put("show_zoom", "false");
        }
        if (itemOptMap.get("horizontal_reverse") == null) {
            itemOptMap.put("horizontal_reverse", "false");
        }
        if (itemOptMap.get("vertical_reverse") == null) {
            itemOptMap.put("vertical_reverse", "false");
        }
    }

    /**
     * Shows or hides the bar. Hiding saves the focused view for later; the stream name shows only
     * in single mode. In multi mode tiles are focusable only while the bar is hidden, so the D-pad
     * moves between tiles then.
     */
    private void setButtonsVisible(boolean value) {
        if (!value && getActivity() != null && areButtonsVisible) {
            lastFocusedView = getActivity().getCurrentFocus();
        }
        areButtonsVisible = value;
        buttons.setVisibility(value ? View.VISIBLE : View.GONE);
        streamName.setVisibility(value && !isMultiMode ? View.VISIBLE : View.GONE);
        childViewSetFocusable(isMultiMode && !value);
        if (value) {
            if (!isMultiMode) {
                streamName.setText(itemList.get(currentPos).getName());
                if (!areButtonsVisible) {
                    showTitleTip(itemList.get(currentPos).getName());
                }
            }
            if (lastFocusedView != null) {
                lastFocusedView.requestFocus();
            } else {
                audioButton.requestFocus();
            }
        }
    }
    
    /**
     * Focuses the tile in slot multiModeFocusedPos, or slot 0 when that is out of range, then
     * resets it to 0; viewLink.indexOf(i) gives the slot of view i.
     */
    private void childViewSetFocusable(boolean value) {
        int pos = multiModeFocusedPos >= 0 && multiModeFocusedPos < viewList.size() ?
                multiModeFocusedPos : 0;
        for (int i = 0; i < viewList.size(); ++i) {
            RelativeLayout child = viewList.get(i);
            child.setFocusable(value);
            child.setFocusableInTouchMode(value);
            if (value && isMultiMode && viewLink.indexOf(i) == pos) {
                multiModeFocusedPos = 0;
                child.requestFocus();
            }
        }
    }

    /**
     * Undoes one thing per back press in this order: list dialog, preset list, tour list, PTZ
     * panel, zoom mode, bar, recording, return to multi mode, then the start of closing. Returns
     * true when the press was consumed.
     */
    boolean needBackButtonAction() {
        if (currentListDialog != null && currentListDialog.isShowing()) {
            currentListDialog.dismiss();
            return true;
        }
        if (presetLayout.getVisibility() == View.VISIBLE) {
            presetLayout.setVisibility(View.GONE);
            ptzPresetButton.requestFocus();
            return true;
        }
        if (tourLayout.getVisibility() == View.VISIBLE) {
            tourLayout.setVisibility(View.GONE);
            ptzTourButton.requestFocus();
            return true;
        }
        if (buttons.getVisibility() == View.VISIBLE) {
            if (ptzButtons.getVisibility() == View.VISIBLE) {
                // if is open PTZ buttons panel - return to main panel
                hidePtzButtons();
            } else {
                if (zoomMode) {
                    streamList.get(0).setTvMode(false);
                    zoomMode = false;
                    mainButtons.setVisibility(View.VISIBLE);
                    streamList.get(0).zoomOut(500);
                    if (lastFocusedView != null) {
                        lastFocusedView.requestFocus();
                    }
                } else {
                    setButtonsVisible(false);
                    // Gives focus to the tile in slot 0 once the bar is hidden.
                    if (!viewList.isEmpty() && !viewLink.isEmpty()) {
                        viewList.get(viewLink.get(0)).requestFocus();
                    }
                }
            }
            return true;
        }
        if (isRecording) {
            stopRecording(itemList.get(currentPos), streamList.get(0));
            return true;
        }
        if (backToMultiMode) {
            backToMultiMode = false;
            lastFocusedView = null;
            switchModePending = true;
            startPending = true;
            audioState = AudioState.AUDIO_OFF;
            stopStreams();
            return true;
        }
        // First back with nothing open starts closing: streams stop, and isClosing() sends the
        // close result once they have.
        if (!stopPending && stopPendingList.size() == 0 && !closePending) {
            closePending = true;
            stopStreams();
            return true;
        }
        // the caller closes the fragment only once closing has started
        return !isClosing;
    }

    /**
     * Multi mode: views that were playing when stopStreams ran; the rebuild waits until every one
     * of them is in stoppedList.
     */
    private final List<StreamView> stopPendingList = new ArrayList<>();
    /**
     * Views that reported a final stop; onStreamStop also locks on it while updating both lists.
     */
    private final List<StreamView> stoppedList = Collections.synchronizedList(new ArrayList<>());
    /**
     * Views whose proxy stream clear was requested; their next stop report, from
     * ProxyStreamCleaner, counts as final.
     */
    private final List<StreamView> stopProxyList = new ArrayList<>();

    /**
     * Runs once every multi-mode view collected by stopStreams has stopped: it closes, rebuilds or
     * only clears startPending.
     */
    private final Runnable multiModeRestart = () -> {
        // Hides the stopping message shown by stopStreams.
        text.setVisibility(View.GONE);
        // isClosing() runs first and, when closePending is set, sends the close result instead of
        // rebuilding.
        if (!isClosing() && fragmentVisible && startPending) {
            startPending = false;
            if (switchModePending) {
                switchModePending = false;
                isMultiMode = false;
                isLowQuality = isDefaultQualityLow;
            }
            setupStreamView();
        } else {
            startPending = false;
        }
    };

    /**
     * Starts the stop cycle; callers set startPending, switchModePending or closePending first to
     * choose what follows. Multi mode removes every tile at once, marks playing views as pending,
     * shows the message and stops all views on the next message-loop pass. Single mode ends any
     * recording and stops its view, or calls onStreamStop directly if it was not playing.
     */
    private void stopStreams() {
        disableAllButtons();
        stopProxyList.clear();
        if (isMultiMode) {
            cameras.removeAllViews();
            for (int k = 0; k < currentMonitorItemList.size(); k++) {
                StreamView streamView = streamList.get(k);
                if (streamView.isPlaying()) {
                    // Disable autoReconnect parameter before we start playback stop
                    streamView.setAutoReconnect(false);
                    stopPendingList.add(streamView);
                }
            }
            text.setAlpha(0);
            text.setVisibility(View.VISIBLE);
            text.animate().alpha(1).setDuration(2000).setListener(null);

            // Stop all views on the next pass of the message loop
            new Handler().post(() -> {
                for (StreamView streamView : streamList) {
                    streamView.stop();
                }
            });
            // No tile plays, so none reports its stop: go on as after the last report
            if (stopPendingList.isEmpty()) {
                new Handler(Looper.getMainLooper()).postDelayed(multiModeRestart, 200);
            }
        } else {
            stopPending = true;
            qualityButton.setEnabled(false);
            StreamView streamView = streamList.get(0);
            if (streamView.isPlaying()) {
                stopRecording(itemList.get(currentPos), streamView);
                streamView.setZoomEnabled(false);
                streamView.setAutoReconnect(false);
                streamView.stop();
            } else {
                // if stream was not playing, call this to continue
                onStreamStop(0);
            }
        }
    }

    /**
     * Always clears the label timer; passing null to record ends a running recording.
     */
    private void stopRecording(StreamItem item, StreamView streamView) {
        recordLabelHandler.removeCallbacks(recordLabelCallback);
        recordLabel.setVisibility(View.GONE);
        if (isRecording) {
            showTitleTip(getString(R.string.recording_finished));
            streamView.record(null);
            isRecording = false;
            videoButton.setImageResource(R.drawable.ic_video);
        }
    }

    /**
     * Reports opcode closed on the channel_op fragment result; a fragment no longer attached
     * throws IllegalStateException, which is ignored.
     */
    private void closeFragment() {
        Bundle result = new Bundle();
        result.putString("opcode", "closed");
        try {
            getParentFragmentManager().setFragmentResult("channel_op", result);
        } catch (IllegalStateException ignored) {}
    }

    /**
     * Checks closePending and, when set, marks the fragment as closing and sends the close result;
     * called where a rebuild would otherwise start.
     */
    private boolean isClosing() {
        if (closePending) {
            isClosing = true;
            closeFragment();
            return true;
        }
        return false;
    }

    /**
     * Blocks input during a stop cycle; setControls and setupStreamView enable the buttons again.
     */
    private void disableAllButtons() {
        ptzButton.setEnabled(false);
        audioButton.setEnabled(false);
        backButton.setEnabled(false);
        monitorButton.setEnabled(false);
        prevButton.setEnabled(false);
        nextButton.setEnabled(false);
        videoButton.setEnabled(false);
        photoButton.setEnabled(false);
    }

    @Override
    public void onStreamClick(int id) {
        setButtonsVisible(!areButtonsVisible);
    }

    /**
     * Moves to the next or previous item with wrap-around and restarts with the default quality.
     * Example: 5 items at position 4 going next gives 5, which wraps to 0. Refused with one item
     * or while a restart is pending.
     */
    @Override
    public boolean onStreamSwitch(int id, boolean direction) {
        // we are not allowed to proceed switching if there is no other stream available
        if (itemList.size() == 1 || startPending) {
            return false;
        }
        disableAllButtons();
        startPending = true;
        isLowQuality = isMultiMode || isDefaultQualityLow;
        if (direction) { currentPos++; } else { currentPos--; }
        if (currentPos < 0) { currentPos = itemList.size() - 1; }
        if (currentPos == itemList.size()) { currentPos = 0; }
        stopStreams();
        return true;
    }

    /**
     * Runs when a view stopped, whether asked by stopStreams or on its own. It invalidates running
     * snapshots, drops the item's thread when it ended or its view is stopping, and releases the
     * protocol object when no thread remains. Then it advances the stop cycle or, after an unasked
     * stop, restarts the proxy setup or profile fetch.
     */
    @Override
    public void onStreamStop(int id) {
        StreamView streamView = streamList.get(id);
        StreamItem item = isMultiMode ?
                currentMonitorItemList.get(id) : itemList.get(currentPos);
        // An empty snapshotId makes running snapshot threads discard their result.
        item.snapshotId = "";
        Thread thread = threadMap.get(item.getNum());
        if (thread != null) {
            if (!thread.isAlive() || stopPendingList.contains(streamView)) {
                thread.interrupt();
                threadMap.remove(item.getNum());
                thread = null;
            }
        }

        if (item.proto != null) {
            if (thread == null) {
                // no profile thread is running, so the protocol can be released
                item.proto.release();
                item.proto = null;
            }
            if (fragmentVisible) {
                mActivity.runOnUiThread(() -> presetLayout.setVisibility(View.GONE));
            }
        }

        if (isMultiMode) {
            // Proxy streams report twice: the first report starts ProxyStreamCleaner, whose
            // callback is the second report, and only that one counts the view as stopped.
            if (stopPendingList.size() > 0) { // happens if we were playing streams when in Multi mode
                synchronized (stoppedList) {
                    if (!stoppedList.contains(streamView)) {
                        if (remoteEnabled && proxyMap.containsKey(item.getGroup())) {
                            if (stopProxyList.contains(streamView)) {
                                stoppedList.add(streamView);
                            } else {
                                stopProxyList.add(streamView);
                                Thread cleaner = new Thread(new ProxyStreamCleaner(item, id));
                                cleaner.start();
                            }
                        } else {
                            stoppedList.add(streamView);
                        }
                    }
                }
            }
            // No stop cycle is running, so the view stopped by itself.
            if (stopPendingList.size() == 0) {
                if (remoteEnabled && proxyMap.containsKey(item.getGroup())) {
                    checkProxyStreamNeedsRestart(id);
                } else if (thread == null) {
                    getProfile(item, streamView, id, id);
                }
            }
            // Once every pending view has stopped, both lists are cleared and the rebuild runs 200
            // ms later.
            if (stopPendingList.size() > 0 && stopPendingList.size() == stoppedList.size()) {
                stoppedList.clear();
                stopPendingList.clear();

                // Restart with a short delay after all streams have stopped
                new Handler(Looper.getMainLooper()).postDelayed(multiModeRestart, 200);
            }
        } else {
            if (stopPending) { // happens if we were playing stream when in Single mode
                if (item.proto != null && fragmentVisible) {
                    mActivity.runOnUiThread(() -> presetLayout.setVisibility(View.GONE));
                }
                // Same two-pass proxy cleanup as in multi mode; the first pass returns and waits
                // for the cleaner's callback.
                if (remoteEnabled && proxyMap.containsKey(item.getGroup())) {
                    if (stopProxyList.contains(streamView)) {
                        stopPending = false;
                    } else {
                        stopProxyList.add(streamView);
                        Thread cleaner = new Thread(new ProxyStreamCleaner(item, id));
                        cleaner.start();
                        return;
                    }
                } else {
                    stopPending = false;
                }
                // Restart with a short delay after the stream has stopped
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    // Mirrors multiModeRestart; here switchModePending leads to multi mode with
                    // low quality.
                    if (!isClosing() && fragmentVisible && startPending) {
                        startPending = false;
                        if (switchModePending) {
                            switchModePending = false;
                            isMultiMode = true;
                            isLowQuality = true;
                        }
                        setupStreamView();
                    } else {
                        streamList.get(0).clearText();
                        startPending = false;
                    }
                }, 200);
            } else {
                // Unasked stop: proxy streams may get a new connector, and items with an address
                // fetch their profile again unless a thread is already running.
                if (remoteEnabled && proxyMap.containsKey(item.getGroup())) {
                    checkProxyStreamNeedsRestart(id);
                } else if (!item.getXaddrs().isEmpty()) {
                    if (thread == null) {
                        getProfile(item, streamView, currentPos, 0);
                    }
                }
            }
        }
    }

    /**
     * Starts the protocol's profile thread on the UI thread and registers it in threadMap by item
     * number; items of no known protocol get none. The view URL is set to the localhost URL while
     * the profile loads. itemPos indexes currentMonitorItemList in multi mode and itemList
     * otherwise; streamId is the view index.
     */
    private void getProfile(StreamItem item, StreamView streamView, int itemPos, int streamId) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(() -> {
            Thread thread;
            if (Camera.isOnvif(item)) {
                setStreamViewMessage(mContext.getString(R.string.onvif_connection));
                thread = new Thread(new GetOnvifProfileRunnable(itemPos, streamId));
            } else if (Camera.isXmNative(item)) {
                setStreamViewMessage(mContext.getString(R.string.ipc_connection));
                thread = new Thread(new GetXmSdkProfileRunnable(itemPos, streamId));
            } else if (Camera.isXm(item)) {
                setStreamViewMessage(mContext.getString(R.string.rtsp_connection));
                thread = new Thread(new GetNetIpProfileRunnable(itemPos, streamId));
            } else {
                thread = null;
            }
            if (thread != null) {
                if (streamView != null) {
                    streamView.setUrl("rtsp://localhost:22");
                }
                threadMap.put(item.getNum(), thread);
                thread.start();
            }
        });
    }

    /**
     * Parses the ONVIF profile off the UI thread, retrying with the extra flag when the first
     * parse gave no URLs. On success it posts: URLs with credentials, camera and protocol object
     * into the item, options loaded, quality forced to what exists, and the view URL set.
     */
    private class GetOnvifProfileRunnable implements Runnable {
        private final int itemPos;
        private final int streamId;

        GetOnvifProfileRunnable(int pos, int streamId) {
            itemPos = pos;
            this.streamId = streamId;
        }

        @Override
        public void run() {
            StreamItem item = isMultiMode ?
                    currentMonitorItemList.get(itemPos) : itemList.get(itemPos);
            Onvif onvif = new Onvif();
            Camera camera = new Camera(item);
            boolean res = onvif.parseProfile(camera);
            if (res && camera.lowUrl.isEmpty() && camera.highUrl.isEmpty()) {
                onvif.release();
                res = onvif.parseProfile(camera, true);
            }
            // Gives up and releases the protocol object on a failed parse, a result with only a
            // high URL, an interrupt, or a hidden fragment.
            if (!res || (camera.lowUrl.isEmpty() && !camera.highUrl.isEmpty()) || Thread.interrupted() || !isVisible()) {
                onvif.release();
                return;
            }
            ((Activity) mContext).runOnUiThread(() -> {
                item.setLowQualityUrl(AppHelper.urlWithCredentials(camera.lowUrl, camera.username, camera.password));
                item.setHighQualityUrl(AppHelper.urlWithCredentials(camera.highUrl, camera.username, camera.password));
                item.camera = camera;
                item.proto = onvif;
                // itemOptMap is one shared field; each finished profile replaces it with its own
                // item's options.
                itemOptMap = AppHelper.parseUrl(item.getOpts());
                checkPtzOpts();

                if (item.getLowQualityUrl() == null) {
                    isLowQuality = false;
                } else if (item.getHighQualityUrl() == null) {
                    isLowQuality = true;
                }
                qualityButton.setImageResource(isLowQuality ?
                        R.drawable.ic_low_quality : R.drawable.ic_high_quality);
                StreamView streamView = streamList.get(streamId);
                streamView.setUrl(isLowQuality ?
                        item.getLowQualityUrl() : item.getHighQualityUrl());
                if (!isMultiMode) {
                    activatePtzButtons(item);
                }
            });
        }
    }

    /**
     * Native XM variant: does nothing without the native library, and starts playback itself with
     * the camera address after setting the stream quality.
     */
    private class GetXmSdkProfileRunnable implements Runnable {
        private final int itemPos;
        private final int streamId;

        GetXmSdkProfileRunnable(int pos, int streamId) {
            itemPos = pos;
            this.streamId = streamId;
        }

        @Override
        public void run() {
            if (!AppHelper.xmHasNative) {
                return;
            }
            // In single mode the item is always the one at currentPos, whatever itemPos was
            // passed.
            StreamItem item = isMultiMode ?
                    currentMonitorItemList.get(itemPos) : itemList.get(currentPos);
            XmEye xmeye = new XmEye(getContext());
            Camera camera = new Camera(item);
            boolean res = xmeye.parseProfile(camera);
            if (!res || (camera.lowUrl.isEmpty() && !camera.highUrl.isEmpty()) || Thread.interrupted() || !isVisible()) {
                xmeye.release();
                return;
            }
            ((Activity) mContext).runOnUiThread(() -> {
                item.setLowQualityUrl(camera.lowUrl);
                item.setHighQualityUrl(camera.highUrl);
                item.camera = camera;
                item.proto = xmeye;
                itemOptMap = AppHelper.parseUrl(item.getOpts());
                checkPtzOpts();

                if (item.getLowQualityUrl() == null) {
                    isLowQuality = false;
                } else if (item.getHighQualityUrl() == null) {
                    isLowQuality = true;
                }
                qualityButton.setImageResource(isLowQuality ?
                        R.drawable.ic_low_quality : R.drawable.ic_high_quality);

                StreamView streamView = streamList.get(streamId);

                if (!fitVideo) {
                    String urlDescription = isLowQuality ?
                            item.getLowQualityUrl() : item.getHighQualityUrl();
                    if (urlDescription != null) {
                        // Without fit_video the view gets a resolution cut from the URL
                        // description: the text after the last ': ' of its first line,
                        // upper-cased. Example: 'Main: 1920x1080' followed by more lines gives
                        // 1920X1080.
                        String resolution = urlDescription.replaceFirst("^.*: ", "")
                                .replaceAll("\n.*", "");
                        resolution = resolution.toUpperCase();
                        ((StreamViewXm) streamView).setResolution(resolution);
                    }
                }
                streamView.setHighQualityStream(!isLowQuality);
                // Audio stays muted while playback starts, then follows the audio state.
                streamView.setAudio(false);
                streamView.play(camera.xaddrs);
                streamView.setAudio(
                        item.getAudio() && audioState == AudioState.AUDIO_ON ||
                                audioState == AudioState.AUDIO_ALL
                );
                if (!isMultiMode) {
                    activatePtzButtons(item);
                }
            });
        }
    }

    /**
     * NetIP variant of the ONVIF runnable: one parse attempt, and URLs used as returned, without
     * added credentials.
     */
    private class GetNetIpProfileRunnable implements Runnable {
        private final int itemPos;
        private final int streamId;

        GetNetIpProfileRunnable(int pos, int streamId) {
            itemPos = pos;
            this.streamId = streamId;
        }

        @Override
        public void run() {
            StreamItem item = isMultiMode ?
                    currentMonitorItemList.get(itemPos) : itemList.get(itemPos);
            NetIP netip = new NetIP();
            Camera camera = new Camera(item);
            boolean res = netip.parseProfile(camera);
            if (!res || (camera.lowUrl.isEmpty() && !camera.highUrl.isEmpty()) || Thread.interrupted() || !isVisible()) {
                netip.release();
                return;
            }
            ((Activity) mContext).runOnUiThread(() -> {
                item.setLowQualityUrl(camera.lowUrl);
                item.setHighQualityUrl(camera.highUrl);
                item.camera = camera;
                item.proto = netip;
                itemOptMap = AppHelper.parseUrl(item.getOpts());
                checkPtzOpts();

                if (item.getLowQualityUrl() == null) {
                    isLowQuality = false;
                } else if (item.getHighQualityUrl() == null) {
                    isLowQuality = true;
                }
                qualityButton.setImageResource(isLowQuality ?
                        R.drawable.ic_low_quality : R.drawable.ic_high_quality);
                StreamView streamView = streamList.get(streamId);
                streamView.setUrl(isLowQuality ?
                        item.getLowQualityUrl() : item.getHighQualityUrl());
                if (!isMultiMode) {
                    activatePtzButtons(item);
                }
            });
        }
    }

    /**
     * Restarts a proxy stream's setup when it stopped more than 10 s after its last start or ping;
     * a stop within 10 s does nothing. Skipped while closing or rebuilding.
     */
    private void checkProxyStreamNeedsRestart(int id) {
        if (closePending || startPending) {
            return;
        }
        StreamItem item = isMultiMode ?
                currentMonitorItemList.get(id) : itemList.get(currentPos);
        ProxyData data = proxyMap.get(item.getGroup());
        if (remoteEnabled && data != null) {
            Long startTime = data.startTimes.get(id);
            if (startTime != null && System.currentTimeMillis() - startTime > 10000) {
                StreamView streamView = streamList.get(id);
                streamView.setUrl("rtsp://localhost:22");
                startProxyConnectorJob(item, id);
            }
        }
    }

    /**
     * Pings the proxy once more than 50 s have passed since the last start or ping; called on
     * position and bitmap updates.
     */
    private void checkProxyStreamNeedsPing(int id) {
        StreamItem item = isMultiMode ?
                currentMonitorItemList.get(id) : itemList.get(currentPos);
        ProxyData data = proxyMap.get(item.getGroup());
        if (remoteEnabled && data != null) {
            Long startTime = data.startTimes.get(id);
            if (startTime != null && System.currentTimeMillis() - startTime > 50000) {
                new Thread(new ProxyStreamPing(item, id)).start();
            }
        }
    }

    @Override
    public void onPositionChanged(int id, int position) {
        if (remoteEnabled) {
            checkProxyStreamNeedsPing(id);
        }
    }

    /**
     * Refreshes the item's stored thumbnail through the protocol's snapshot path, off the UI
     * thread.
     */
    @Override
    public void onBitmapChanged(int id) {
        StreamItem item = isMultiMode ?
                currentMonitorItemList.get(id) : itemList.get(currentPos);
        StreamView streamView = streamList.get(id);

        if (Camera.isXmNative(item)) {
            getXmSdkSnapshot(item, streamView);
        } else if (Camera.isXm(item)) {
            getNetIpSnapshot(streamView.getUrl(), item, streamView);
        } else if (Camera.isOnvif(item)) {
            getOnvifSnapshot(streamView.getUrl(), item, streamView);
        } else {
            getFfmpegSnapshot(streamView.getUrl(), item, streamView);
        }

        if (remoteEnabled) {
            checkProxyStreamNeedsPing(id);
        }
    }

    /**
     * Each snapshot thread tags the item with a fresh UUID and saves only if the tag is unchanged
     * when it finishes, so a newer request or onStreamStop makes older results drop. The bitmap is
     * scaled to 640 x 360 and stored.
     */
    private void getFfmpegSnapshot(String url, StreamItem item, StreamView streamView) {
        Thread ffmpegSnapshot = new Thread(() -> {
            String snapshotId = UUID.randomUUID().toString();
            item.snapshotId = snapshotId;
            Bitmap res = AppHelper.ffmpegSnapshot(url);
            if (res == null) {
                res = streamView.getBitmap();
            }
            if (res != null && snapshotId.equals(item.snapshotId)) {
                item.setImage(Bitmap.createScaledBitmap(res, SNAP_WIDTH, SNAP_HEIGHT, false));
                storage.updateStreamItemImage(item);
            }
        });
        ffmpegSnapshot.start();
    }

    /**
     * Takes the frame straight from the native player.
     */
    private void getXmSdkSnapshot(StreamItem item, StreamView streamView) {
        Thread xmSnapshot = new Thread(() -> {
            if (item == null) {
                return;
            }
            String snapshotId = UUID.randomUUID().toString();
            item.snapshotId = snapshotId;
            Bitmap res = streamView.getBitmap();
            if (res != null && snapshotId.equals(item.snapshotId)) {
                item.setImage(Bitmap.createScaledBitmap(res, SNAP_WIDTH, SNAP_HEIGHT, false));
                storage.updateStreamItemImage(item);
            }
        });
        xmSnapshot.start();
    }

    /**
     * Asks the camera for a snapshot, falling back to the player's frame; needs the protocol
     * object set by a finished profile.
     */
    private void getNetIpSnapshot(String url, StreamItem item, StreamView streamView) {
        Thread netIpSnapshot = new Thread(() -> {
            if (item == null || item.proto == null) {
                return;
            }
            String snapshotId = UUID.randomUUID().toString();
            item.snapshotId = snapshotId;
            Bitmap res = item.proto.snapshot();
            if (res == null) {
                res = streamView.getBitmap();
            }
            if (res != null && snapshotId.equals(item.snapshotId)) {
                item.setImage(Bitmap.createScaledBitmap(res, SNAP_WIDTH, SNAP_HEIGHT, false));
                storage.updateStreamItemImage(item);
            }
        });
        netIpSnapshot.start();
    }

    /**
     * Same flow as getNetIpSnapshot for ONVIF cameras.
     */
    private void getOnvifSnapshot(String url, StreamItem item, StreamView streamView) {
        Thread onvifSnapshot = new Thread(() -> {
            if (item == null || item.proto == null) {
                return;
            }
            String snapshotId = UUID.randomUUID().toString();
            item.snapshotId = snapshotId;
            Bitmap res = item.proto.snapshot();
            if (res == null) {
                res = streamView.getBitmap();
            }
            if (res != null && snapshotId.equals(item.snapshotId)) {
                item.setImage(Bitmap.createScaledBitmap(res, SNAP_WIDTH, SNAP_HEIGHT, false));
                storage.updateStreamItemImage(item);
            }
        });
        onvifSnapshot.start();
    }

    /**
     * OFF mutes all views, ON plays items with audio enabled, ALL plays every view.
     */
    enum AudioState {
        AUDIO_OFF, AUDIO_ON, AUDIO_ALL
    }

    /**
     * Lists presetList for the current item; rows read the field when bound, so refreshPresets or
     * notifyDataSetChanged must follow any replacement of the list.
     */
    public class PresetListAdapter extends RecyclerView.Adapter<PresetListAdapter.ViewHolder> {

        public PresetListAdapter() {}

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            LinearLayout item;

            ViewHolder(View v) {
                super(v);
                name = v.findViewById(R.id.name);
                item = v.findViewById(R.id.item);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.tv_preset_item, parent, false);
            return new ViewHolder(v);
        }

        /**
         * Focuses the row named by lastFocusedItem as soon as it is attached, which restores focus
         * after the list is refreshed.
         */
        @Override
        public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            int position = holder.getAdapterPosition();
            View v = presetLayoutManager.findViewByPosition(position);
            if (v != null && position == lastFocusedItem) {
                v.requestFocus();
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            // A click moves the camera to the preset; a long press opens rename, delete and delete
            // all.
            StreamItem item = itemList.get(currentPos);
            CameraPreset preset = presetList.get(position);
            holder.name.setText(preset.name.isEmpty() ? " " : preset.name);
            holder.item.setOnClickListener(v -> {
                // lastFocusedItem keeps focus on this row after the list refreshes.
                lastFocusedItem = holder.getAdapterPosition();
                showBusyDialog(getString(R.string.network_op_progress));
                new Thread(() -> {
                    boolean res = item.proto.gotoPreset(preset);
                    if (res) {
                        presetList = item.proto.getPresets(item.camera);
                    }
                    try {
                        Thread.sleep(500);
                    } catch (Exception ignored) {
                    }
                    mActivity.runOnUiThread(() -> {
                        if (res) {
                            presetAdapter.notifyDataSetChanged();
                        } else {
                            showTitleTip(getString(R.string.operation_failed));
                        }
                        dismissCurrentDialog();
                    });
                }).start();
            });
            holder.item.setOnLongClickListener(view -> {
                lastFocusedItem = holder.getAdapterPosition();
                showPresetPopupDialog(item, preset, holder.getAdapterPosition());
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return presetList.size();
        }

        /**
         * options and images are parallel lists; the handler compares string ids, not positions.
         */
        private void showPresetPopupDialog(StreamItem item, CameraPreset preset, int position) {
            View view = presetLayoutManager.findViewByPosition(position);
            if (view != null) {
                view.requestFocus();
            }
            List<Integer> options = new ArrayList<>();
            List<Integer> images = new ArrayList<>();
            options.add(R.string.rename);
            images.add(R.drawable.ic_edit);
            options.add(R.string.delete);
            images.add(R.drawable.ic_delete);
            options.add(R.string.delete_all);
            images.add(R.drawable.ic_delete);
            TvCommonListDialog dialog = new TvCommonListDialog(getActivity());
            dialog.setOnClickListener((v, which) -> {
                if (options.get(which) == R.string.rename) {
                    showPresetDialog(preset);
                } else if (options.get(which) == R.string.delete) {
                    showDeletePresetDialog(preset);
                } else if (options.get(which) == R.string.delete_all) {
                    showDeleteAllPresetDialog(item);
                }
            });
            List<String> optionsText = new ArrayList<>();
            for (int option : options) {
                optionsText.add(getString(option));
            }
            dialog.setList(optionsText, images);
            currentListDialog = dialog;
            dialog.show();
        }

        /**
         * Removes presets one by one and stops at the first failure; the list is reloaded either
         * way, and focus is adjusted as after a single delete.
         */
        private void showDeleteAllPresetDialog(StreamItem item) {
            DialogInterface.OnClickListener listener = (d, i) -> {
                if (i == DialogInterface.BUTTON_POSITIVE) {
                    showBusyDialog(getString(R.string.network_op_progress));
                    new Thread(() -> {
                        boolean res = false;
                        for (CameraPreset preset : presetList) {
                            res = item.proto.removePreset(preset);
                            if (!res) {
                                break;
                            }
                        }
                        presetList = item.proto.getPresets(item.camera);
                        try {
                            Thread.sleep(1000);
                        } catch (Exception ignored) {
                        }
                        boolean result = res;
                        mActivity.runOnUiThread(() -> {
                            if (result) {
                                if (presetList.size() == 0) {
                                    lastFocusedView = closePresetButton;
                                    lastFocusedItem = -1;
                                } else if (presetList.size() == lastFocusedItem) {
                                    --lastFocusedItem;
                                }
                                refreshPresets(item);
                            } else {
                                showTitleTip(getString(R.string.operation_failed));
                            }
                            dismissCurrentDialog();
                            if (lastFocusedItem < 0 && lastFocusedView != null) {
                                lastFocusedView.requestFocus();
                            }
                        });
                    }).start();
                }
            };
            currentDialog = new TvCommonDialog((Activity) mContext);
            currentDialog.setTitle(getString(R.string.confirm_delete));
            currentDialog.setMessage(getString(R.string.all_presets_delete));
            currentDialog.setPositiveButton(getResources().getString(R.string.delete), listener);
            currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
            currentDialog.show();
        }
    }

    /**
     * Lists tourList for the current item. ONVIF rows show the tour name and one play or pause
     * icon by state; other rows show the spot count and both icons when at least two spots exist.
     */
    public class TourListAdapter extends RecyclerView.Adapter<TourListAdapter.ViewHolder> {

        public TourListAdapter() {}

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView name;
            LinearLayout item;
            ImageView play;
            ImageView pause;
            ImageView edit;
            ImageView remove;

            ViewHolder(View v) {
                super(v);
                name = v.findViewById(R.id.name);
                item = v.findViewById(R.id.item);
                play = v.findViewById(R.id.play);
                pause = v.findViewById(R.id.pause);

                name = v.findViewById(R.id.name);
                edit = v.findViewById(R.id.edit);
                remove = v.findViewById(R.id.remove);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mContext).inflate(R.layout.tv_preset_tour_item, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            int position = holder.getAdapterPosition();
            View v = tourLayoutManager.findViewByPosition(position);
            if (v != null && position == lastFocusedItem) {
                v.requestFocus();
            }
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            StreamItem item = itemList.get(currentPos);
            CameraTour tour = tourList.get(position);
            holder.name.setText(tour.name);
            holder.edit.setVisibility(tourOptions == null ? View.GONE : View.VISIBLE);
            if (Camera.isOnvif(item)) {
                holder.pause.setVisibility(View.GONE);
                if (!tour.state.equalsIgnoreCase("touring")) {
                    holder.play.setContentDescription(getString(R.string.play));
                    holder.play.setImageResource(R.drawable.ic_play);
                } else {
                    holder.play.setContentDescription(getString(R.string.pause));
                    holder.play.setImageResource(R.drawable.ic_pause);
                }
            } else {
                int spotsSize = tour.spotArray == null ? 0 : tour.spotArray.length;
                holder.name.setText(String.format(Locale.getDefault(), "%s - %d",
                        getString(R.string.presets), spotsSize));
                holder.play.setVisibility(spotsSize >= 2 ? View.VISIBLE : View.GONE);
                holder.pause.setVisibility(spotsSize >= 2 ? View.VISIBLE : View.GONE);
            }
            holder.item.setOnClickListener(v -> showTourPopupDialog(item, tour, holder.getAdapterPosition()));
        }

        @Override
        public int getItemCount() {
            return tourList.size();
        }

        /**
         * Builds the menu from the tour: ONVIF offers start or stop by state, others offer both
         * with two or more spots; edit needs tour options; delete is always offered.
         */
        private void showTourPopupDialog(StreamItem item, CameraTour tour, int position) {
            View view = tourLayoutManager.findViewByPosition(position);
            if (view != null) {
                view.requestFocus();
            }
            lastFocusedItem = position;
            List<Integer> options = new ArrayList<>();
            List<Integer> images = new ArrayList<>();
            if (Camera.isOnvif(item)) {
                if (!tour.state.equalsIgnoreCase("touring")) {
                    options.add(R.string.start);
                    images.add(R.drawable.ic_play);
                } else {
                    options.add(R.string.stop);
                    images.add(R.drawable.ic_pause);
                }
            } else {
                int spotsSize = tour.spotArray == null ? 0 : tour.spotArray.length;
                if (spotsSize > 1) {
                    options.add(R.string.start);
                    images.add(R.drawable.ic_play);
                    options.add(R.string.stop);
                    images.add(R.drawable.ic_pause);
                }
            }
            if (tourOptions != null) {
                options.add(R.string.edit);
                images.add(R.drawable.ic_edit);
            }
            options.add(R.string.delete);
            images.add(R.drawable.ic_delete);
            TvCommonListDialog dialog = new TvCommonListDialog(getActivity());
            dialog.setOnClickListener((v, which) -> {
                if (options.get(which) == R.string.edit) {
                    loadPresetTourData(tour);
                } else if (options.get(which) == R.string.delete) {
                    showDeletePresetTourDialog(tour);
                } else if (options.get(which) == R.string.start) {
                    if (Camera.isOnvif(item)) {
                        // ONVIF start toggles: it starts unless the tour is already touring.
                        operatePresetTour(item, tour, !tour.state.equalsIgnoreCase("touring"));
                    } else {
                        operatePresetTour(item, tour, true);
                    }
                } else if (options.get(which) == R.string.stop) {
                    operatePresetTour(item, tour, false);
                }
            });
            List<String> optionsText = new ArrayList<>();
            for (int option : options) {
                optionsText.add(getString(option));
            }
            dialog.setList(optionsText, images);
            currentListDialog = dialog;
            dialog.show();
        }
    }
}
