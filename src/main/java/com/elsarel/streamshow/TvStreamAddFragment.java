/*
 * Edits an existing stream or creates a new one, then saves it to LocalStorage and reports the
 * outcome to the parent through the "channel_op" fragment result. A stream is either a plain URL
 * stream or a camera stream. For a camera stream, the user finds or enters a camera, and the
 * stream URLs are fetched from the device on a background thread. The form state is kept in the
 * widgets and in the shared camera and streamItem fields. verifyChanges is re-run after every edit
 * to decide whether Save is shown and which Test buttons work. Test buttons open a preview dialog,
 * and the last preview frame becomes the stream image on save.
 */
package com.elsarel.streamshow;

import static android.graphics.Bitmap.Config.ARGB_8888;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static com.elsarel.streamshow.AppHelper.PreviewType.PREVIEW_HIGH;
import static com.elsarel.streamshow.AppHelper.PreviewType.PREVIEW_LOW;
import static com.elsarel.streamshow.AppHelper.PreviewType.PREVIEW_NONE;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements StreamViewCallback so the preview view can report stops and new frames back here; the
 * other callbacks are left empty.
 */
public class TvStreamAddFragment extends Fragment implements StreamViewCallback {

    /**
     * The stored stream being edited, or a fresh item for a new one. verifyChanges compares the
     * widgets against it, and only save writes the widget values into it.
     */
    private StreamItem streamItem;
    /**
     * Stream number taken from the "num" argument as a string; null means a new stream is being
     * added.
     */
    private String num;
    /**
     * Group picked in the form, not yet saved; -1 means no group. It differs from streamItem's
     * group until save copies it over.
     */
    private int groupNum;
    private boolean isNew;
    /**
     * Becomes true once a camera is chosen from discovery or manual setup, which keeps the find
     * menu item hidden.
     */
    private boolean isFound;
    /**
     * Null for plain URL streams, which isVlcStream treats as VLC streams. Otherwise it holds the
     * camera whose xaddrs setXaddrs rebuilds from the address fields.
     */
    private Camera camera;
    /**
     * Last frame grabbed from a preview. Background threads assign it, and save scales it into the
     * stream image.
     */
    private Bitmap previewBitmap = null;
    private static final String TAG = "==> TvStreamAdd";
    /**
     * Created without a looper argument, so it posts to the thread that builds the fragment, the
     * UI thread.
     */
    private final Handler previewHandler = new Handler();
    /**
     * Which stream is being previewed. stopPreview sets it to PREVIEW_NONE first, which is the
     * signal onStreamStop waits for.
     */
    private AppHelper.PreviewType previewType = AppHelper.PreviewType.PREVIEW_NONE;
    /**
     * The most recently shown common dialog, kept so onPause and the worker threads can dismiss
     * it; each new dialog overwrites it.
     */
    private TvCommonDialog currentDialog;
    private TvCommonListDialog currentListDialog;
    /**
     * Worker for either camera discovery or URL loading, never both at once. Cancelling or pausing
     * interrupts it, and the worker then drops its result.
     */
    private Thread searchThread;
    private Context mContext;
    private static LocalStorage storage;
    private StreamView preview;
    SwitchCompat tcpSwitch;
    SwitchCompat audioSwitch;
    SwitchCompat monitorSwitch;
    private final List<GroupItem> groupList = new ArrayList<>();
    Button loadButton;
    private TextView lowQualityUrl;
    private TextView highQualityUrl;
    Button lowTestButton;
    Button highTestButton;
    private LinearLayout credentialsLayout;
    private TextView findMenuItem;
    private TextView saveMenuItem;
    private TextView deleteMenuItem;
    private TextView name;
    private TextView group;
    private TextView username;
    private TextView password;
    private TextView passwordLayout;
    Button showHidePassword;
    private TextView ipAddress;
    private TextView port;
    private TextView brand;
    private LinearLayout channelLayout;
    private TextView channel;
    private LinearLayout protocolLayout;
    private TextView protocol;
    /**
     * Hint suggesting RTSP over TCP, posted 10 seconds after a test starts without TCP. It is
     * removed when a frame arrives, on cancel, or on pause, so it only shows if no picture came in
     * time.
     */
    private final Runnable previewRunnable = new Runnable() {
        @Override
        public void run() {
            String msg = String.format("%s \"%s\"",
                    getString(R.string.try_rtsp_tcp), getString(R.string.stream_rtsp_over_tcp));
            Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Passing the layout id lets Fragment inflate the view itself; all wiring happens in
     * onViewCreated.
     */
    public TvStreamAddFragment() {
        super(R.layout.tv_stream_add);
    }

    /**
     * Loads storage and groups, binds every widget to its dialog or listener, then fills the form
     * from the stored or new StreamItem. It finishes with startMenu, which sets the menu items and
     * runs the first verifyChanges.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Load storage and groups
        mContext = getContext();
        // Groups are read once into groupList. Both the group dialog and getGroupName index into
        // this list, so it must be filled before the form is populated.
        storage = LocalStorage.getInstance(mContext);
        storage.getGroupItems(groupList);

        // Find menu items
        deleteMenuItem = view.findViewById(R.id.delete);
        deleteMenuItem.setOnClickListener(v -> showDeleteDialog());
        findMenuItem = view.findViewById(R.id.find);
        findMenuItem.setOnClickListener(v -> showFindingDialog());
        saveMenuItem = view.findViewById(R.id.save);
        saveMenuItem.setOnClickListener(v -> save());

        // Find layouts
        credentialsLayout = view.findViewById(R.id.onvif_layout);
        // The visibility of this layout acts as the mode flag across the class. GONE means a plain
        // URL stream with editable URLs, and VISIBLE means a camera stream whose URLs come from
        // the device.
        credentialsLayout.setVisibility(GONE);

        // Find widgets
        name = view.findViewById(R.id.stream_name);
        // Each field opens an edit dialog with its own limits: the name allows 30 characters on
        // one line, and password fields hide input.
        name.setOnClickListener(v -> showEditTextDialog(name, 30, 1, false, false, false));
        group = view.findViewById(R.id.stream_group);
        // With no groups stored, a toast replaces the picker, because the dialog would offer only
        // the no-group entry.
        group.setOnClickListener(v -> {
            if (groupList.isEmpty()) {
                Toast.makeText(mContext, R.string.enter_some_groups, Toast.LENGTH_SHORT).show();
            } else {
                showGroupDialog();
            }
        });
        username = view.findViewById(R.id.username);
        username.setOnClickListener(v -> showEditTextDialog(username, 30, 1, false, false, false));
        password = view.findViewById(R.id.password);
        password.setOnClickListener(v -> showEditTextDialog(password, 40, 1, true, false, false));
        passwordLayout = view.findViewById(R.id.password_layout);
        showHidePassword = view.findViewById(R.id.show_hide_password);
        // Reveals the password by switching to plain text input, then restores password masking
        // two seconds later. The sleep runs on a background thread, and the restore is posted back
        // to the UI thread.
        showHidePassword.setOnClickListener(v -> {
            password.setInputType(InputType.TYPE_CLASS_TEXT);

            new Thread(() -> {
                try {
                    Thread.sleep(2000);
                } catch (Exception ignored) {}
                // Skips the restore if the fragment has been detached during the two-second wait.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(
                            () -> password.setInputType(InputType.TYPE_CLASS_TEXT
                                                 | InputType.TYPE_TEXT_VARIATION_PASSWORD));
                }
            }).start();
        });

        ipAddress = view.findViewById(R.id.ip_address);
        port = view.findViewById(R.id.port);
        brand = view.findViewById(R.id.brand);
        channelLayout = view.findViewById(R.id.channel_layout);
        channel = view.findViewById(R.id.channel);
        // Channel accepts at most two digits.
        channel.setOnClickListener(v -> showEditTextDialog(channel, 2, 1, false, true, false));
        protocolLayout = view.findViewById(R.id.protocol_layout);
        protocolLayout.setVisibility(GONE);
        protocol = view.findViewById(R.id.protocol);
        protocol.setOnClickListener(v -> showProtocolDialog());
        loadButton = view.findViewById(R.id.load);
        loadButton.setOnClickListener(loadButtonListener);
        lowQualityUrl = view.findViewById(R.id.low_quality_url);
        // In camera mode the URL was fetched from the device, so a tap copies it to the clipboard.
        // In URL mode a tap opens an editor for up to 200 characters on three lines.
        lowQualityUrl.setOnClickListener(v -> {
            if (credentialsLayout.getVisibility() == VISIBLE) {
                clipboardInsert(textGet(lowQualityUrl));
            } else {
                showEditTextDialog(lowQualityUrl, 200, 3, false, false, false);
            }
        });
        highQualityUrl = view.findViewById(R.id.high_quality_url);
        highQualityUrl.setOnClickListener(v -> {
            if (credentialsLayout.getVisibility() == VISIBLE) {
                clipboardInsert(textGet(highQualityUrl));
            } else {
                showEditTextDialog(highQualityUrl, 200, 3, false, false, false);
            }
        });
        lowTestButton = view.findViewById(R.id.low_test_button);
        lowTestButton.setOnClickListener(v -> {
            // Clears any pending hint from an earlier test so only one timer runs. A new one is
            // armed only for VLC streams not using TCP.
            previewHandler.removeCallbacks(previewRunnable);
            if (!tcpSwitch.isChecked() && isVlcStream()) {
                previewHandler.postDelayed(previewRunnable, 10000);
            }
            startPreview(PREVIEW_LOW);
        });
        highTestButton = view.findViewById(R.id.high_test_button);
        highTestButton.setOnClickListener(v -> {
            previewHandler.removeCallbacks(previewRunnable);
            if (!tcpSwitch.isChecked() && isVlcStream()) {
                previewHandler.postDelayed(previewRunnable, 10000);
            }
            startPreview(PREVIEW_HIGH);
        });
        tcpSwitch = view.findViewById(R.id.rtsp_tcp);
        // All three switches share one listener, which just re-runs verifyChanges.
        tcpSwitch.setOnCheckedChangeListener(switchListener);
        audioSwitch = view.findViewById(R.id.audio);
        audioSwitch.setOnCheckedChangeListener(switchListener);
        monitorSwitch = view.findViewById(R.id.show_on_monitor);
        monitorSwitch.setOnCheckedChangeListener(switchListener);

        // Set stream to edit / add widgets
        if(getArguments() != null) {
            num = getArguments().getString("num");
        }
        final TextView title = view.findViewById(R.id.title);
        // A non-null num must parse as an integer; a non-numeric value would make parseInt throw.
        if (num != null) {
            streamItem = storage.getStreamByNum(Integer.parseInt(num));
            isNew = false;
            title.setText(getString(R.string.editing_stream));
            groupNum = streamItem.getGroup();
        } else { // new stream
            streamItem = new StreamItem();
            isNew = true;
            title.setText(getString(R.string.new_stream));
            // A new stream starts with no group and an empty StreamItem, so the form begins blank.
            groupNum = -1;
            findMenuItem.requestFocus();
        }

        // Fill in the form
        name.setText(streamItem.getName());
        // getGroupName returns a single space when the number matches no group, for example -1.
        group.setText(getGroupName(streamItem.getGroup()));
        // An empty xaddrs means a plain URL stream. Otherwise a Camera is built from the item, and
        // the credentials, brand and address fields are filled from it.
        if (streamItem.getXaddrs().isEmpty()) { // Editing IP stream
            lowQualityUrl.setText(streamItem.getLowQualityUrl());
            highQualityUrl.setText(streamItem.getHighQualityUrl());
        } else { // Editing Onvif or Xm stream
            camera = new Camera(streamItem);
            credentialsLayout.setVisibility(VISIBLE);
            username.setText(camera.username);
            password.setText(camera.password);
            if (camera.isXm()) {
                setXmChannelAndProto();
                setBrand("xm");
            } else if (camera.isOnvif()) {
                setBrand("onvif");
            }
            ipAddress.setText(AppHelper.getIpFromUrl(camera.xaddrs));
            // The port falls back to "80" when the xaddrs URL carries no port.
            port.setText(AppHelper.getPortFromUrl(camera.xaddrs, "80"));
        }

        // Verify URL to set test button state
        lowTestButton.setEnabled(textMatches(lowQualityUrl, patternUrl));
        // Test buttons start enabled only for URLs that match patternUrl; verifyChanges may adjust
        // them again.
        highTestButton.setEnabled(textMatches(highQualityUrl, patternUrl));

        // Set switch state
        tcpSwitch.setChecked(streamItem.getRtspTcp());
        // The switch listeners are already attached, so a setChecked that changes the state runs
        // verifyChanges right away.
        audioSwitch.setChecked(streamItem.getAudio());
        monitorSwitch.setChecked(streamItem.getMonitor());

        // Final adjustments on menu items
        startMenu();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the hint timer, any running preview and its dialog, any open dialogs, and the
        // search worker, so no callback touches the view after the fragment pauses.
        previewHandler.removeCallbacks(previewRunnable);
        if (preview != null && preview.isPlaying()) {
            stopPreview();
            currentDialog.dismiss();
        }
        if (currentListDialog != null) {
            currentListDialog.dismiss();
        }
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        if (searchThread != null) {
            // Interrupting makes the worker return at its Thread.interrupted check instead of
            // posting results.
            searchThread.interrupt();
            searchThread = null;
        }
    }

    // Do specific things on menu depending on context
    private void startMenu() {
        // Delete appears only when editing, and Save starts hidden until verifyChanges finds a
        // difference. Find appears only for a new stream with no camera chosen yet.
        deleteMenuItem.setVisibility(isNew ? GONE : VISIBLE);
        saveMenuItem.setVisibility(GONE);
        findMenuItem.setVisibility(isNew && !isFound ? VISIBLE : GONE);
        verifyChanges();
    }

    /**
     * Validates the form, copies every widget value into streamItem, stores it as a new or updated
     * item, and reports "added_stream" or "edited_stream" to the parent.
     */
    private void save() {
        if (textGet(name).isEmpty()) {
            Toast.makeText(mContext, R.string.enter_name, Toast.LENGTH_SHORT).show();
            return;
        }
        // In URL mode the Test buttons mirror URL validity, so both being disabled means neither
        // URL matches patternUrl.
        if (credentialsLayout.getVisibility() == GONE && !lowTestButton.isEnabled()
                && !highTestButton.isEnabled()) {
            Toast.makeText(mContext, R.string.url_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // A new camera stream needs its URLs loaded first. Both Test buttons disabled means
        // nothing usable was fetched, so the user is told to run the connection check.
        if (credentialsLayout.getVisibility() != GONE && isNew && !lowTestButton.isEnabled()
                && !highTestButton.isEnabled()) {
            String msg = String.format("%s \"%s\" %s", getString(R.string.press),
                    getString(R.string.check_connection), getString(R.string.test_streams));
            Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
            return;
        }
        Bundle result = new Bundle();
        streamItem.setName(textGet(name));
        // reset streamItem.groupPos if a new group was selected
        if (streamItem.getGroup() != groupNum) {
            // The check runs before setGroup because it needs the old group. For example, moving a
            // stream from group 3 to group 5 sets groupPos to Integer.MAX_VALUE.
            streamItem.setGroupPos(Integer.MAX_VALUE);
        }
        streamItem.setGroup(groupNum);
        if (credentialsLayout.getVisibility() == VISIBLE) {
            streamItem.setUsername(textGet(username));
            streamItem.setPassword(textGet(password));
            // setXaddrs rebuilds camera.xaddrs from the current IP, port, brand, channel and
            // protocol fields before they are stored.
            setXaddrs();
            streamItem.setXaddrs(camera.xaddrs);
        }
        streamItem.setLowQualityUrl(textGet(lowQualityUrl));
        streamItem.setHighQualityUrl(textGet(highQualityUrl));
        streamItem.setRtspTcp(tcpSwitch.isChecked());
        streamItem.setAudio(audioSwitch.isChecked());
        streamItem.setMonitor(monitorSwitch.isChecked());
        // A preview frame is stored at 640x360. A new stream without one gets a gray 320x180
        // placeholder. An edited stream without a preview keeps its old image.
        if (previewBitmap != null) {
            streamItem.setImage(Bitmap.createScaledBitmap(previewBitmap, 640, 360, false));
        } else if (isNew) {
            streamItem.setImage(Bitmap.createBitmap(320, 180, ARGB_8888));
            new Canvas(streamItem.getImage()).drawColor(Color.GRAY);
        }
        if (isNew) {
            storage.addStreamItem(streamItem);
            result.putString("opcode", "added_stream");
        } else {
            storage.updateStreamItem(streamItem);
            result.putString("opcode", "edited_stream");
        }
        // Hiding Save before reporting keeps needBackButtonAction from asking to discard changes
        // that were just saved.
        saveMenuItem.setVisibility(GONE);
        getParentFragmentManager().setFragmentResult("channel_op", result);
    }

    /**
     * Returns true when the back press is consumed. With unsaved changes, the first press moves
     * focus to Save and a press while Save has focus opens the discard dialog. Without changes it
     * returns false and the caller handles back.
     */
    boolean needBackButtonAction() {
        // Move focus to the save menu item first
        if (saveMenuItem != null) {
            if (saveMenuItem.getVisibility() == VISIBLE && !saveMenuItem.hasFocus()) {
                saveMenuItem.requestFocus();
                return true;
            }
            // Confirm discarding changes
            if (saveMenuItem.getVisibility() == VISIBLE) {
                showDiscardDialog();
                return true;
            }
        }
        return false;
    }

    /**
     * Opens an editor prefilled with the field's current text and applies the given limits. Only
     * the positive button copies the text back and re-runs verifyChanges; any other button leaves
     * the field as it was.
     */
    private void showEditTextDialog(TextView textView,
                                    int maxLength,
                                    int maxLines,
                                    boolean isPassword,
                                    boolean isDigit,
                                    boolean isDot) {
        final TvEditTextDialog dialog = new TvEditTextDialog(getActivity());
        DialogInterface.OnClickListener listener = (dialog1, which) -> {
            if(which == DialogInterface.BUTTON_POSITIVE){
                textView.setText(dialog.getText());
                dialog.dismiss();
                verifyChanges();
            }
        };
        dialog.setMaxLength(maxLength);
        dialog.setMaxLines(maxLines);
        dialog.setText(textGet(textView));
        dialog.setIsPassword(isPassword);
        dialog.setIsDigit(isDigit);
        dialog.setIsDot(isDot);
        dialog.setOnClickListener(listener);
        dialog.show();
    }

    /**
     * Both buttons share the listener, but only the positive one acts. It hides Save so the
     * pending changes are not offered again, then reports "closed" to the parent.
     */
    private void showDiscardDialog() {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                saveMenuItem.setVisibility(GONE);
                notifyParent("closed");
            }
        };
        TvCommonDialog dialog = new TvCommonDialog(getActivity());
        dialog.setTitle(getResources().getString(R.string.confirm_discard));
        dialog.setMessage(getResources().getString(R.string.changes_lost));
        dialog.setPositiveButton(getResources().getString(R.string.discard), listener);
        dialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        currentDialog = dialog;
        dialog.show();
    }

    /**
     * Confirms deletion by showing the stream name. Confirming deletes the item by its number and
     * reports "deleted_stream".
     */
    private void showDeleteDialog() {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                saveMenuItem.setVisibility(GONE);
                storage.deleteStreamItem(streamItem.getNum());
                notifyParent("deleted_stream");
            }
        };
        currentDialog = new TvCommonDialog((Activity) mContext);
        currentDialog.setTitle(mContext.getResources().getString(R.string.confirm_delete));
        currentDialog.setMessage(streamItem.getName());
        currentDialog.setPositiveButton(getResources().getString(R.string.delete), listener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        currentDialog.show();
    }

    private void clipboardInsert(String text) {
        // An empty or null URL is not copied, so no "copied" toast appears.
        if (text == null || text.isEmpty()) {
            return;
        }
        ClipboardManager clipboard =
                (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", text);
        clipboard.setPrimaryClip(clip);

        Toast.makeText(mContext, R.string.copied, Toast.LENGTH_SHORT).show();
    }

    private final View.OnClickListener loadButtonListener = v -> showLoadDialog();

    CompoundButton.OnCheckedChangeListener switchListener =
            (buttonView, isChecked) -> verifyChanges();

    /**
     * Fetches stream URLs from the chosen camera on searchThread while a cancellable progress
     * dialog shows. camera must be set, which holds in camera mode. When the native library is
     * missing, Xm cameras using the IPC protocol are refused up front.
     */
    private void showLoadDialog() {
        // Xm IPC protocol needs the native library
        if (camera.isXm() && textEquals(protocol, "IPC") && !AppHelper.xmHasNative) {
            Toast.makeText(mContext, getString(R.string.ipc_proto_not_supported),
                    Toast.LENGTH_LONG).show();
            return;
        }
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_NEGATIVE && searchThread != null) {
                searchThread.interrupt();
                searchThread = null;
            }
        };
        currentDialog = new TvCommonDialog((Activity) mContext);
        currentDialog.setTitle(mContext.getResources().getString(R.string.network));
        currentDialog.setMessage(getString(R.string.checking_connection));
        currentDialog.setProgress();
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        currentDialog.show();

        // The worker copies the current credentials into camera and clears both URLs, so only what
        // this query finds can end up in the form.
        searchThread = new Thread(() -> {
            camera.username = textGet(username);
            camera.password = textGet(password);
            camera.lowUrl = "";
            camera.highUrl = "";
            boolean result;
            if (camera.isXm()) {
                // Xm with RTSP protocol
                if (textEquals(protocol, "RTSP")) {
                    NetIP netIP = new NetIP();
                    result = netIP.parseProfile(camera);
                    if (result) {
                        netIP.release();
                    }
                } else {
                // Xm with IPC protocol (xmeye API)
                    XmEye xmEye = new XmEye(getContext());
                    // The XmEye session is logged out only after a successful parse; the RTSP path
                    // likewise releases NetIP only on success.
                    result = xmEye.parseProfile(camera);
                    if (result) {
                        xmEye.logout(camera);
                    }
                }
            } else {
            // Onvif camera
                Onvif onvif = new Onvif();
                result = onvif.parseProfile(camera);
                // Retry when no stream URLs were found
                if (result && camera.lowUrl.isEmpty() && camera.highUrl.isEmpty()) {
                    // When the first Onvif query connects but yields no URL, the session is
                    // released and the query is retried with the extra flag set.
                    onvif.release();
                    result = onvif.parseProfile(camera, true);
                }
                if (result) {
                    onvif.release();
                }
            }
            // Thread.interrupted also clears the flag. A cancelled worker, or one whose fragment
            // is no longer visible, drops its result silently.
            if (Thread.interrupted() || !isVisible()) {
                return;
            }
            if (currentDialog != null) {
                currentDialog.dismiss();
            }
            final boolean finalResult = result;
            ((Activity) mContext).runOnUiThread(() -> {
                // Connection failed
                if (!finalResult) {
                    // Three outcomes: connection failed, connected but no streams, or both URL
                    // fields filled followed by verifyChanges, which enables the matching Test
                    // buttons.
                    showInfoDialog(getString(R.string.network),
                            getString(R.string.connection_failed), getString(R.string.ok));
                } else if (camera.lowUrl.isEmpty() && camera.highUrl.isEmpty()) {
                    showInfoDialog(getString(R.string.network),
                            getString(R.string.connection_ok_no_streams), getString(R.string.ok));
                } else {
                    lowQualityUrl.setText(camera.lowUrl);
                    highQualityUrl.setText(camera.highUrl);
                    verifyChanges();
                }
            });
        });
        searchThread.start();
    }

