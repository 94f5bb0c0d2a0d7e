/*
 * Provides the screen for creating or editing one stream entry: a name, a group, and either two
 * plain stream URLs or a camera login (IP, port, credentials, brand, and for xm devices a channel
 * and protocol) from which the URLs are fetched. onViewCreated fills the form from LocalStorage,
 * and every edit then passes through text watchers, switch listeners or dialog callbacks into
 * verifyChanges, which compares the fields with the stored StreamItem to show the save action and
 * enable the test buttons. Camera discovery and URL loading run on a background thread kept in
 * searchThread and post their results back to the UI thread. Test playback runs in a dialog around
 * a StreamView whose callbacks report stops and new frames. Saving, deleting or discarding reports
 * an opcode to the parent through the "channel_op" fragment result.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.view.MenuProvider;
import androidx.fragment.app.Fragment;

import com.elsarel.streamshow.AppHelper.PreviewType;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Description: Add/Edit stream
public class FragmentStreamAdd extends Fragment implements StreamViewCallback {

    private Context mContext;
    private OnFragmentInteractionListener mListener;
    /**
     * Holds whichever background job is running, discovery or URL loading. Both dialogs' Cancel
     * buttons and onPause interrupt it and set it to null, and the job's last step checks the
     * interrupt flag so that a cancelled run never touches the UI.
     */
    private Thread searchThread;

    /**
     * Stays null until onCreateMenu runs. verifyChanges returns early while it is null, and
     * onCreateMenu calls verifyChanges again so that the save and share items catch up with the
     * state restored in onViewCreated.
     */
    private Menu menu;
    /**
     * Its visibility works as the mode flag of the form. GONE means the user types plain URLs, and
     * VISIBLE means a camera login, whose URLs are filled by the Load step. menuItemSelected,
     * verifyChanges, shareSettings and startPreview each branch on it.
     */
    private LinearLayout credentialsLayout;
    private TextInputEditText name, username, password, ipAddress, port, protocol, channel, brand, group;
    private TextInputEditText lowQualityUrl, highQualityUrl;
    private TextInputLayout passwordLayout, protocolLayout, channelLayout;
    private Button loadButton, lowTestButton, highTestButton;
    private SwitchCompat tcpSwitch, audioSwitch, monitorSwitch;
    /**
     * Stays null in plain URL mode. It is set from a stored item that has xaddrs, from a row
     * picked in the discovery list, or as an empty Camera in manual mode. setXaddrs rebuilds its
     * xaddrs from the IP, port, channel and protocol fields.
     */
    private Camera camera;
    private CommonDialog currentDialog;
    private CommonListDialog currentListDialog;

    /**
     * Stream number passed as a string argument. Null means a new stream; otherwise it is parsed
     * with Integer.parseInt, so it must hold a decimal number.
     */
    private String num;
    private StreamItem streamItem;
    private boolean isNew; // disables Delete option
    private boolean isFound; // disables Find option
    private boolean passwordVisible = false;

    /**
     * Loaded once in onViewCreated and used only to turn a group number into a name.
     * showGroupDialog reads a fresh copy from storage for its choices.
     */
    private List<GroupItem> groupList = new ArrayList<>();
    /**
     * The group chosen in the form, with -1 meaning no group. Comparing it with
     * streamItem.getGroup() tells verifyChanges and the save step whether the group has changed.
     */
    private int groupNum;

    // preview
    private Bitmap previewBitmap = null;
    /**
     * Used only to post and cancel the delayed hint in previewRunnable, so that the hint can be
     * dropped when a frame arrives, when the preview is cancelled or on pause.
     */
    private final Handler previewHandler = new Handler();
    /**
     * PREVIEW_NONE means no test is playing. stopPreview returns early on it, and onStreamStop
     * acts only after it has been set back to PREVIEW_NONE.
     */
    private PreviewType previewType = PreviewType.PREVIEW_NONE;
    private StreamView preview;

    private static LocalStorage storage;

    // stream url with optional credentials and port
    private static final String URL_REGEXP = "^(((http(s)?)|(rtsp)|(rtmp)):\\/\\/)((.{1,40}):(.{1,40})?@)?((\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})|(([a-z0-9-]+\\.)?([a-z0-9-]+\\.)?([a-z0-9-]+\\.)?[a-z]+))(:\\d{1,5})?(\\/.*)?$";
    // plain IPv4 address
    private static final String IP_REGEXP = "^\\b((25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)(\\.|$)){4}\\b$";

    /**
     * Passing the layout to the Fragment constructor lets the framework inflate the view, so only
     * onViewCreated is needed to wire the widgets.
     */
    public FragmentStreamAdd() {
        // Required empty public constructor
        super(R.layout.fragment_stream_add);
    }

    // Creates view
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The steps run in a fixed order: find the views and attach the watchers, read the
        // arguments, load or create the StreamItem, then write its values into the fields. Because
        // the watchers are attached first, each setText below fires them; verifyChanges inside
        // them does nothing while menu is still null.
        super.onViewCreated(view, savedInstanceState);
        // Get context
        mContext = getContext();

        // Restore storage
        storage = LocalStorage.getInstance(mContext);
        // Fills groupList in place; getGroupName needs it filled before group.setText runs further
        // down.
        storage.getGroupItems(groupList);

        // Restore views
        LinearLayout mainLayout = view.findViewById(R.id.main_layout);
        credentialsLayout = view.findViewById(R.id.onvif_layout);
        // Plain URL mode is the default; only a stored item with xaddrs, a picked camera or manual
        // entry switches to login mode.
        credentialsLayout.setVisibility(View.GONE); // default

        // main
        name = view.findViewById(R.id.stream_name);
        name.addTextChangedListener(nameWatcher); // register textwatcher

        // group
        group = view.findViewById(R.id.stream_group);
        // With no groups saved there is nothing to pick except "no group", so a hint is shown
        // instead of the dialog.
        group.setOnClickListener(view1 -> {
            if(groupList.isEmpty()) // no groups, just ask to enter in settings
                Toast.makeText(mContext, R.string.enter_some_groups, Toast.LENGTH_SHORT).show();
            else
                showGroupDialog();
        });

        // xmeye and onvif
        username = view.findViewById(R.id.username);
        username.addTextChangedListener(credsWatcher); // register textwatcher
        password = view.findViewById(R.id.password);
        password.addTextChangedListener(credsWatcher); // register textwatcher

        // set password in texfield to dots, otherwise it resets on click
        password.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordLayout = view.findViewById(R.id.password_layout);
        // The end icon is a custom one that flips passwordVisible, rather than the built-in
        // toggle, so that credsWatcher can be detached while the transformation changes.
        passwordLayout.setEndIconMode(TextInputLayout.END_ICON_CUSTOM);
        passwordLayout.setEndIconDrawable(R.drawable.ic_show);
        passwordLayout.setEndIconOnClickListener(v -> {
            passwordVisible = !passwordVisible;
            // setTransformationMethod re-sets the field text, which would reach credsWatcher as an
            // edit and wipe the loaded stream URLs. The watcher is therefore detached around the
            // toggle and re-added after it.
            password.removeTextChangedListener(credsWatcher);
            if (passwordVisible) {
                passwordLayout.setEndIconDrawable(R.drawable.ic_hide);
                password.setTransformationMethod(null);
            } else {
                passwordLayout.setEndIconDrawable(R.drawable.ic_show);
                password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            password.addTextChangedListener(credsWatcher);
        });

        ipAddress = view.findViewById(R.id.ip_address);
        port = view.findViewById(R.id.port);

        // xmeye only
        protocol = view.findViewById(R.id.protocol);
        // Opens the protocol list; the chosen entry rebuilds the xaddrs and clears the URLs that
        // were loaded for the old protocol.
        protocol.setOnClickListener(view1 -> showProtocolDialog());
        protocolLayout = view.findViewById(R.id.protocol_layout);
        protocolLayout.setVisibility(View.GONE);

        channel = view.findViewById(R.id.channel);
        channelLayout = view.findViewById(R.id.channel_layout);
        channelLayout.setVisibility(View.GONE);
        brand = view.findViewById(R.id.brand);

        // load button
        loadButton = view.findViewById(R.id.load);
        // Load takes the login fields and fetches the stream URLs in the background through
        // showLoadDialog.
        loadButton.setOnClickListener(loadButtonListener);

        lowQualityUrl = view.findViewById(R.id.low_quality_url);
        lowQualityUrl.addTextChangedListener(lowWatcher); // register textwatcher
        TextInputLayout lowQualityUrlLayout = view.findViewById(R.id.low_quality_url_layout);
        highQualityUrl = view.findViewById(R.id.high_quality_url);
        highQualityUrl.addTextChangedListener(highWatcher); // register textwatcher
        TextInputLayout highQualityUrlLayout = view.findViewById(R.id.high_quality_url_layout);

        // test buttons
        lowTestButton = view.findViewById(R.id.low_test_button);
        // Both test buttons are disabled until onStreamStop enables them again after the preview
        // ends, so two previews cannot be started at once.
        lowTestButton.setOnClickListener(view1 -> {
            lowTestButton.setEnabled(false); // disable button until result comes
            highTestButton.setEnabled(false);
            // Any hint still pending from an earlier test is cancelled first so that hints do not
            // pile up. A new one is posted only for VLC streams with RTSP over TCP off, and
            // onBitmapChanged cancels it as soon as a frame arrives, so the toast appears only if
            // no frame comes within 10 seconds.
            previewHandler.removeCallbacks(previewRunnable);
            // suggest rtsp over tcp if the stream does not start
            if (!(tcpSwitch.isChecked()) && isVlcStream())
                previewHandler.postDelayed(previewRunnable, 10000); // 10 seconds
            startPreview(PreviewType.PREVIEW_LOW);
        });

        highTestButton = view.findViewById(R.id.high_test_button);
        highTestButton.setOnClickListener(view1 -> {
            lowTestButton.setEnabled(false); // disable button until result comes
            highTestButton.setEnabled(false);
            previewHandler.removeCallbacks(previewRunnable);
            // suggest rtsp over tcp if the stream does not start
            if (!(tcpSwitch.isChecked()) && isVlcStream())
                previewHandler.postDelayed(previewRunnable, 10000); // 10 seconds
            startPreview(PreviewType.PREVIEW_HIGH);
        });

        // All three switches share one listener that only calls verifyChanges, because their
        // values are read when saving, sharing or previewing.
        tcpSwitch = view.findViewById(R.id.rtsp_tcp);
        tcpSwitch.setOnCheckedChangeListener(switchListener);
        audioSwitch = view.findViewById(R.id.audio);
        audioSwitch.setOnCheckedChangeListener(switchListener);
        monitorSwitch = view.findViewById(R.id.show_on_monitor);
        monitorSwitch.setOnCheckedChangeListener(switchListener);

        // Restore arguments
        String title;
        if (getArguments() != null) {
            num = getArguments().getString("num");
        }

        // Restore stream item
        if (num != null) { // edit
            // Editing an existing stream: the stored item gives the starting values, and its group
            // number is kept so that a later group change can be detected.
            streamItem = storage.getStreamByNum(Integer.parseInt(num));
            isNew = false;
            title = getString(R.string.editing_stream);
            groupNum = streamItem.getGroup(); // init with existing to determine changes later
        } else { // new camera
            streamItem = new StreamItem();
            isNew = true;
            title = getString(R.string.new_stream);
            // -1 is the number of the "no group" entry that showGroupDialog puts first in its
            // list.
            groupNum = -1; // default group
        }

        // Update title without parameters
        if (mListener != null)
            mListener.onFragmentTitleChanged(title, "", -1);

        // Restore view values
        name.setText(streamItem.getName());
        // getGroupName returns a single space when the number matches no group, for example for
        // -1.
        group.setText(getGroupName(streamItem.getGroup()));

        // plain urls, or camera login when xaddrs are set
        if (streamItem.getXaddrs().isEmpty()) {
            lowQualityUrl.setText(streamItem.getLowQualityUrl());
            highQualityUrl.setText(streamItem.getHighQualityUrl());
        } else {
            // A non-empty xaddrs marks a camera login entry, so the credentials section is shown
            // instead of editable URLs. Setting username and password fires credsWatcher, which
            // clears the URL fields; in this mode they stay empty until the user presses Load.
            camera = new Camera(streamItem);
            credentialsLayout.setVisibility(View.VISIBLE);
            username.setText(camera.username);
            password.setText(camera.password);

            // For xm, setXmChannelAndProto fills the channel and protocol from the tail of the
            // xaddrs, and setBrand then puts the brand's default port in the port field. The port
            // field is overwritten two lines below with the port taken from the xaddrs, or "80"
            // when the xaddrs has none.
            if(camera.isXm()) {
                setXmChannelAndProto();
                setBrand("xm");
            } else if(camera.isOnvif()) {
                setBrand("onvif");
            }
            ipAddress.setText(AppHelper.getIpFromUrl(camera.xaddrs));
            port.setText(AppHelper.getPortFromUrl(camera.xaddrs, "80"));

            // In login mode the URLs come from the camera and are not typed. The fields are made
            // non-focusable and a tap copies the text to the clipboard.
            lowQualityUrl.setFocusable(false);
            lowQualityUrl.setCursorVisible(false);
            highQualityUrl.setFocusable(false);
            highQualityUrl.setCursorVisible(false);

            lowQualityUrl.setOnClickListener(view12 -> clipboardInsert(textGet(lowQualityUrl)));
            highQualityUrl.setOnClickListener(view1 -> clipboardInsert(textGet(highQualityUrl)));
        }

        // check urls and activate test buttons
        lowTestButton.setEnabled(textMatches(lowQualityUrl, URL_REGEXP));
        highTestButton.setEnabled(textMatches(highQualityUrl, URL_REGEXP));

        // this will set switches and save button
        tcpSwitch.setChecked(streamItem.getRtspTcp());
        audioSwitch.setChecked(streamItem.getAudio());
        monitorSwitch.setChecked(streamItem.getMonitor());
        verifyChanges();
    }

    // Attach fragment and menu
    @Override
    public void onAttach(@NonNull Context context) {
        // The menu provider is added to the hosting activity here and removed in onDetach, so the
        // stream menu exists only while the fragment is attached. If the activity does not
        // implement the listener, the cast fails, a toast is shown and mListener stays null, so
        // title updates are skipped.
        super.onAttach(context);
        // Allow access menu
        if (getActivity() != null) getActivity().addMenuProvider(menuProvider);
        // Set default interaction listener
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (Exception e) {
            Toast.makeText(context, R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDetach() {
        // Removing the provider and dropping the listener reverse the steps taken in onAttach.
        super.onDetach();
        // Remove access to menu
        if (getActivity() != null) getActivity().removeMenuProvider(menuProvider);
        // Remove listener
        mListener = null;
    }

    // Creates menu
    MenuProvider menuProvider = new MenuProvider() {
        // Delete is offered only for an existing stream, and Find only for a new one that has not
        // yet been filled from discovery or manual entry. Save starts hidden, and verifyChanges
        // then shows it if the fields already differ from the item.
        @Override
        public void onCreateMenu(@NonNull Menu m, @NonNull MenuInflater menuInflater) {
            // Store menu
            menu = m;
            // Inflate new menu items
            menuInflater.inflate(R.menu.menu_stream_add, m);
            // Set actions
            menu.findItem(R.id.action_delete).setVisible(!isNew);
            menu.findItem(R.id.action_ok).setVisible(false); // start with no changes
            menu.findItem(R.id.action_find).setVisible((isNew && !isFound));
            verifyChanges();
        }

        // Interprets menu selection
        @Override
        public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
            return menuItemSelected(menuItem);
        }
    };

    // Interprets menu selection
    public boolean menuItemSelected(MenuItem item) {
        // Every branch returns true, so the selection always counts as handled, including when a
        // check fails and a toast is shown instead of saving.
        Bundle result;

        // DELETE
        if (item.getItemId() == R.id.action_delete) {
            showDeleteDialog();
        }

        // SHARE
        else if (item.getItemId() == R.id.action_share) {
            shareSettings();
        }

        // SEARCH
        else if (item.getItemId() == R.id.action_find) {
            showFindingDialog();
        }

        // ACCEPT
        else if (item.getItemId() == R.id.action_ok) {
            // Var check before assigning
            if (textEquals(name,"")){
                Toast.makeText(mContext, R.string.enter_name, Toast.LENGTH_SHORT).show();
                return true;
            }

            // If standart rtsp, one of the streams must be set
            if (credentialsLayout.getVisibility() == View.GONE) {
                // In plain mode a test button is enabled only when its URL matches URL_REGEXP, so
                // both being disabled means neither URL is valid.
                if (!lowTestButton.isEnabled() && !highTestButton.isEnabled()) {
                    Toast.makeText(mContext, R.string.url_required, Toast.LENGTH_SHORT).show();
                    return true;
                }
            } else { // onvif login
                // In login mode a new stream needs URLs loaded through Load first. An existing
                // stream skips this check and can be saved with its URL fields empty.
                if (isNew && (!(lowTestButton.isEnabled()) && !(highTestButton.isEnabled()))) {
                    String mess = String.format("%s \"%s\" %s", getString(R.string.press), getString(R.string.check_connection), getString(R.string.test_streams));
                    Toast.makeText(mContext, mess, Toast.LENGTH_SHORT).show();
                    return true;
                }
            }

            result = new Bundle();
            streamItem.setName(textGet(name));

            // special case of changing group
            if (streamItem.getGroup() != groupNum) {
                // set "default" maximum order for group item, to properly sort while editing
                streamItem.setGroupPos(Integer.MAX_VALUE);
            }
            streamItem.setGroup(groupNum);

            // xmeye and onvif settings
            if (credentialsLayout.getVisibility() == View.VISIBLE) {
                streamItem.setUsername(textGet(username));
                streamItem.setPassword(textGet(password));
                setXaddrs();
                streamItem.setXaddrs(camera.xaddrs);
            }
            streamItem.setLowQualityUrl(textGet(lowQualityUrl));
            streamItem.setHighQualityUrl(textGet(highQualityUrl));

            streamItem.setRtspTcp(tcpSwitch.isChecked());
            streamItem.setAudio(audioSwitch.isChecked());
            streamItem.setMonitor(monitorSwitch.isChecked());

            // The image is 200×150 in both cases. With a preview frame it is a scaled copy of that
            // frame; a new stream with no frame gets a black bitmap; an existing stream with no
            // new frame keeps its stored image.
            if (previewBitmap == null) {
                // create black placeholder bitmap
                if (isNew) {
                    streamItem.setImage(Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888));
                    new Canvas(streamItem.getImage()).drawColor(Color.BLACK);
                }
            } else {
                streamItem.setImage(Bitmap.createScaledBitmap(previewBitmap, 200, 150, false));
            }

            // Save new or updated stream
            if (isNew) {
                storage.addStreamItem(streamItem);
                result.putString("opcode", "added");
            } else {
                storage.updateStreamItem(streamItem);
                result.putString("opcode", "edited");
            }
            // Hide update button
            menu.findItem(R.id.action_ok).setVisible(false);
            // Pass data back
            getParentFragmentManager().setFragmentResult("channel_op", result);
        }
        return true;
    }

    private void clipboardInsert(String text) {
        // Null or empty text is ignored, so tapping an empty URL field neither copies nor shows
        // the toast.
        if (text != null && !text.isEmpty()) {
            ClipboardManager clipboard = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", text);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(mContext, R.string.copied, Toast.LENGTH_SHORT).show();
        }
    }

    // Find cameras dialog, shows progressbar
    private void showFindingDialog() {
        // Only Cancel has an action: it interrupts the search thread, whose final check then skips
        // the result dialogs.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    //Cancel Button Clicked
                    if (searchThread != null) {
                        searchThread.interrupt();
                        searchThread = null;
                    }
                    break;
            }
        };

        // Create alert dialog
        currentDialog = new CommonDialog((Activity) mContext);
        currentDialog.setTitle(mContext.getResources().getString(R.string.network));
        currentDialog.setMessage(getString(R.string.finding_cameras));
        currentDialog.setProgress();
        currentDialog.setNegativeButton(getString(R.string.cancel), dialogClickListener);
        currentDialog.show();

        // Check network, show list
        searchThread = new Thread(() -> {
            List<Camera> cameraList = new ArrayList<>();

            Thread searchOnvif = new Thread(() -> {
                Onvif onvif = new Onvif();
                List<Camera> list = onvif.discovery();

                // Both discovery threads append to the same list, so each append is made under the
                // list's lock.
                synchronized (cameraList) {
                    cameraList.addAll(list);
                }
            });

            Thread searchXm = new Thread(() -> {
                List<Camera> list;

                // Uses the native xm SDK when AppHelper.xmHasNative is set, and the NetIP library
                // otherwise.
                if (AppHelper.xmHasNative) {
                    // native xmeye sdk
                    XmEye xmEye = new XmEye(getContext());
                    list = xmEye.discovery();
                } else {
                    // netip library
                    NetIP netIP = new NetIP();
                    list = netIP.discovery();
                }

                synchronized (cameraList) {
                    cameraList.addAll(list);
                }
            });

            searchOnvif.start();
            searchXm.start();

            // wait for threads to finish
            while (searchOnvif.isAlive() || searchXm.isAlive()) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // The interrupt flag is set again after the sleep clears it, so the check
                    // below still sees the cancel.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // skip if search was cancelled
            if (!Thread.interrupted() && isVisible()) {
                if (currentDialog != null)
                    currentDialog.dismiss(); // dismiss current dialog

                ((Activity) mContext).runOnUiThread(() -> {
                    // No cameras found leads to the offer to enter one by hand; otherwise the
                    // found cameras are listed for picking.
                    if(cameraList.size() == 0)
                        showEnterManualDialog(getString(R.string.network), String.format("%s\n%s", getString(R.string.cannot_find_camera), getString(R.string.setup_manually)));
                    else
                        showFoundDialog(cameraList);
                });
            }
        });
        searchThread.start();
    }

    // Ask to enter manually, sets username
    private void showEnterManualDialog(String title, String message) {
        // Yes switches the form to manual login mode: an empty Camera, editable IP and port
        // watched by ipPortWatcher, the default username preselected and read-only URL fields that
        // copy on tap. Find is hidden because the form is now filled.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: // fill fields
                    camera = new Camera(); // create empty camera
                    isFound = true; // disable Find in menu
                    menu.findItem(R.id.action_find).setVisible(false); // hide Find in menu

                    username.setText(R.string.default_user);
                    username.setSelection(getString(R.string.default_user).length() );
                    username.requestFocus();

                    // in manual mode edit password, ip and port
                    ipAddress.setEnabled(true);
                    ipAddress.addTextChangedListener(ipPortWatcher); // register textwatcher
                    // Clearing the IP fires ipPortWatcher, which rebuilds the xaddrs and disables
                    // Load until a valid IP and a port are entered.
                    ipAddress.setText("");
                    port.setEnabled(true);
                    port.addTextChangedListener(ipPortWatcher); // register textwatcher

                    channelLayout.setVisibility(View.GONE); // hide channel
                    setXmChannelAndProto();
                    // setBrand runs twice. The xm call fills the channel and protocol if they are
                    // empty; the onvif call that follows leaves the brand field showing onvif, the
                    // onvif port and the channel and protocol rows hidden.
                    setBrand("xm");
                    setBrand("onvif");

                    credentialsLayout.setVisibility(View.VISIBLE);

                    // reset urls, they are copied to clipboard on click
                    lowQualityUrl.setText("");
                    highQualityUrl.setText("");
                    lowQualityUrl.setFocusable(false);
                    lowQualityUrl.setCursorVisible(false);
                    highQualityUrl.setFocusable(false);
                    highQualityUrl.setCursorVisible(false);
                    lowQualityUrl.setOnClickListener(view12 -> clipboardInsert(textGet(lowQualityUrl)));
                    highQualityUrl.setOnClickListener(view1 -> clipboardInsert(textGet(highQualityUrl)));
                    // Brand can be picked only in manual mode; after discovery or when editing,
                    // the brand comes from the camera itself.
                    brand.setOnClickListener(view1 -> showBrandDialog());
                    break;
            }
        };

        // Create alert dialog
        currentDialog = new CommonDialog((Activity) mContext);
        currentDialog.setTitle(title);
        currentDialog.setMessage(message);
        currentDialog.setPositiveButton(getString(R.string.yes), dialogClickListener);
        currentDialog.setNegativeButton(getString(R.string.no), dialogClickListener);
        currentDialog.show();
    }

    // Just info dialog
    private void showInfoDialog(String title, String message, String btnText) {
        // A single-button dialog whose button only closes it.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
        };

        // Create alert dialog
        currentDialog = new CommonDialog((Activity) mContext);
        currentDialog.setTitle(title);
        currentDialog.setMessage(message);
        currentDialog.setNegativeButton(btnText, dialogClickListener);
        currentDialog.show();
    }

    // Show selection dialog
    private void showFoundDialog(List<Camera> list) {
        // Rows are added in the order of the list after it is sorted below, and the sort runs
        // before any click, so a row index given to the listener picks the camera shown in that
        // row.
        currentListDialog = new CommonListDialog(getActivity());
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Enter manually
                    showEnterManualDialog(null, getString(R.string.setup_manually));
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // Nothing
                    break;

                default:
                    // Fill forms with data
                    camera = list.get((which));
                    isFound = true; // disable Find in menu
                    menu.findItem(R.id.action_find).setVisible(false); // hide Find in menu

                    // Update name if not set by user
                    if (textEquals(name,""))
                        name.setText(camera.name);

                    // User default XMeye and ONVIF username
                    username.setText(R.string.default_user);
                    username.setSelection(getString(R.string.default_user).length() );
                    username.requestFocus();

                    // Extract IP from XAddrs
                    ipAddress.setText(AppHelper.getIpFromUrl(camera.xaddrs));

                    channelLayout.setVisibility(View.GONE); // hide channel
                    if(camera.isXm()) {
                        setXmChannelAndProto();
                        setBrand("xm");
                    } else if(camera.isOnvif()) {
                        setBrand("onvif");
                    }

                    // Extract Port from XAddrs
                    port.setText(AppHelper.getPortFromUrl(camera.xaddrs,"80"));
                    // Rebuilds the xaddrs from the fields just filled, so an xm camera's address
                    // follows the channel and protocol shown.
                    setXaddrs();
                    credentialsLayout.setVisibility(View.VISIBLE);

                    // reset urls, they are copied to clipboard on click
                    lowQualityUrl.setText("");
                    highQualityUrl.setText("");
                    lowQualityUrl.setFocusable(false);
                    lowQualityUrl.setCursorVisible(false);
                    highQualityUrl.setFocusable(false);
                    highQualityUrl.setCursorVisible(false);
                    lowQualityUrl.setOnClickListener(view1 -> clipboardInsert(textGet(lowQualityUrl)));
                    highQualityUrl.setOnClickListener(view1 -> clipboardInsert(textGet(highQualityUrl)));
                    break;
            }
        };

        // Show cameras found, fill variables
        currentListDialog.setTitle(getString(R.string.select_camera));

        // Sorts the caller's list in place using Camera's own ordering.
        Collections.sort(list);
        for (Camera cam : list) {
            View button = LayoutInflater.from(mContext).inflate(R.layout.list_dialog_item, null);
            ImageView img = button.findViewById(R.id.add_dialog_img);
            CardView holder = button.findViewById(R.id.img_holder);
            TextView text = button.findViewById(R.id.add_dialog_text);

            img.setContentDescription(cam.name);
            if(cam.isXm()) {
                img.setImageResource(R.drawable.ic_xmeye);
                holder.setCardBackgroundColor(getResources().getColor(R.color.blue_500));
            } else if(cam.isOnvif()) {
                img.setImageResource(R.drawable.ic_onvif);
                holder.setCardBackgroundColor(getResources().getColor(R.color.gray_500));
            }
            text.setText(String.format("%s - %s", AppHelper.getIpFromUrl(cam.xaddrs), cam.name));
            // The same listener is set once per row, so setting it inside the loop gives the same
            // result as setting it once.
            currentListDialog.setOnClickListener(dialogClickListener);
            currentListDialog.addView(button);
        }

        currentListDialog.setPositiveButton(getString(R.string.not_in_list), dialogClickListener);
        currentListDialog.setNegativeButton(getString(R.string.cancel), dialogClickListener);
        currentListDialog.show();
    }

    // xm channel and protocol
    private void setXmChannelAndProto() {
        String path = camera.xaddrs;
        int delim = path.lastIndexOf("/");
        path = path.substring(delim + 1);
        int prot = (path.charAt(0) == ':') ? 1 : 0; // skip special char
        path = path.substring(prot);
        if(!Character.isDigit(path.charAt(0)))
            path = "0";

        channel.setText(path);
        protocol.setText(AppHelper.protocols.get(prot));
        channelLayout.setVisibility(View.VISIBLE);
        // From now on, edits to the channel rebuild the xaddrs and clear the loaded URLs through
        // ipPortWatcher.
        channel.addTextChangedListener(ipPortWatcher);
    }

    // Set brand
    private void setBrand(String brandStrValue) {
        // The key is "xm" or "onvif"; AppHelper.brands maps it to the text shown. Both rows are
        // hidden first and shown again only for xm.
        brand.setText(AppHelper.brands.get(brandStrValue));

        // default for xm and onvif
        channelLayout.setVisibility(View.GONE);
        protocolLayout.setVisibility(View.GONE);

        if(brandStrValue.equals("xm")) {
            // The port is reset to the brand's default each time the brand is applied, so callers
            // that need a different port set it afterwards.
            port.setText(AppHelper.XMEYE_PORT);
            if(textEquals(channel,""))
                channel.setText("0");
            if(textEquals(protocol, ""))
                protocol.setText(AppHelper.protocols.get(AppHelper.xmHasNative ? 1 : 0));
            passwordLayout.setHint(getString(R.string.password));
            channelLayout.setVisibility(View.VISIBLE);
            protocolLayout.setVisibility(View.VISIBLE);
        } else {
            port.setText(AppHelper.ONVIF_PORT);
            passwordLayout.setHint(getString(R.string.password));
        }
    }

    // Update Xaddrs
    private void setXaddrs() {
        String hostValue = textGet(ipAddress);
        String portValue = textGet(port);

        // xmeye uses IP and channel number to get stream
        if(textEquals(brand, AppHelper.brands.get("xm"))) {
            String chanValue = textGet(channel);
            chanValue = chanValue.isEmpty() ? "0" : chanValue;
            portValue = portValue.isEmpty() ? AppHelper.XMEYE_PORT : portValue;

            // non-RTSP protocol is marked with ':' before the channel
            String skipTag = textGet(protocol).equals("RTSP") ? "" : ":";
            camera.xaddrs = "xm://" + hostValue + ":" + portValue + "/" + skipTag + chanValue;
        }

        // onvif
        else {
            portValue = portValue.isEmpty() ? AppHelper.ONVIF_PORT : portValue;
            camera.xaddrs = "http://" + hostValue + ":" + portValue + "/onvif/device_service";
        }

        // The rebuilt xaddrs may now differ from the stored one, which verifyChanges counts as a
        // change.
        verifyChanges();
    }

    // Share stream settings as text
    private void shareSettings() {
        // Builds "label: value" lines from the form. In login mode it adds the IP taken from the
        // xaddrs and any non-empty username and password; in plain mode only the URLs that match
        // URL_REGEXP. The TCP and audio switches are added last as true or false, and the text is
        // passed to the system chooser.
        StringBuilder exportString = new StringBuilder();

        exportString.append(getString(R.string.stream_name)).append(": ").append(textGet(name)).append("\n");
        if (credentialsLayout.getVisibility() == View.VISIBLE) {
            exportString.append(getString(R.string.ip)).append(": ").append(AppHelper.getIpFromUrl(camera.xaddrs)).append("\n");
            if (!textEquals(username,""))
                exportString.append(getString(R.string.username)).append(": ").append(textGet(username)).append("\n");
            if (!textEquals(password,""))
                exportString.append(getString(R.string.password)).append(": ").append(textGet(password)).append("\n");
        } else {
            if (textMatches(lowQualityUrl, URL_REGEXP))
                exportString.append(getString(R.string.low_quality_url)).append(": ").append(textGet(lowQualityUrl)).append("\n");
            if (textMatches(highQualityUrl, URL_REGEXP))
                exportString.append(getString(R.string.high_quality_url)).append(": ").append(textGet(highQualityUrl)).append("\n");
        }

        exportString.append(getString(R.string.stream_rtsp_over_tcp)).append(": ").append(tcpSwitch.isChecked()).append("\n");
        exportString.append(getString(R.string.audio)).append(": ").append(audioSwitch.isChecked()).append("\n");

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+": "+textGet(name));
        sendIntent.putExtra(Intent.EXTRA_TEXT, exportString.toString());

        startActivity(Intent.createChooser(sendIntent, getString(R.string.share_stream)));
    }

    // Show delete stream dialog
    private void showDeleteDialog() {
        // Yes deletes the stored stream by its number and reports "deleted_from_child". Save is
        // hidden first so that a later back press does not ask to discard.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    //Yes button clicked
                    if (menu != null)
                        menu.findItem(R.id.action_ok).setVisible(false); // hide update button
                    storage.deleteStreamItem(streamItem.getNum());
                    // Pass data back
                    Bundle result = new Bundle();
                    result.putString("opcode", "deleted_from_child");
                    getParentFragmentManager().setFragmentResult("channel_op", result);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
        };

        // Create alert dialog
        currentDialog = new CommonDialog((Activity) mContext);
        currentDialog.setTitle(mContext.getResources().getString(R.string.confirm_delete));
        currentDialog.setMessage(streamItem.getName());
        currentDialog.setPositiveButton(getResources().getString(R.string.delete), dialogClickListener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), dialogClickListener);
        currentDialog.show();
    }

    // Checks if changes were made before calling back, pass false to prevent back action
    boolean needBackButtonAction() {
        // Save being visible means there are unsaved changes. Returning true tells the caller the
        // back press was handled by showing the discard dialog; false lets it go back at once.
        if (menu != null && menu.findItem(R.id.action_ok).isVisible()) {
            showDiscardDialog();
            return true;
        }
        return false;
    }

    // Ask to discard unsaved changes
    private void showDiscardDialog() {
        // Discard hides save and reports "closed" to the parent; Cancel leaves the form as it is.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Discard changes - hide update saveButton, pass finish
                    if (menu != null && menu.findItem(R.id.action_ok) != null)
                        menu.findItem(R.id.action_ok).setVisible(false);
                    notifyParent();
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    // Stay in fragment
                    break;
            }
        };

        // Create alert dialog
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.setTitle(getResources().getString(R.string.confirm_discard));
        dialog.setMessage(getResources().getString(R.string.changes_lost));
        dialog.setPositiveButton(getResources().getString(R.string.discard), dialogClickListener);
        dialog.setNegativeButton(getResources().getString(R.string.cancel), dialogClickListener);
        currentDialog = dialog;
        currentDialog.show();
    }

    // Load dialog for streams
    private void showLoadDialog() {
        // check if proto is not suported
        if(camera.isXm() && textEquals(protocol, "IPC") && !AppHelper.xmHasNative) {
            // The IPC protocol needs the native xm SDK; without it loading is refused before any
            // dialog or thread starts.
            Toast.makeText(mContext, getString(R.string.ipc_proto_not_supported), Toast.LENGTH_LONG).show();
            return;
        }

        // Cancel interrupts the loading thread; it may keep waiting on the network, but it will
        // not post a result afterwards.
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel loading
                    if (searchThread != null) {
                        searchThread.interrupt();
                        searchThread = null;
                    }
                    break;
            }
        };

        // Create alert dialog
        currentDialog = new CommonDialog((Activity) mContext);
        currentDialog.setTitle(mContext.getResources().getString(R.string.network));
        currentDialog.setMessage(getString(R.string.checking_connection));
        currentDialog.setProgress();
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), dialogClickListener);
        currentDialog.show();

        // Check connection, load stream urls
        searchThread = new Thread(() -> {
            // The credentials are copied from the fields and both URLs cleared first, so an empty
            // result after parsing means the camera gave no streams.
            camera.username = textGet(username);
            camera.password = textGet(password);
            camera.lowUrl = camera.highUrl = "";

            boolean result;
            if(camera.isXm()) {
                // An xm camera with the RTSP protocol is read through NetIP and any other xm
                // protocol through the native SDK. The session is released or logged out only when
                // parsing succeeded.
                if(textEquals(protocol, "RTSP")) {
                    // standart rtsp stream
                    NetIP netIP = new NetIP();
                    result = netIP.parseProfile(camera);
                    if(result) {
                        netIP.release();
                    }
                } else {
                    // xmeye native sdk
                    XmEye xmEye = new XmEye(getContext());
                    result = xmEye.parseProfile(camera);
                    if(result)
                        xmEye.logout(camera);
                }
            } else {
                Onvif onvif = new Onvif();
                result = onvif.parseProfile(camera);
                // If ONVIF answers but lists no stream URLs, the session is released and parsing
                // is tried once more in the alternative mode.
                if (result && camera.lowUrl.isEmpty() && camera.highUrl.isEmpty()) {
                    onvif.release(); // stop onvif session
                    // Try again in alternative mode
                    result = onvif.parseProfile(camera, true);
                }
                if (result) {
                    onvif.release(); // stop onvif session
                }
            }

            // skip if loading was cancelled
            boolean finalResult = result;
            if (!Thread.interrupted() && isVisible()) {
                if (currentDialog != null)
                    currentDialog.dismiss(); // dismiss current dialog

                ((Activity) mContext).runOnUiThread(() -> {
                    // Three outcomes: connection failed, connected with no streams, or URLs
                    // filled. Filling them fires lowWatcher and highWatcher, which enable the test
                    // buttons and update save.
                    if (!finalResult) {
                        showInfoDialog(getString(R.string.network), getString(R.string.connection_failed), getString(R.string.ok));
                    } else if (camera.lowUrl.isEmpty() && camera.highUrl.isEmpty()) {
                        showInfoDialog(getString(R.string.network), getString(R.string.connection_ok_no_streams), getString(R.string.ok));
                    } else {
                        lowQualityUrl.setText(camera.lowUrl);
                        highQualityUrl.setText(camera.highUrl);
                    }
                });
            }
        });
        searchThread.start();
    }

    // Stop preview, dialogs and search on pause
    @Override
    public void onPause() {
        // Cancels the pending hint, stops a playing preview, closes any open dialog and interrupts
        // any search, so that nothing runs against the fragment's views after it leaves the
        // screen.
        super.onPause();
        // Detach runnable
        previewHandler.removeCallbacks(previewRunnable);
        // Stop preview
        if (preview != null && preview.isPlaying()) {
            stopPreview();
            // Dismiss streaming dialog
            currentDialog.dismiss();
        }
        if (currentDialog != null)
            currentDialog.dismiss();
        if (currentListDialog != null)
            currentListDialog.dismiss();
        // Stop search
        if (searchThread != null) {
            searchThread.interrupt();
            searchThread = null;
        }
    }

    // Verifies if any changes are made and enable save button
    void verifyChanges() {
        // Called after nearly every edit. It decides whether save is shown, whether share is shown
        // and which test buttons are enabled.
        if (menu == null) return;

        // These fields are compared in both modes: name, the three switches and the chosen group.
        boolean changed = !textEquals(name,streamItem.getName()) ||
                tcpSwitch.isChecked() != streamItem.getRtspTcp() ||
                audioSwitch.isChecked() != streamItem.getAudio() ||
                monitorSwitch.isChecked() != streamItem.getMonitor() ||
                groupNum != streamItem.getGroup();

        if (credentialsLayout.getVisibility() == View.VISIBLE) { // camera login
            // In login mode the URLs are not compared; the username, password and the xaddrs
            // rebuilt from the fields are. Share needs only a name here because the URLs are not
            // part of the shared text.
            if(!textEquals(username,streamItem.getUsername()) ||
                    !textEquals(password,streamItem.getPassword()) ||
                    !streamItem.getXaddrs().equals(camera.xaddrs))
                changed = true;
            if (menu.findItem(R.id.action_share) != null)
                menu.findItem(R.id.action_share).setVisible(!textEquals(name,"")); // excluding url
        } else { // custom rtsp urls
            // In plain mode the two URLs are compared, and share needs a name and at least one URL
            // that matches URL_REGEXP.
            if(!textEquals(lowQualityUrl, streamItem.getLowQualityUrl()) ||
                    !textEquals(highQualityUrl, streamItem.getHighQualityUrl()))
                changed = true;
            if (menu.findItem(R.id.action_share) != null)
                menu.findItem(R.id.action_share).setVisible(
                        !textEquals(name,"") && (
                                textMatches(lowQualityUrl, URL_REGEXP) ||
                                        textMatches(highQualityUrl, URL_REGEXP)));
        }

        if (menu.findItem(R.id.action_ok) != null)
            menu.findItem(R.id.action_ok).setVisible(changed);

        // For xm native streams we can't check urls, they are obscured
        if(camera != null && camera.isXm() && !textEquals(protocol, "RTSP")) {
            // For xm cameras not using RTSP any non-empty URL enables its test button, and the TCP
            // switch is hidden since it applies only to VLC playback.
            lowTestButton.setEnabled(!textEquals(lowQualityUrl, ""));
            highTestButton.setEnabled(!textEquals(highQualityUrl, ""));
            tcpSwitch.setVisibility(View.GONE); // hide switch
        } else {
            // check urls and activate test buttons
            lowTestButton.setEnabled(textMatches(lowQualityUrl, URL_REGEXP));
            highTestButton.setEnabled(textMatches(highQualityUrl, URL_REGEXP));
            tcpSwitch.setVisibility(View.VISIBLE);
        }
    }

    // Stop playing preview stream
    void stopPreview() {
        // Does nothing when no preview is running, so Cancel and onPause can both call it.
        // previewType is set to PREVIEW_NONE before stop() so that onStreamStop, when it follows,
        // sees the test as ended.
        if (previewType == PreviewType.PREVIEW_NONE) return; // already stopped

        previewType = PreviewType.PREVIEW_NONE;
        preview.setAutoReconnect(false);
        preview.stop();
    }

    ///////////////////////////////////////////////// HANDLERS ///////////////////////////////////////////////////

    // Delayed runnable suggesting rtsp over tcp
    private final Runnable previewRunnable = new Runnable() {
        @Override
        public void run() {
            // Shown 10 seconds after a VLC test without TCP started, unless a frame or a cancel
            // removed it first.
            String m = String.format("%s \"%s\"", getString(R.string.try_rtsp_tcp), getString(R.string.stream_rtsp_over_tcp));
            Toast.makeText(mContext, m, Toast.LENGTH_LONG).show();
        }
    };

    // Listener for all switches
    CompoundButton.OnCheckedChangeListener switchListener = (compoundButton, b) -> {
        // Every switch change can flip the save state, so it is rechecked.
        verifyChanges();
    };

    // TextWatcher for ip, port and channel, enables Load button
    private final TextWatcher ipPortWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            // when ip and port set, ok to click Load button
            lowQualityUrl.setText("");
            highQualityUrl.setText("");
            setXaddrs();
            loadButton.setEnabled(textMatches(ipAddress, IP_REGEXP)
                    && !textEquals(port, ""));
        }

    };

    // Need to enable load button
    private final View.OnClickListener loadButtonListener = v -> showLoadDialog();

    // TextWatcher for name, updates save button
    private final TextWatcher nameWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // A name change can flip save and, through the share rule, the share item.
            verifyChanges();
        }
    };

    // TextWatcher for credentials, resets stream urls
    private final TextWatcher credsWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // when change username or password, streaming link must be reloaded
            lowQualityUrl.setText("");
            highQualityUrl.setText("");
            verifyChanges();
        }
    };

    // TextWatcher to enable lowTestButton and save button
    private final TextWatcher lowWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The new text is checked against URL_REGEXP directly, as the test button's enabled
            // state for this field.
            lowTestButton.setEnabled(editable.toString().matches(URL_REGEXP));
            verifyChanges();
        }
    };

    // TextWatcher to enable highTestButton and save button
    private final TextWatcher highWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            highTestButton.setEnabled(editable.toString().matches(URL_REGEXP));
            verifyChanges();
        }
    };

    ///////////////////////////////////////// Stream control ////////////////////////////////////////////////////////

    private String textGet(TextInputEditText obj) {
        // Reads the field's editable text, so an empty field gives "" and equality checks against
        // "" work.
        return obj.getEditableText().toString();
    }
    private boolean textEquals(TextInputEditText obj, String str) {
        return textGet(obj).equals(str);
    }
    private boolean textMatches(TextInputEditText obj, String regexp) {
        return textGet(obj).matches(regexp);
    }

    // Starts playing video stream
    void startPreview(PreviewType previewType) {
        // The stream type decides the player: VLC for plain URLs, ONVIF and xm over RTSP; the xm
        // native view when the camera is native xm and the SDK is present. The chosen URL, with
        // the form's audio and TCP settings, is then played inside a dialog whose Cancel stops it.
        this.previewType = previewType;

        // init stream
        String url = null;

        // vlc stream
        if (isVlcStream()) {
            // url becomes the low or the high URL according to the type asked for.
            url = (previewType == PreviewType.PREVIEW_LOW) ? textGet(lowQualityUrl): null; // can be null
            if (previewType == PreviewType.PREVIEW_HIGH)
                url = textGet(highQualityUrl);

            // either the user sets all data in the url, or credentials are entered separately
            if (url != null) {
                // User sets all data to url
                if (credentialsLayout.getVisibility() == View.GONE) {
                    // Encode in case of special user and password symbols, need to know for feedback
                    String encodedUrl = AppHelper.encodeUrlCredentials(url);
                    if (!encodedUrl.equals(url)) {
                        Toast.makeText(mContext, getString(R.string.url_encoded)+" "+encodedUrl, Toast.LENGTH_LONG).show();
                        url = encodedUrl;
                    }
                } else { // add separately entered credentials to url
                    // In login mode the URL has no credentials, so the typed username and password
                    // are added to it.
                    url = AppHelper.urlWithCredentials(url, textGet(username), textGet(password));
                }
            }
            preview = new StreamViewVlc(mContext, 0, this);
        } else if(camera.isXmNative() && AppHelper.xmHasNative) {
            preview = new StreamViewXm(mContext, 0, this);
            ((StreamViewXm) preview).setHighQualityStream((previewType == PreviewType.PREVIEW_HIGH));
            // The native player takes the xm address itself instead of a stream URL.
            url = camera.xaddrs; // xm-native url built from host and channel
            // grab preview bitmap in background
            new Thread(()-> previewBitmap = preview.getBitmap()).start();
        }

        preview.changeRatioOnRotation(false);

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    // For VLC the current frame is kept as previewBitmap before stopping; native
                    // xm keeps the one read in the background.
                    if (camera == null || !camera.isXmNative())
                        previewBitmap = preview.getBitmap(); // need for vlc streams
                    previewHandler.removeCallbacks(previewRunnable);
                    stopPreview();
                    break;
            }
        };

        // Create streaming dialog
        CommonDialog dialog = new CommonDialog(getActivity());
        dialog.setPositiveButton(null, null); // hide ok
        dialog.setNegativeButton(getResources().getString(R.string.cancel), dialogClickListener);
        dialog.setButtonLess();
        dialog.setView(preview);
        // Show dialog
        currentDialog = dialog;
        currentDialog.show();

        // Reset previews
        preview.setAutoReconnect(true);
        preview.setAudio(audioSwitch.isChecked());
        preview.setZoomEnabled(false);

        if (preview instanceof StreamViewVlc)
            ((StreamViewVlc) preview).setRtspTcp(tcpSwitch.isChecked());
        else if(preview instanceof  StreamViewXm)
            preview.setCredentials(camera.username, camera.password);

        preview.play(url);
    }

    // Check if vlc method
    boolean isVlcStream() {
        // VLC is used when there is no camera (plain URL mode), for ONVIF cameras and for xm
        // cameras whose protocol is RTSP.
        return camera == null || camera.isOnvif() || (camera.isXm() && textEquals(protocol, "RTSP"));
    }

    // Enable/disable menu save button
    @Override
    public void onStreamStop(int pos) {
        // Acts only after stopPreview has reset previewType to PREVIEW_NONE; while a test is
        // marked as playing the stop report is ignored. It then closes the preview dialog and
        // enables the test buttons by URL_REGEXP on the UI thread.
        if (getActivity() == null || previewType != PreviewType.PREVIEW_NONE)
            return; // still testing streams
        getActivity().runOnUiThread(() -> {
            if (currentDialog != null && currentDialog.isShowing())
                currentDialog.dismiss(); // dismiss on preview fail
            lowTestButton.setEnabled(textMatches(lowQualityUrl, URL_REGEXP));
            highTestButton.setEnabled(textMatches(highQualityUrl, URL_REGEXP));
            verifyChanges();
        });
    }

    @Override
    public void onBitmapChanged(int i) {
        // Remove regular call
        previewHandler.removeCallbacks(previewRunnable);
        new Thread(()-> previewBitmap = preview.getBitmap()).start();
    }

    /////////////////////////////////////// INTERACTION ////////////////////////////////////////////////

    // Used to propagate result to the parent fragment
    private void notifyParent() {
        // Send bundle to parent if result is needed
        Bundle result = new Bundle();
        // Reports "closed" under "channel_op" when changes are discarded without saving.
        result.putString("opcode", "closed");
        getParentFragmentManager().setFragmentResult("channel_op", result);
    }

    // Get group name or empty space if default
    private String getGroupName(int groupNum) {
        // Linear search by number; a number that matches no group, such as -1, gives a single
        // space.
        for (GroupItem item : groupList) {
            if (item.getNum() == groupNum)
                return item.getName();
        }
        return " ";
    }

    // Show group selection dialog
    private void showGroupDialog() {
        // A fresh list is read from storage and "no group" with number -1 is put at index 0, so
        // row indexes match this list and picking the first row sets groupNum to -1. Negative
        // values come from the buttons and are ignored.
        List<GroupItem> groups = new ArrayList<>();
        storage.getGroupItems(groups);
        groups.add(0, new GroupItem(-1, getString(R.string.no_group))); // add first item (not saved in storage)
        currentListDialog = new CommonListDialog(getActivity());

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if(which >= 0) { // not cancel
                groupNum = groups.get(which).getNum();
                group.setText(getGroupName(groupNum));
                verifyChanges();
            }
        };

        // Show dialog, fill variables
        currentListDialog.setTitle(getString(R.string.select_group));
        for (GroupItem item: groups) {
            View button = LayoutInflater.from(mContext).inflate(R.layout.list_dialog_item, null);
            ImageView img = button.findViewById(R.id.add_dialog_img);
            CardView holder = button.findViewById(R.id.img_holder);
            TextView text = button.findViewById(R.id.add_dialog_text);

            holder.setCardBackgroundColor(getResources().getColor(R.color.orange_700));
            img.setContentDescription(item.getName());
            img.setImageResource(R.drawable.ic_group_full);
            text.setText(item.getName());
            currentListDialog.setOnClickListener(dialogClickListener);
            currentListDialog.addView(button);
        }
        currentListDialog.show();
    }

    // Show brand selection dialog
    private void showBrandDialog() {
        // The clicked row index is turned back into a key by taking the same map's key order
        // again; this matches the order the rows were added in as long as the map is not changed
        // while the dialog is open.
        currentListDialog = new CommonListDialog(getActivity());

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if(which >= 0) { // not cancel
                Object[] key = AppHelper.brands.keySet().toArray();
                setBrand((String)key[which]);

                // brand has been changed so reset streams
                lowQualityUrl.setText("");
                highQualityUrl.setText("");
                verifyChanges();
            }
        };

        // Show dialog, fill variables
        currentListDialog.setTitle(getString(R.string.select_brand));
        for (String key: AppHelper.brands.keySet()) {
            View button = LayoutInflater.from(mContext).inflate(R.layout.list_dialog_item, null);
            ImageView img = button.findViewById(R.id.add_dialog_img);
            CardView holder = button.findViewById(R.id.img_holder);
            TextView text = button.findViewById(R.id.add_dialog_text);

            text.setText(AppHelper.brands.get(key));
            img.setContentDescription(AppHelper.brands.get(key));
            switch(key) {
                case "xm":
                    holder.setCardBackgroundColor(getResources().getColor(R.color.blue_500));
                    img.setImageResource(R.drawable.ic_xmeye);
                    break;
                case "onvif":
                    holder.setCardBackgroundColor(getResources().getColor(R.color.gray_500));
                    img.setImageResource(R.drawable.ic_onvif);
                    break;
            }

            currentListDialog.setOnClickListener(dialogClickListener);
            currentListDialog.addView(button);
        }
        currentListDialog.show();
    }

    // Show protocol selection dialog
    private void showProtocolDialog() {
        // Rows are added by index, so the clicked index picks the same entry from
        // AppHelper.protocols. The new protocol changes the xaddrs through setXaddrs and clears
        // the URLs.
        currentListDialog = new CommonListDialog(getActivity());

        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if(which >= 0) { // not cancel
                protocol.setText(AppHelper.protocols.get(which));
                // protocol has been changed so reset streams
                lowQualityUrl.setText("");
                highQualityUrl.setText("");

                setXaddrs();
                verifyChanges();
            }
        };

        // Show dialog, fill variables
        currentListDialog.setTitle(getString(R.string.protocol));
        for (int i = 0; i < AppHelper.protocols.size(); i++) {
            String item = AppHelper.protocols.get(i);
            View button = LayoutInflater.from(mContext).inflate(R.layout.list_dialog_item, null);
            ImageView img = button.findViewById(R.id.add_dialog_img);
            CardView holder = button.findViewById(R.id.img_holder);
            TextView text = button.findViewById(R.id.add_dialog_text);

            text.setText(item);
            img.setImageResource(R.drawable.ic_protocol);
            img.setContentDescription(item);
            holder.setCardBackgroundColor(getResources().getColor(R.color.orange_700));

            currentListDialog.setOnClickListener(dialogClickListener);
            currentListDialog.addView(button);
        }
        currentListDialog.show();
    }

    // Required by interface
    @Override
    public void onStreamClick(int pos) {
        // NOP
    }
    @Override
    public void onPositionChanged(int oldPos, int newPos) {
        // NOP
    }
    @Override
    public boolean onStreamSwitch(int pos, boolean checked) {
        return false;
    }

}
