/*
 * Builds a settings-style screen with three collapsible sections: a description, a remote-mode
 * switch and a proxy-mode switch. The switch states are persisted through AppHelper preferences,
 * and each toggle posts a "check_billing" opcode on the "channel_op" fragment result channel. The
 * proxy switch starts or stops ProxyService. While the proxy section is expanded and enabled, the
 * fragment binds to the service and a Handler polls its stream statistics every two seconds into a
 * text view. The fragment unbinds on pause and rebinds on resume, and the polling is cancelled
 * before each unbind.
 */
package com.elsarel.streamshow;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class FragmentProxy extends Fragment {
    /**
     * Delay in milliseconds between two runs of getStatsRunnable while the service is bound.
     */
    private static final int STAT_INTERVAL_MILLIS = 2000;
    private OnFragmentInteractionListener mListener;
    private Context mContext;
    private boolean howitworksExpanded; // Whether or not the description is shown or hidden.
    private CommonDialog currentDialog; // Used for displaying a generic dialog to the user.
    private CommonListDialog currentListDialog; // Used for displaying a dialog with radio buttons.
    private TextView proxymodeStats; // To display the 'statisitics' part in 'Act as Proxy'.

    //--------------------
    // Remote Mode
    private boolean remoteEnabled; // Whether or not 'Remote Mode' is enabled.
    private boolean remoteExpanded; // Whether or not the 'Remote Mode" section is expanded.
    //--------------------

    //--------------------
    // Proxy Mode
    private boolean proxyEnabled; // Whether or not the checkbox for 'proxymode' is enabled/checked.
    private boolean proxyExpanded; // Whether or not the 'Proxy Mode" section is expanded.
    private Intent proxyServiceIntent;
    /**
     * Set to true only in onServiceConnected and cleared by the collapse and switch-off paths.
     * onPause unbinds without clearing it, so onResume knows it has to bind again.
     */
    private boolean serviceBound;
    private ProxyService serviceInstance;

    @SuppressWarnings("FieldCanBeLocal")
    private Handler getStatsHandler;

    private static class TestProxy {
        String id;
        String name;
        String ip;
    }

    /**
     * Field initializer so the launcher is registered while the fragment is being constructed,
     * which the activity result API requires. A denial only shows a toast; the proxy service is
     * still started.
     */
    private final List<TestProxy> testProxyList = new ArrayList<>();

    // To request the permission to show notification in Android 13 and later versions.
    private final ActivityResultLauncher<String> requestNotificationPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    isGranted -> {
                        if (!isGranted) {
                            Toast.makeText(getContext(), R.string.cannot_show_proxy_notification, Toast.LENGTH_SHORT).show();
                        }
                    });
    //--------------------

    public FragmentProxy() {
        // Passing the layout to the Fragment constructor lets the base class inflate it, so no
        // onCreateView override is needed.
        super(R.layout.fragment_proxy);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Empty title strings and -1 are sent to the host each time this view is created.
        mContext = getContext();

        if (mListener != null)
            mListener.onFragmentTitleChanged("", "", -1);

        // Created before the sections are set up because setupProxySection may call stopService
        // with this intent. The handler is also created first because onServiceConnected posts to
        // it.
        proxyServiceIntent = new Intent(mContext, ProxyService.class);
        getStatsHandler = new Handler();

        setupHowItWorksSection(view);
        setupRemoteSection(view);
        setupProxySection(view);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // If the host does not implement the listener, the cast fails, a toast is shown and
        // mListener stays null. That is why every use of mListener is null-checked.
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (Exception e) {
            Toast.makeText(context, R.string.internal_error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Because onPause leaves serviceBound set, a connection that was active before the pause
        // is restored here. bindProxyService still checks that the proxy is enabled and expanded.
        if (serviceBound)
            bindProxyService();
    }

    @Override
    public void onPause() {
        if (currentDialog != null && currentDialog.isShowing())
            currentDialog.dismiss();

        if (currentListDialog != null && currentListDialog.isShowing())
            currentListDialog.dismiss();

        // Unbinding also removes the pending stats callback, so no poll runs against the service
        // while the fragment is not visible.
        if (serviceBound)
            unbindProxyService();

        super.onPause();
    }

    private void setupHowItWorksSection(View view) {
        LinearLayout howitworks_layout = view.findViewById(R.id.howitworks_layout);
        final LinearLayout howitworks_details = view.findViewById(R.id.howitworks_details);
        howitworks_details.setVisibility(View.GONE);
        howitworks_layout.setOnClickListener(n -> {
            ImageView collapseImage = n.findViewById(R.id.howitworks_collapse);
            if (howitworksExpanded)
                collapse(howitworks_details, collapseImage);
            else
                expand(howitworks_details, collapseImage);
            // The flag is flipped after the animation starts, so it records the state the section
            // is moving to.
            howitworksExpanded = !howitworksExpanded;
        });
    }

    private void setupRemoteSection(View view) {
        remoteEnabled = AppHelper.loadSharedPref(mContext, "remote_enabled", false);
        LinearLayout remotemode_layout = view.findViewById(R.id.remotemode_layout);
        final LinearLayout remotemode_details = view.findViewById(R.id.remotemode_details);
        // The remote switch uses the testmode_enable id in the layout.
        SwitchCompat remotemode_enable = view.findViewById(R.id.testmode_enable);

        remotemode_details.setVisibility(View.GONE);
        remotemode_layout.setOnClickListener(n -> {
            ImageView collapseImage = n.findViewById(R.id.testmode_collapse);
            if (remoteExpanded)
                collapse(remotemode_details, collapseImage);
            else
                expand(remotemode_details, collapseImage);
            remoteExpanded = !remoteExpanded;
        });

        remotemode_enable.setChecked(remoteEnabled);
        // The listener is attached after setChecked, so restoring the saved value does not persist
        // it again or post a billing check.
        remotemode_enable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            remoteEnabled = isChecked;
            AppHelper.saveSharedPref(mContext, "remote_enabled", isChecked);
            // Send message to main activity so that billing can be checked again.
            Bundle result = new Bundle();
            result.putString("opcode", "check_billing");
            getParentFragmentManager().setFragmentResult("channel_op", result);
        });
    }

    private void setupProxySection(View view) {
        proxyEnabled = AppHelper.loadSharedPref(mContext, "proxy_enabled", false);
        LinearLayout proxymode_layout = view.findViewById(R.id.proxymode_layout);
        SwitchCompat proxymode_enable = view.findViewById(R.id.proxymode_enable);
        final LinearLayout proxymode_details = view.findViewById(R.id.proxymode_details);
        final TextView proxymode_help = view.findViewById(R.id.proxymode_help);
        proxymodeStats = view.findViewById(R.id.proxymode_stats);

        proxymode_details.setVisibility(View.GONE);

        proxymode_layout.setOnClickListener(n -> {
            ImageView collapseImage = (ImageView) n.findViewById(R.id.proxymode_collapse);
            // The flag is flipped before binding because bindProxyService does nothing unless
            // proxyExpanded is already true.
            proxyExpanded = !proxyExpanded;
            if (proxyExpanded) {
                expand(proxymode_details, collapseImage);
                proxymode_help.setVisibility(proxyEnabled ? View.GONE : View.VISIBLE);
                proxymodeStats.setVisibility(proxyEnabled ? View.VISIBLE : View.GONE);
                // Old statistics are cleared so nothing stale shows until the first poll after
                // binding fills the view.
                proxymodeStats.setText("");
                if (!serviceBound)
                    bindProxyService();
            } else {
                collapse(proxymode_details, collapseImage);
                if (serviceBound) {
                    unbindProxyService();
                    // serviceBound is reset here, unlike in onPause, so a collapsed section is not
                    // rebound on resume.
                    serviceBound = false;
                }
            }
        });

        // If there is an inconsistency in the state of service and 'proxy_enabled' setting, set 'proxy_enabled' to false.
        if (proxyEnabled && !ProxyService.isRunning()) {
            proxyEnabled = false;
            mContext.stopService(proxyServiceIntent);
            AppHelper.saveSharedPref(mContext, "proxy_enabled", proxyEnabled);
        }

        proxymode_enable.setChecked(proxyEnabled);
        proxymode_enable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            proxyEnabled = isChecked;
            AppHelper.saveSharedPref(mContext, "proxy_enabled", proxyEnabled);
            if (proxyExpanded) {
                proxymode_help.setVisibility(proxyEnabled ? View.GONE : View.VISIBLE);
                proxymodeStats.setVisibility(proxyEnabled ? View.VISIBLE : View.GONE);
                proxymodeStats.setText("");
            }

            // Starting or stopping only happens when the switch and the service state disagree, so
            // a repeated toggle does not start a second instance. Binding after startService only
            // takes effect if the section is expanded.
            if (isChecked && !ProxyService.isRunning()) {
                // We only ask the user for the notification permission if a) we will start the proxy and b) we don't already have that permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(mContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                    requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);

                mContext.startService(proxyServiceIntent);
                if (!serviceBound)
                    bindProxyService();
            } else if (!isChecked && ProxyService.isRunning()) {
                mContext.stopService(proxyServiceIntent);
                if (serviceBound) {
                    unbindProxyService();
                    serviceBound = false;
                }
            }
            // Send message to main activity so that billing can be checked again.
            Bundle result = new Bundle();
            result.putString("opcode", "check_billing");
            getParentFragmentManager().setFragmentResult("channel_op", result);
        });
    }

    private void bindProxyService() {
        // This only requests the bind; serviceBound becomes true later, in onServiceConnected. For
        // example, with the proxy enabled but the section collapsed, no bind happens and no
        // polling starts.
        if (proxyEnabled && proxyExpanded)
            mContext.bindService(proxyServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindProxyService() {
        // Pending stats updates are removed before unbinding so the runnable stops rescheduling
        // itself.
        if (getStatsHandler != null)
            getStatsHandler.removeCallbacks(getStatsRunnable);
        mContext.unbindService(serviceConnection);
    }

    private final Runnable getStatsRunnable = new Runnable() {
        @Override
        public void run() {
            // Gets the current stream stats from the service and shows them, then schedules the next update.
            List<StreamStat> streamStatList = serviceInstance.getStreamStats();
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            if (streamStatList != null) {
                String streams, url, clients, clientcount;
                String clientDevice;
                int streamcounter = 0, clientcounter = 0;

                streams = getString(R.string.stat_streams);
                ssb.append(streams).append(" ").append(String.valueOf(streamStatList.size())).append("\n");
                // The streams label is the first text appended, so its span runs from 0 to its own
                // length.
                ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, streams.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                for (StreamStat streamStat : streamStatList) {
                    for (String s : streamStat.clients)
                        clientcounter++;
                }

                if (clientcounter > 0) {
                    clientcount = getString(R.string.stat_client_count);
                    ssb.append(clientcount).append(" ").append(String.valueOf(clientcounter)).append("\n\n");
                    ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ssb.toString().lastIndexOf(clientcount), ssb.toString().lastIndexOf(clientcount) + clientcount.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                for (StreamStat streamStat : streamStatList) {
                    streamcounter++;
                    String index = String.valueOf(streamcounter);
                    url = getString(R.string.stat_url) + index + ":";
                    ssb.append("  ").append(url).append(" ").append(streamStat.url).append("\n");
                    ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ssb.toString().lastIndexOf(url), ssb.toString().lastIndexOf(url) + url.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    clients = getString(R.string.stat_clients);
                    ssb.append("    ").append(clients).append("\n");
                    ssb.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), ssb.toString().lastIndexOf(clients), ssb.toString().lastIndexOf(clients) + clients.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    for (String streamstat : streamStat.clients) {
                        clientDevice = streamstat;
                        ssb.append("      ").append(clientDevice).append("\n");
                    }
                    ssb.append("\n");
                }
                // If the service returns null, the view keeps its previous text, but polling
                // continues.
                proxymodeStats.setText(ssb);
            }
            // The runnable reschedules itself, so it repeats every STAT_INTERVAL_MILLIS until
            // unbindProxyService removes it.
            getStatsHandler.postDelayed(getStatsRunnable, STAT_INTERVAL_MILLIS);
        }
    };

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            serviceBound = true;
            // We've bound to ProxyService, cast the IBinder and get the ProxyService instance
            ProxyService.LocalBinder binder = (ProxyService.LocalBinder) service;
            serviceInstance = binder.getServiceInstance(); // Instance of the service.
            // Polling starts immediately on connection, so the first statistics appear without
            // waiting one interval.
            getStatsHandler.post(getStatsRunnable);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * Animation used to show/hide the description of details.
     */
    private static void expand(final View v, ImageView statusImage) {
        // The view is measured first to find the full height it will grow to.
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targtetHeight = v.getMeasuredHeight();

        // The animation starts from a height of one pixel and the view is made visible, so it
        // grows from almost closed.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the height becomes WRAP_CONTENT instead of a fixed pixel
                // value, so the section can still resize when its content changes later.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targtetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // The duration in milliseconds equals the height in density-independent pixels. For
        // example, 300 px at density 2.0 gives 150 ms.
        a.setDuration((int) (targtetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
        if (statusImage != null) statusImage.setImageResource(R.drawable.ic_shown);
    }

    private static void collapse(final View v, ImageView statusImage) {
        // The current measured height is the starting point for a linear shrink toward zero.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // On the last frame the view is hidden instead of being set to height 0. The next
                // expand resets the height anyway.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };


        // The duration uses the same height-in-dp rule as expand, so opening and closing a section
        // take equal time.
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
        if (statusImage != null) statusImage.setImageResource(R.drawable.ic_hidden);
    }
}