    /**
     * Runs Onvif and Xm discovery in parallel on two threads inside searchThread and merges their
     * results into one list. It then offers either the camera list or manual setup, behind a
     * cancellable progress dialog.
     */
    private void showFindingDialog() {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_NEGATIVE && searchThread != null) {
                searchThread.interrupt();
                searchThread = null;
            }
        };
        currentDialog = new TvCommonDialog((Activity) mContext);
        currentDialog.setTitle(mContext.getResources().getString(R.string.network));
        currentDialog.setMessage(getString(R.string.finding_cameras));
        currentDialog.setProgress();
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        currentDialog.show();
        searchThread = new Thread(() -> {
            final List<Camera> foundCameras = new ArrayList<>();
            // Discover Onvif and Xm cameras
            Thread onvifThread = new Thread(() -> {
                // Each discovery thread appends under a lock on the shared list, because both may
                // finish at the same moment.
                List<Camera> list = new Onvif().discovery();
                synchronized (foundCameras) {
                    foundCameras.addAll(list);
                }
            });
            Thread xmeyeThread = new Thread(() -> {
                List<Camera> list;
                // Xm discovery uses XmEye when the native library is present and NetIP otherwise.
                if (AppHelper.xmHasNative) {
                    list = new XmEye(getContext()).discovery();
                } else {
                    list = new NetIP().discovery();
                }
                synchronized (foundCameras) {
                    foundCameras.addAll(list);
                }
            });
            onvifThread.start();
            xmeyeThread.start();

            // Wait for both discovery threads to finish
            while (onvifThread.isAlive() || xmeyeThread.isAlive()) {
                // Polls every 200 ms until both discovery threads end. An interrupt breaks the
                // wait and sets the flag again, so the check below sees it and returns.
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (Thread.interrupted() || !isVisible()) {
                return;
            }
            if (currentDialog != null) {
                currentDialog.dismiss();
            }
            ((Activity) mContext).runOnUiThread(() -> {
                // No camera found
                if (foundCameras.size() == 0) {
                    // An empty result offers manual setup; any result opens the selection list.
                    showEnterManualDialog(getString(R.string.network),
                            String.format("%s\n%s", getString(R.string.cannot_find_camera)
                            , getString(R.string.setup_manually)));
                } else { // At least one camera found
                    showFoundDialog(foundCameras);
                }
            });
        });
        searchThread.start();
    }

    /**
     * Asks whether to set up a camera by hand. Yes starts a blank Camera and makes the IP and port
     * editable, with addressWatcher attached so every edit rebuilds xaddrs.
     */
    private void showEnterManualDialog(String title, String message) {
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                camera = new Camera();
                isFound = true;
                findMenuItem.setVisibility(GONE);
                username.setText(R.string.default_user);
                ipAddress.addTextChangedListener(addressWatcher);
                ipAddress.setText("");
                ipAddress.setOnClickListener(v -> showEditTextDialog(ipAddress, 15, 1,
                        false, true, true));
                port.addTextChangedListener(addressWatcher);
                port.setOnClickListener(v -> showEditTextDialog(port, 5, 1,
                        false, true, false));
                channelLayout.setVisibility(GONE);
                setXmChannelAndProto();
                // The Xm call fills empty channel and protocol defaults; the Onvif call then hides
                // those rows and sets the Onvif port and brand text, so the form ends in Onvif
                // mode.
                setBrand("xm");
                setBrand("onvif");
                credentialsLayout.setVisibility(VISIBLE);
                lowQualityUrl.setText("");
                highQualityUrl.setText("");
                brand.setOnClickListener(v -> showBrandDialog());
                name.requestFocus();
            }
        };
        currentDialog = new TvCommonDialog((Activity) mContext);
        currentDialog.setTitle(title);
        currentDialog.setMessage(message);
        currentDialog.setPositiveButton(getString(R.string.yes), listener);
        currentDialog.setNegativeButton(getString(R.string.no), listener);
        currentDialog.show();
    }

    /**
     * Shows a message whose only button, the negative one, just closes it.
     */
    private void showInfoDialog(String title, String message, String okText) {
        DialogInterface.OnClickListener listener = (dialog, which) -> {};
        currentDialog = new TvCommonDialog((Activity) mContext);
        currentDialog.setTitle(title);
        currentDialog.setMessage(message);
        currentDialog.setNegativeButton(okText, listener);
        currentDialog.show();
    }

    // Prompt user to select one camera from found cameras
    private void showFoundDialog(List<Camera> foundCameras) {
        // The positive button means "not in list" and leads to manual setup. Any other
        // non-negative which is a row index into foundCameras.
        TvCommonListDialog dialog = new TvCommonListDialog(getActivity());
        DialogInterface.OnClickListener listener = (dialogC, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                showEnterManualDialog(null, getString(R.string.setup_manually));
            } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                // Cancelled
            } else {
                // foundCameras was sorted in place before the rows were built, so which points at
                // the camera shown in that row.
                camera = foundCameras.get(which);
                isFound = true;
                findMenuItem.setVisibility(GONE);
                // A name the user already typed is kept; only an empty name takes the camera's
                // name.
                if (textEquals(name, "")) {
                    name.setText(camera.name);
                }
                ipAddress.setText(AppHelper.getIpFromUrl(camera.xaddrs));
                channelLayout.setVisibility(GONE);
                if (camera.isXm()) {
                    setXmChannelAndProto();
                    setBrand("xm");
                } else if (camera.isOnvif()) {
                    setBrand("onvif");
                }
                port.setText(AppHelper.getPortFromUrl(camera.xaddrs, "80"));
                setXaddrs();
                credentialsLayout.setVisibility(VISIBLE);
                lowQualityUrl.setText("");
                highQualityUrl.setText("");
                username.setText(R.string.default_user);
                verifyChanges();
                name.requestFocus();
            }
        };
        dialog.setTitle(getString(R.string.select_camera));
        dialog.setOnClickListener(listener);
        // Sorting uses Camera's natural ordering and must happen before items is built, so rows
        // and indexes line up.
        Collections.sort(foundCameras);
        List<String> items = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        for (Camera c: foundCameras) {
            items.add(String.format("%s - %s",
                    AppHelper.getIpFromUrl(c.xaddrs), c.name));
            if (c.isXm()) {
                icons.add(R.drawable.ic_xmeye);
            } else if (c.isOnvif()) {
                icons.add(R.drawable.ic_onvif);
            }
        }
        dialog.setList(items, icons);
        dialog.setPositiveButton(getString(R.string.not_in_list), listener);
        dialog.setNegativeButton(getString(R.string.cancel), listener);
        currentListDialog = dialog;
        dialog.show();
    }

    private void setXmChannelAndProto() {
        String tmpAddress = camera.xaddrs;
        String channelNum = tmpAddress.substring(tmpAddress.lastIndexOf("/") + 1);
        // Check user protocol for the camera
        int protocolPos = channelNum.charAt(0) == ':' ? 1 : 0;
        // Drops the leading colon, then replaces a channel that does not start with a digit with
        // "0".
        channelNum = channelNum.substring(protocolPos);
        channelNum = Character.isDigit(channelNum.charAt(0))  ? channelNum : "0";
        channel.setText(channelNum);

        // The colon marker that setXaddrs writes for non-RTSP protocols maps to protocols index 1,
        // and its absence maps to index 0.
        protocol.setText(AppHelper.protocols.get(protocolPos));
        channelLayout.setVisibility(VISIBLE);
        channel.addTextChangedListener(addressWatcher);
    }

    /**
     * Sets the brand text and the brand's default port, and hides the channel and protocol rows.
     * For Xm it shows them again, filling empty values with channel "0" and protocol index 1 when
     * the native library is present, index 0 otherwise.
     */
    private void setBrand(String b) {
        brand.setText(AppHelper.brands.get(b));
        channelLayout.setVisibility(GONE);
        protocolLayout.setVisibility(GONE);
        if (b.equals("xm")) {
            port.setText(AppHelper.XMEYE_PORT);
            if (textEquals(channel, "")) {
                channel.setText("0");
            }
            if (textEquals(protocol, "")) {
                protocol.setText(AppHelper.protocols.get(AppHelper.xmHasNative ? 1 : 0));
            }
            passwordLayout.setText(R.string.password);
            channelLayout.setVisibility(VISIBLE);
            protocolLayout.setVisibility(VISIBLE);
        } else {
            port.setText(AppHelper.ONVIF_PORT);
            passwordLayout.setText(R.string.password);
        }
    }

    /**
     * Lists the brands in AppHelper.brands key order. The listener converts the same keySet to an
     * array, so position which names the brand in that row. Choosing a brand clears both URLs,
     * since they belonged to the old setup.
     */
    private void showBrandDialog() {
        TvCommonListDialog dialog = new TvCommonListDialog(getActivity());
        DialogInterface.OnClickListener listener = (dialogC, which) -> {
            if (which >= 0) {
                String[] brandsArray = AppHelper.brands.keySet().toArray(new String[0]);
                String brand = brandsArray[which];
                setBrand(brand);
                lowQualityUrl.setText("");
                highQualityUrl.setText("");
                verifyChanges();
            }
        };
        dialog.setTitle(getString(R.string.select_brand));
        dialog.setOnClickListener(listener);
        List<String> items = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        for (String brand: AppHelper.brands.keySet()) {
            items.add(AppHelper.brands.get(brand));
            if (brand.equals("onvif")) {
                icons.add(R.drawable.ic_onvif);
            }
            if (brand.equals("xm")) {
                icons.add(R.drawable.ic_xmeye);
            }
        }
        dialog.setList(items, icons);
        currentListDialog = dialog;
        dialog.show();
    }

    /**
     * Switching protocol clears the fetched URLs and rebuilds xaddrs, which encodes the protocol
     * as a colon before the channel.
     */
    private void showProtocolDialog() {
        TvCommonListDialog dialog = new TvCommonListDialog(getActivity());
        DialogInterface.OnClickListener listener = (dialogC, which) -> {
            if (which >= 0) {
                protocol.setText(AppHelper.protocols.get(which));
                lowQualityUrl.setText("");
                highQualityUrl.setText("");
                setXaddrs();
                verifyChanges();
            }
        };
        dialog.setTitle(getString(R.string.select_protocol));
        dialog.setOnClickListener(listener);
        List<String> items = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();
        for (String protocol: AppHelper.protocols) {
            items.add(protocol);
            icons.add(R.drawable.ic_protocol);
        }
        dialog.setList(items, icons);
        currentListDialog = dialog;
        dialog.show();
    }

    /**
     * Attached to the IP, port and channel fields. Any edit clears URLs fetched for the old
     * address and rebuilds xaddrs. Load is enabled only for a valid IPv4 address with a non-empty
     * port.
     */
    private final TextWatcher addressWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged (CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            lowQualityUrl.setText("");
            highQualityUrl.setText("");
            setXaddrs();
            loadButton.setEnabled(textMatches(ipAddress, patternAddress)
                    && !textEquals(port, ""));
        }
    };

    private void setXaddrs() {
        String ip = textGet(ipAddress);
        String port2 = textGet(port);
        if (textEquals(brand, AppHelper.brands.get("xm"))) {
            String channel2 = textGet(channel);
            channel2 = channel2.isEmpty() ? "0" : channel2;
            port2 = port2.isEmpty() ? AppHelper.XMEYE_PORT : port2;
            String protocol2 = textGet(protocol).equals("RTSP") ?  "" : ":";
            camera.xaddrs = "xm://" + ip + ":" + port2 + "/" + protocol2 + channel2;
        } else {
            port2 = port2.isEmpty() ? AppHelper.ONVIF_PORT : port2;
            camera.xaddrs = "http://" + ip + ":" + port2 + "/onvif/device_service";
        }
        verifyChanges();
    }

    private void showGroupDialog() {
        TvCommonListDialog dialog = new TvCommonListDialog(getActivity());
        DialogInterface.OnClickListener listener = (dialogC, which) -> {
            // Row 0 is the extra "no group" entry, so group rows are shifted by one: which 2
            // selects groupList.get(1).
            if (which == 0) {
                group.setText("");
                groupNum = -1;
                verifyChanges();
            } else if (which > 0) {
                group.setText(groupList.get(which - 1).getName());
                groupNum = groupList.get(which - 1).getNum();
                verifyChanges();
            }
        };
        dialog.setTitle(getString(R.string.select_group));
        dialog.setOnClickListener(listener);
        List<String> items = new ArrayList<>();
        List<Integer> icons = new ArrayList<>();

        items.add(getString(R.string.no_group));
        icons.add(R.drawable.ic_cancel);
        for (GroupItem g: groupList) {
            items.add(g.getName());
            icons.add(R.drawable.ic_group_full);
        }
        dialog.setList(items, icons);
        currentListDialog = dialog;
        dialog.show();
    }

    /**
     * Uses the same "channel_op" key as save, so the parent tells outcomes apart only by the
     * opcode.
     */
    private void notifyParent(String opcode) {
        Bundle result = new Bundle();
        result.putString("opcode", opcode);
        getParentFragmentManager().setFragmentResult("channel_op", result);
    }

    /**
     * Recomputes Save visibility and Test button states from the widgets. Save shows when any
     * common field, or the mode-specific fields, differ from streamItem. In camera mode that means
     * username, password and xaddrs; in URL mode it means the two URLs.
     */
    void verifyChanges() {
        boolean visible = !textEquals(name, streamItem.getName())
                || tcpSwitch.isChecked() != streamItem.getRtspTcp()
                || audioSwitch.isChecked() != streamItem.getAudio()
                || monitorSwitch.isChecked() != streamItem.getMonitor()
                || groupNum != streamItem.getGroup();
        if (credentialsLayout.getVisibility() == VISIBLE) {
            if (!textEquals(username, streamItem.getUsername())) {
                visible = true;
            }
            if (!textEquals(password, streamItem.getPassword())
                    || !streamItem.getXaddrs().equals(camera.xaddrs)) {
                visible = true;
            }
        } else if (!textEquals(lowQualityUrl, streamItem.getLowQualityUrl())
                || !textEquals(highQualityUrl, streamItem.getHighQualityUrl())) {
            visible = true;
        }

        saveMenuItem.setVisibility(visible ? VISIBLE : GONE);

        // Verify URLs
        if (textMatches(lowQualityUrl, patternUrl)) {
            // URLs that do not match patternUrl turn red, except for native Xm cameras, whose URLs
            // are not RTSP-style.
            lowTestButton.setEnabled(true);
            lowQualityUrl.setTextColor(Color.parseColor("#000000"));
        } else {
            lowTestButton.setEnabled(false);
            lowQualityUrl.setTextColor(Color.parseColor(
                    camera != null && camera.isXmNative() ? "#000000" : "#FF0000"));
        }

        if (textMatches(highQualityUrl, patternUrl)) {
            highTestButton.setEnabled(true);
            highQualityUrl.setTextColor(Color.parseColor("#000000"));
        } else if (camera != null && camera.isXmNative()) {
            highTestButton.setEnabled(true);
            highQualityUrl.setTextColor(Color.parseColor("#000000"));
        } else {
            highTestButton.setEnabled(false);
            highQualityUrl.setTextColor(Color.parseColor(
                    camera != null && camera.isXmNative() ? "#000000" : "#FF0000"));
        }

        if (camera != null && camera.isXm() && !textEquals(protocol, "RTSP")) {
            // This last block settles both Test buttons. For Xm over a non-RTSP protocol, any
            // non-empty URL is testable and the TCP switch is hidden; otherwise a URL must match
            // patternUrl. Only the colours survive from the branches above.
            lowTestButton.setEnabled(!textEquals(lowQualityUrl, ""));
            highTestButton.setEnabled(!textEquals(highQualityUrl, ""));
            tcpSwitch.setVisibility(GONE);
        } else {
            lowTestButton.setEnabled(textMatches(lowQualityUrl, patternUrl));
            highTestButton.setEnabled(textMatches(highQualityUrl, patternUrl));
            tcpSwitch.setVisibility(VISIBLE);
        }
    }

    // Utility functions
    private String textGet(TextView textView) {
        // The whole-string helpers below build on this conversion of the widget text.
        return textView.getText().toString();
    }

    private boolean textEquals(TextView textView, String text) {
        return textGet(textView).equals(text);
    }

    private boolean textMatches(TextView textView, String pattern) {
        // String.matches needs the entire text to match, not just a substring.
        return textGet(textView).matches(pattern);
    }

    private final String patternUrl =
            "^(((http(s)?)|(rtsp)|(rtmp)):\\/\\/)((.{1,40}):(.{1,40})?@)?" +
            "((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})|" +
            "(([a-z0-9-]+\\.)?([a-z0-9-]+\\.)?([a-z0-9-]+\\.)?[a-z]+))" +
            "(:\\d{1,5})?(\\/.*)?$";
    private final String patternAddress =
            "^\\b((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4}\\b$";

    void stopPreview() {
        // Safe to call twice: once previewType is NONE it returns at once.
        if (previewType == PREVIEW_NONE) {
            return;
        }
        // previewType is cleared before stopping, so the onStreamStop that follows sees NONE,
        // closes the dialog and restores the buttons.
        previewType = PREVIEW_NONE;
        preview.setAutoReconnect(false);
        preview.stop();
    }

    /**
     * Picks the player and URL for the chosen quality, shows the preview in a buttonless dialog
     * with Cancel, applies the settings, then starts playback.
     */
    void startPreview(AppHelper.PreviewType p) {
        previewType = p;
        String url = null;
        if (isVlcStream()) {
            if (p == PREVIEW_LOW) {
                url = textGet(lowQualityUrl);
            }
            if (p == PREVIEW_HIGH) {
                url = textGet(highQualityUrl);
            }
            if (url != null) {
                // In URL mode, credentials inside the URL are encoded, and the user is told when
                // this changed the URL. In camera mode, the username and password fields are
                // merged into the fetched URL.
                if (credentialsLayout.getVisibility() == GONE) {
                    String encodedUrl = AppHelper.encodeUrlCredentials(url);
                    if (!encodedUrl.equals(url)) {
                        Toast.makeText(mContext, getString(R.string.url_encoded) + " "
                                + encodedUrl, Toast.LENGTH_LONG).show();
                        url = encodedUrl;
                    }
                } else {
                    url = AppHelper.urlWithCredentials(url,
                            textGet(username), textGet(password));
                }
            }
            preview = new StreamViewVlc(mContext, 0, this);
        } else if (camera.isXmNative() && AppHelper.xmHasNative) {
            preview = new StreamViewXm(mContext, 0, this);
            preview.setHighQualityStream(p == PREVIEW_HIGH);
            url = camera.xaddrs;
            new Thread(() -> previewBitmap = preview.getBitmap()).start();
        }
        // The "fit_video" preference defaults to "yes", which makes the preview change its ratio
        // on rotation.
        if (AppHelper.loadSharedPref(mContext, "fit_video", "yes")
                .equalsIgnoreCase("yes")) {
            preview.changeRatioOnRotation(true);
        } else {
            preview.adjustRatio(true);
        }
        DialogInterface.OnClickListener listener = (dialogC, which) -> {
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                // On cancel, non-native previews grab their last frame before stopping, and this
                // frame becomes the image on save.
                if (camera == null || !camera.isXmNative()) {
                    previewBitmap = preview.getBitmap();
                }
                previewHandler.removeCallbacks(previewRunnable);
                stopPreview();
                if (p == PREVIEW_LOW) {
                    lowTestButton.requestFocus();
                } else {
                    highTestButton.requestFocus();
                }
            }
        };
        TvCommonDialog dialog = new TvCommonDialog(getActivity());
        dialog.setPositiveButton(null, null);
        dialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        dialog.setButtonLess();
        dialog.setView(preview);
        currentDialog = dialog;
        dialog.show();
        // Settings are applied after the dialog shows and before play, so playback starts with
        // them in place.
        preview.setAutoReconnect(true);
        preview.setAudio(audioSwitch.isChecked());
        preview.setZoomEnabled(false);
        if (preview instanceof StreamViewVlc) {
            ((StreamViewVlc) preview).setRtspTcp(tcpSwitch.isChecked());
        } else if (preview instanceof StreamViewXm) {
            preview.setCredentials(camera.username, camera.password);
        }
        preview.play(url);
    }

    boolean isVlcStream() {
        // Because && binds tighter than ||, this reads: no camera, or Onvif, or Xm over RTSP. Only
        // those streams go through the VLC player.
        return camera == null || camera.isOnvif()
                || camera.isXm() && textEquals(protocol, "RTSP");
    }

    @Override
    public void onStreamStop(int position) {
        // Preview was stopped
        if (getActivity() != null && previewType == AppHelper.PreviewType.PREVIEW_NONE) {
            // onStreamStop reacts only after stopPreview has cleared previewType. The UI work is
            // posted to the UI thread; it closes the preview dialog and restores the button
            // states.
            getActivity().runOnUiThread(() -> {
                if (currentDialog != null && currentDialog.isShowing()) {
                    currentDialog.dismiss();
                }
                lowTestButton.setEnabled(textMatches(lowQualityUrl, patternUrl));
                highTestButton.setEnabled(textMatches(highQualityUrl, patternUrl));
                verifyChanges();
            });
        }
    }

    @Override
    public void onBitmapChanged(int position) {
        // A frame arrived, so the TCP hint is cancelled. The frame is copied off the UI thread for
        // use at save.
        previewHandler.removeCallbacks(previewRunnable);
        new Thread(() -> previewBitmap = preview.getBitmap()).start();
    }

    /**
     * Linear lookup by group number. It returns a single space when nothing matches, such as -1
     * for no group.
     */
    private String getGroupName(int number) {
        for (GroupItem g: groupList) {
            if (g.getNum() == number) {
                return g.getName();
            }
        }
        return " ";
    }
    /**
     * These callbacks are not needed here; switching streams from the preview is just reported as
     * handled.
     */
    @Override
    public void onPositionChanged(int position, int frame) { }

    @Override
    public void onStreamClick(int position) { }

    @Override
    public boolean onStreamSwitch(int position, boolean left) {
        return true;
    }
}
