/*
 * Runs the app's single-screen shell: a toolbar with a navigation drawer, a bottom navigation bar,
 * and one content fragment tagged "master" that openFragment swaps. Child fragments report back
 * through "channel_op" fragment results, where the "opcode" string picks a navigation, toolbar,
 * fullscreen, billing or purchase action. Bottom-bar taps and back presses first let the current
 * fragment consume the action through needBackButtonAction. Billing starts in onResume and stops
 * in onPause and on configuration changes, and loadBanner uses the BillingManager's purchase state
 * to show or remove a banner and to preload an interstitial. On the isAmazon path, the
 * PurchasingService listener records the ad-removal purchase in the "p_p" preference, which
 * isLimited reads.
 */
package com.elsarel.streamshow;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity  implements OnFragmentInteractionListener {

    private DrawerLayout drawer;
    private ActionBarDrawerToggle toggle;
    private NavigationView navigationView;
    private ActionBar actionBar;
    /**
     * Created once in onCreate and re-added by openFragment every time the list is shown, so the
     * same instance and its state are reused across tab switches.
     */
    private FragmentStreamList streamListFragment;
    /**
     * Mirrors the last showBackButton call, so navigation paths restore the drawer indicator only
     * when the up arrow is actually showing.
     */
    private boolean backButtonShown;
    /**
     * Null whenever billing is stopped; startBilling creates it only under its conditions, and
     * loadBanner returns early while it is null or not connected.
     */
    private BillingManager billingManager;
    /**
     * True only between onResume and onPause; startBilling and loadBanner both refuse to act while
     * it is false.
     */
    private boolean activityIsVisible;
    private BottomNavigationView bottomNavigationView;
    private FrameLayout adContainer;
    /**
     * Set before the banner finishes loading, so it means "banner requested or shown"; the ad
     * listener checks it to ignore callbacks that arrive after the banner was torn down.
     */
    private boolean adIsVisible;
    /**
     * Set in onStart and consumed once in onResume, which runs after onStart, so the monitor opens
     * only after the activity is fully visible.
     */
    private boolean openMonitorOnStart;
    private CommonDialog currentDialog;
    /**
     * First install time in milliseconds; if the lookup fails it stays 0, which puts every
     * install-age gate in the past, e.g. 0 + 172800000 is always less than the current time.
     */
    private long installed=0;
    /**
     * -1 means no pending target; otherwise it holds a bottom-bar item chosen while the add form
     * declined to close, and it is acted on when the form later reports back.
     */
    private int pendingNavigationId=-1;
    /**
     * Posts the delayed "press again" toast so a quick second back press can cancel it before it
     * appears.
     */
    private final Handler backPressHandler = new Handler();
    /**
     * Time of the previous back press; it starts at 0, so the first press is always outside the
     * 3000 ms exit window.
     */
    private long backPressTime;
    /**
     * Ready interstitial, or null when none is loaded; it is cleared once shown or when showing
     * fails, so one ad is never shown twice.
     */
    private InterstitialAd fullScreenAd;
    private boolean isAmazon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        adIsVisible = false;
        activityIsVisible = false;
        // The installer name is null for sideloaded installs, which leaves isAmazon false and
        // routes purchases through BillingManager.
        String installerPackageName = getApplicationContext().getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName());
        if ((installerPackageName != null) && installerPackageName.startsWith("com.amazon")) {
            isAmazon = true;
            // The listener must be registered before startBilling calls getPurchaseUpdates from
            // onResume, otherwise the responses have nowhere to go.
            PurchasingService.registerListener(getApplicationContext(), aPurchasingListener);
            PurchasingService.enablePendingPurchases();
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        AppHelper.initDeviceId(getApplicationContext());
        streamListFragment = new FragmentStreamList();
        drawer = findViewById(R.id.drawer_layout);
        toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.open, R.string.close);
        drawer.addDrawerListener(toggle);
        // syncState draws the drawer indicator to match the current open or closed state right
        // after the toggle is attached.
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);

        // Every item except dark mode ends by closing the drawer; the dark-mode item returns
        // early, so the drawer stays open while its switch flips.
        navigationView.setNavigationItemSelectedListener(item -> {
            int id= item.getItemId();

            if(id==R.id.action_rate) {
                rateApp();
            } else if(id==R.id.action_mail) {
                contactDeveloper();
            } else if(id==R.id.action_dark_mode) {
               toggleDarkMode(item);
               return true;
            } else if (id == R.id.action_settings) {
                openFragment(new FragmentSettings());
            } else if (id == R.id.action_remove_ads) {
                billingManager.requestPurchase();
            } else if (id == R.id.action_policy) {
                    Intent browserIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse("https://pages.flycricket.io/streamshow/privacy.html"));
                    // startActivity throws when no app can handle the view intent; the exception
                    // message is shown in a toast instead of crashing.
                    try {
                        startActivity(browserIntent);
                    } catch(Exception e) {
                        Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
            } else if (id == R.id.action_terms) {
                Intent browserIntent =  new Intent(Intent.ACTION_VIEW, Uri.parse("https://pages.flycricket.io/streamshow/terms.html"));
                try {
                    startActivity(browserIntent);
                } catch(Exception e) {
                    Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
            drawer.closeDrawer(GravityCompat.START);
            return true;
        });

        adContainer = findViewById(R.id.ad_container);
        // Must run after navigationView is found, because it reads the dark-mode menu item and its
        // switch.
        setDayNight();

        // Bound to this activity's lifecycle; the current master fragment is looked up again on
        // each result, since it changes as openFragment swaps screens.
        getSupportFragmentManager().setFragmentResultListener("channel_op", this, (requestKey, result) -> {
            Fragment masterFragment  = getSupportFragmentManager().findFragmentByTag("master");
            switch(result.getString("opcode","")) {
                case "settings": {
                        boolean isFullscreen = result.getBoolean("on", false);
                        // While fullscreen is on, the items in group 0 become non-checkable, so no
                        // tab appears selected.
                        bottomNavigationView.getMenu().setGroupCheckable(0, !isFullscreen, true);
                    }
                    break;
                case "daynight_mode" :
                    setDayNight();
                    break;
                case "edit_stream":
                case "add_stream": {
                    // When the open add form reports that it consumed the action
                    // (needBackButtonAction true), the new form is not opened and the current one
                    // stays.
                    if(masterFragment instanceof FragmentStreamAdd) {
                        FragmentStreamAdd add = (FragmentStreamAdd) masterFragment;
                        if(add.needBackButtonAction()) {
                            break;
                        }
                    }
                    Fragment addFragment = new FragmentStreamAdd();
                    addFragment.setArguments(result);
                    openFragment(addFragment);
                    // The form screen gets an up arrow and a locked drawer; the closing paths call
                    // showBackButton(false) to undo this.
                    showBackButton(true);
                }
                break;
                case "fullscreen": {
                    if(result.getBoolean("on", false)) {
                            bottomNavigationView.setVisibility(View.GONE);
                        } else {
                            bottomNavigationView.setVisibility(View.VISIBLE);
                        }
                }
                break;
                case "check_billing": {
                    // Stopping first nulls billingManager, so startBilling's null check lets it
                    // build a fresh manager.
                    stopBilling();
                    startBilling();
                }
                break;
                case "archive_view": {
                    Fragment archiveViewFragment = new FragmentArchiveView();
                    archiveViewFragment.setArguments(result);
                    openFragment(archiveViewFragment);
                }
                break;
                case "view": {
                    // On the isAmazon path, more than three streams without the "p_p" purchase
                    // blocks the viewer and offers the purchase instead.
                    if(isAmazon && isLimited()) {
                        showPurchaseDialog();
                        break;
                    }
                    FragmentStreamView viewFragment = new FragmentStreamView();
                    viewFragment.setArguments(result);
                    openFragment(viewFragment);
                }
                    break;
                case "archive": {
                    Fragment archiveFragment = new FragmentArchive();
                    archiveFragment.setArguments(result);
                    openFragment(archiveFragment);
                }
                    break;
                case "purchase":
                    showPurchaseDialog();
                    break;
                case "toolbar": {
                    if (result.getBoolean("on", false)) {
                        actionBar.hide();
                    } else {
                        actionBar.show();
                    }
                }
                break;
                // The four opcodes share one path: "added" refreshes the list and scrolls,
                // "edited" and "deleted_from_child" only refresh, "closed" skips the refresh, and
                // then all navigate based on which fragment is master.
                case "deleted_from_child":
                case "edited":
                case "closed":
                case "added":
                    if(result.getString("opcode","").equals("added")) {
                        streamListFragment.notify("refreshAndScroll");
                    } else if(result.getString("opcode","").equals("edited") || result.getString("opcode","").equals("deleted_from_child")) {
                        streamListFragment.notify("refresh");
                    }

                    if(masterFragment instanceof FragmentStreamAdd) {
                        Fragment newFragment = null;
                        // Example: the user tapped Groups while the add form declined to close, so
                        // pendingNavigationId holds R.id.groups; when the form later reports
                        // "closed", a new group list opens and the Groups item is checked.
                        if(pendingNavigationId == R.id.streams) {
                            newFragment = streamListFragment;
                        } else if(pendingNavigationId == R.id.groups) {
                            newFragment = new FragmentGroupList();
                        } else if(pendingNavigationId == R.id.multi_monitor) {
                            // Multi-monitor opens its own fragment, so newFragment stays null; if
                            // nothing is monitored or the limit applies, the list opens and
                            // Streams is checked again.
                            if(!openMonitor(true)) {
                                openFragment(streamListFragment);
                                // Posted so the check runs after the current callback returns,
                                // like the other deferred setChecked calls.
                                new Handler().post(() -> bottomNavigationView.getMenu().findItem(R.id.streams).setChecked(true));
                            }
                        } else if(pendingNavigationId == R.id.archive) {
                            newFragment = new FragmentArchive();
                        } else if(pendingNavigationId == R.id.proxy) {
                            newFragment = new FragmentProxy();
                        } else {
                            // Reached with -1 or an unknown id: it falls back to the stream list.
                            bottomNavigationView.getMenu().findItem(R.id.streams).setChecked(true);
                            openFragment(streamListFragment);
                        }
                        if(null!=newFragment) {
                            bottomNavigationView.getMenu().findItem(pendingNavigationId).setChecked(true);
                            openFragment(newFragment);
                        }
                        // The pending target is used once, then cleared whether or not navigation
                        // succeeded.
                        pendingNavigationId = -1;
                        if(backButtonShown) {
                            showBackButton(false);
                        }
                    } else if(masterFragment instanceof FragmentStreamView) {
                        bottomNavigationView.getMenu().findItem(R.id.streams).setChecked(true);
                        openFragment(streamListFragment);
                        // Leaving the stream viewer is one of the points where an interstitial may
                        // be shown, subject to the throttle in showFullscreenAd.
                        showFullscreenAd();
                    } else if(masterFragment instanceof FragmentArchive) {
                        bottomNavigationView.getMenu().findItem(R.id.streams).setChecked(true);
                        openFragment(streamListFragment);
                    }
                break;
                case "back_button" :
                        showBackButton(result.getBoolean("on", false));
                    break;
                default:
            }
        });
        
        bottomNavigationView = findViewById(R.id.bottom_navigation);
        bottomNavigationView.setOnItemSelectedListener(item -> {
                Fragment masterFragment  = getSupportFragmentManager().findFragmentByTag("master");
                // Any earlier pending target is dropped; a new one is set below only if the add
                // form declines again.
                pendingNavigationId = -1;
                boolean isStreamsFragment = masterFragment instanceof FragmentStreamList;
                // An interstitial is tried on every tab change except multi-monitor.
                if(item.getItemId()!= R.id.multi_monitor) {
                    showFullscreenAd();
                }
                if(isStreamsFragment) {
                    // Called for its effect on the list fragment; the boolean result is ignored
                    // here.
                    streamListFragment.needBackButtonAction();
                }
                if(item.getItemId()!= R.id.streams && masterFragment instanceof FragmentStreamAdd) {
                    FragmentStreamAdd add=(FragmentStreamAdd)masterFragment;
                    if(add.needBackButtonAction()) {
                        // Returning true would leave the tapped item checked, so Streams is
                        // re-checked after this callback ends, and the target is remembered for
                        // when the form reports back.
                        new Handler().post(() -> bottomNavigationView.getMenu().findItem(R.id.streams).setChecked(true));
                        pendingNavigationId = item.getItemId();
                        return true;
                    }
                }
                if (item.getItemId() == R.id.streams) {
                    if(isStreamsFragment) {
                        // Returning false keeps the tapped item unselected; the list is already
                        // showing, or the add form stays in place.
                        return false;
                    }
                    if(masterFragment instanceof FragmentStreamAdd) {
                        return false;
                    }
                    openFragment(streamListFragment);
                    
                } else if (item.getItemId() == R.id.groups) {
                    if(!(masterFragment instanceof FragmentGroupList)) {
                        openFragment(new FragmentGroupList());
                    }
                } else if (item.getItemId() == R.id.proxy) {
                    if(!(masterFragment instanceof FragmentProxy)) {
                        openFragment(new FragmentProxy());
                    }
                } else if (item.getItemId() == R.id.multi_monitor) {
                    if(!(masterFragment instanceof FragmentStreamView)) {
                        // When the monitor cannot open, the list is shown and Streams is
                        // re-checked after this callback, so the bar never marks multi-monitor as
                        // active.
                        if (!openMonitor(true)) {
                            if(!isStreamsFragment) {
                                openFragment(streamListFragment);
                            }
                            new Handler().post(() -> bottomNavigationView.getMenu().findItem(R.id.streams).setChecked(true));
                        }
                    }
                } else if (item.getItemId() == R.id.archive) {
                    if(!(masterFragment instanceof FragmentArchive)) {
                        openFragment(new FragmentArchive());
                    }
                }
                // Any tab change leaves form mode, so the hamburger indicator and drawer are
                // restored.
                if(backButtonShown) {
                    showBackButton(false);
                }
                return true;
        });
        try {
            // A lookup failure is ignored and installed stays 0.
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            installed = packageInfo.firstInstallTime;
        }catch (Exception ignore) { }
        openFragment(streamListFragment);
        // Posted so the initial check applies after the bottom bar has finished its own setup in
        // this pass.
        new Handler().post(() -> bottomNavigationView.getMenu().findItem(R.id.streams).setChecked(true));
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // stopBilling also removes the banner; a new BillingManager is made only if startBilling's
        // conditions still hold, and loadBanner then sizes any new banner to the current width.
        stopBilling();
        startBilling();
    }

    @Override
    protected void onStart() {
        super.onStart();

        List<StreamItem> streamItems=new ArrayList<>();
        Fragment masterFragment  = getSupportFragmentManager().findFragmentByTag("master");
        // Auto-start of the monitor happens only when the "start_monitor" preference is "yes";
        // otherwise the stored streams are not read at all.
        if(!PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("start_monitor", "no").equals("yes")) {
            return;
        }
        LocalStorage.getInstance(getApplicationContext()).getStreamItems(streamItems);
        // One monitored stream is enough; the loop stops at the first match.
        for(StreamItem i : streamItems) {
            if(i.getMonitor()) {
                openMonitorOnStart=true;
                break;
            }
        }
        if(masterFragment instanceof FragmentStreamAdd) {
            FragmentStreamAdd add = (FragmentStreamAdd) masterFragment;
            // If the open add form consumes the action, auto-start is cancelled with a toast so
            // the form is not replaced.
            if(add.needBackButtonAction()) {
                openMonitorOnStart=false;
                Toast.makeText(getApplicationContext(), R.string.cannot_start_monitor, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag stores init's boolean result, so a failed init is retried on the next resume.
        if(!AppHelper.xmHasNative) {
            AppHelper.xmHasNative=XmSDK.getInstance().init(this);
        }
        activityIsVisible = true;
        startBilling();
        if(openMonitorOnStart) {
            openMonitorOnStart=false;
            // false passes buttons_visible false to the viewer for this auto-start, unlike the
            // bottom-bar path, which passes true.
            openMonitor(false);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        activityIsVisible = false;
        // Dropping billing here also removes the banner; onResume rebuilds both through
        // startBilling.
        stopBilling();
        if(null!=currentDialog && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        if(AppHelper.xmHasNative) {
            // The flag is cleared after term so the next onResume initializes again.
            XmSDK.getInstance().term();
            AppHelper.xmHasNative = false;
        }
    }
    /**
     * With on true, the hamburger becomes an up arrow that calls onBackPressed, and the drawer is
     * locked closed so a swipe cannot open it; false restores both. The chosen state is recorded
     * in backButtonShown.
     */
    void showBackButton(boolean on) {

        if(on) {
            toggle.setDrawerIndicatorEnabled(false);
            toggle.setToolbarNavigationClickListener(view -> onBackPressed());

            actionBar.setDisplayHomeAsUpEnabled(true);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
            toggle.setDrawerIndicatorEnabled(true);
            toggle.setToolbarNavigationClickListener(null);
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        backButtonShown=on;
    }
    /**
     * Removes the old master and adds the new one under the same "master" tag in two separate
     * commits, so master_container holds one screen that findFragmentByTag("master") can find.
     * Re-adding streamListFragment works because its earlier removal is committed first.
     */
    void openFragment(Fragment newFragmement) {
        Fragment masterFragment = getSupportFragmentManager().findFragmentByTag("master");
        if(masterFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(masterFragment).commit();
        }
        getSupportFragmentManager().beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                .add(R.id.master_container, newFragmement,"master")
                .commit();
    }
    /**
     * Returns true only when a viewer was opened. It passes the numbers of all current streams,
     * not only monitored ones. Example: streams numbered 4, 7 and 9 with only 7 monitored give
     * nums [4, 7, 9] and true; with none monitored, a toast is shown and false is returned. The
     * purchase gate applies only on the isAmazon path.
     */
    private boolean openMonitor(boolean buttonsVisible) {
        if(isAmazon && isLimited()) {
            showPurchaseDialog();
            return false;
        }
        int[] nums = null;
        boolean hasMonitoringStreams=false;
        List<StreamItem> streamItems = streamListFragment.getCurrentStreams();
        nums = new int[streamItems.size()];
        for (int i=0; i<streamItems.size(); i++) {
            nums[i] = streamItems.get(i).getNum();
            if(streamItems.get(i).getMonitor()) hasMonitoringStreams=true;
        }
        if(hasMonitoringStreams) {
            Fragment viewFragment = new FragmentStreamView();
            Bundle args=new Bundle();
            args.putBoolean("buttons_visible",buttonsVisible);
            args.putIntArray("nums", nums);
            viewFragment.setArguments(args);
            openFragment(viewFragment);
        } else {
            Toast.makeText(getApplicationContext(), R.string.nothing_show_monitor, Toast.LENGTH_SHORT).show();
        }
        return hasMonitoringStreams;
    }
    /**
     * Reads the stored streams again on each call; e.g. four streams without "p_p" give true, and
     * three streams give false whatever the purchase state.
     */
    boolean isLimited() {
        List<StreamItem> streamItems=new ArrayList<>();
        LocalStorage.getInstance(getApplicationContext()).getStreamItems(streamItems);
        return (streamItems.size()>3 && !AppHelper.loadSharedPref(getApplicationContext(),"p_p",false));
    }
    private void showPurchaseDialog() {

        // Both buttons share this listener, and only the positive button acts; cancel simply
        // closes the dialog.
        DialogInterface.OnClickListener dialogAction = (dialog, buttonIndex) -> {
            if (buttonIndex == DialogInterface.BUTTON_POSITIVE) {
                if(isAmazon) {
                    PurchasingService.purchase("com.elsarel.streamshow.adremoval");
                } else {
                    // billingManager is null while billing is stopped, e.g. within the first two
                    // days or before the stream and proxy conditions in startBilling are met, so
                    // an error toast is shown.
                    if (null != billingManager) {
                        billingManager.requestPurchase();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.internal_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        // Stored so onPause can dismiss it; each call replaces the reference with a new dialog.
        currentDialog = new CommonDialog(this);
        currentDialog.setTitle(getString(R.string.remove_restriction));
        currentDialog.setMessage(getString(R.string.restriction_text));
        currentDialog.setPositiveButton(getResources().getString(R.string.unlock), dialogAction);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), dialogAction);
        currentDialog.show();
    }

    private void setDayNight() {
 
        SwitchCompat switchCompat = (SwitchCompat) navigationView.getMenu().findItem(R.id.action_dark_mode).getActionView().findViewById(R.id.switch_id);
        // "daynight_mode" comes from the default preferences, while the explicit choice
        // "dark_mode" lives in the separate "Prefs" file. "system" disables the drawer switch, and
        // any other value applies the stored choice and syncs the switch to it.
        if(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("daynight_mode", "system").equals("system"))
        {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            navigationView.getMenu().findItem(R.id.action_dark_mode).setEnabled(false);
        } else {
            navigationView.getMenu().findItem(R.id.action_dark_mode).setEnabled(true);
            switchCompat.setChecked(getDarkMode());
            applyDarkMode(getDarkMode());

        }
    }
    void contactDeveloper() {
        // startActivity throws if no app accepts the send intent, and the message is then shown in
        // a toast.
        Intent emailIntent =  new Intent(Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.developer_email) });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        try {
            startActivity(emailIntent);
        } catch(Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Tries the store app's market scheme first and falls back to the web page; a toast appears
     * only if both attempts throw.
     */
    void rateApp() {
        try
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
        } catch(Exception e) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            } catch(Exception xe) {
                Toast.makeText(getApplicationContext(), xe.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Changing the default night mode makes AppCompat recreate started activities to apply the new
     * theme.
     */
    void applyDarkMode(boolean darkMode) {
        if(darkMode)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }
    /**
     * apply writes asynchronously but updates the in-memory value at once, so a following
     * getDarkMode already sees the new state.
     */
    void setDarkMode(boolean darkMode) {
        SharedPreferences settings = getSharedPreferences("Prefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("dark_mode", darkMode);
        editor.apply();
    }
    boolean getDarkMode() {
        SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
        return prefs.getBoolean("dark_mode", false);
    }

    /**
     * Flips the stored value, applies it, then sets the switch from the re-read preference so the
     * switch matches what was saved.
     */
    void toggleDarkMode(MenuItem item) {
        View actionView = item.getActionView();
        boolean newState=!getDarkMode();
        setDarkMode(newState);
        applyDarkMode(newState);
        SwitchCompat switchCompat = (SwitchCompat) actionView.findViewById(R.id.switch_id);
        switchCompat.setChecked(getDarkMode());
    }

    @Override
    public void onBackPressed() {
        // Each master type gets first refusal through needBackButtonAction; a true result ends
        // handling with no navigation.
        Fragment masterFragment = getSupportFragmentManager().findFragmentByTag("master");
        if(masterFragment instanceof FragmentStreamList) {
            if(streamListFragment.needBackButtonAction()) {
                return;
            }
        } else if(masterFragment instanceof FragmentArchive) {
            FragmentArchive af=(FragmentArchive)masterFragment;
            if(af.needBackButtonAction()) {
                return;
            }
        } else if(masterFragment instanceof FragmentArchiveView) {
            if(((FragmentArchiveView) masterFragment).needBackButtonAction()) {
                return;
            }
        } else if(masterFragment instanceof FragmentStreamView) {
            FragmentStreamView vf=(FragmentStreamView)masterFragment;
            if(vf.needBackButtonAction()) {
                return;
            }
        }
        else if(masterFragment instanceof FragmentStreamAdd) {
            FragmentStreamAdd af=(FragmentStreamAdd)masterFragment;
            if(af.needBackButtonAction()) {
                return;
            } else {
                // A form that does not consume back returns to the stream list and restores the
                // drawer instead of exiting.
                openFragment(streamListFragment);
                showBackButton(false);
                return;
            }
        }

        // Double-press exit: a first press posts the toast after 200 ms, and a second press within
        // 3000 ms cancels it and finishes. Example: presses at 0 and 1500 ms exit, while presses
        // at 0 and 4000 ms only show the toast again.
        if (System.currentTimeMillis() - backPressTime < 3000) {
           backPressHandler.removeCallbacks(exitAppRunnable);
           super.onBackPressed();
        } else {
            backPressHandler.postDelayed(exitAppRunnable, 200);
        }
        // Updated on every press that reaches this point, so each press restarts the 3000 ms
        // window.
        backPressTime = System.currentTimeMillis();
    }

    Runnable exitAppRunnable = () -> Toast.makeText(getApplicationContext(), R.string.press_again_close, Toast.LENGTH_SHORT).show();
    @Override
    public void onFragmentTitleChanged(String title, String subtitle, int logoResID) {
        actionBar.setTitle(title);
        actionBar.setSubtitle(subtitle);
        // -1 means "no logo"; any other value is used as a drawable resource id.
        if(logoResID==-1) {
            actionBar.setLogo(null);
        } else {
            actionBar.setLogo(logoResID);
        }
    }
    /**
     * Acts only while a banner is requested or shown: it removes child 0 of the container,
     * destroys it if it is an AdView, hides the container and the remove-ads item, and clears
     * adIsVisible.
     */
    private void hideBanner() {
        if(adIsVisible == true) {
            View bannerView = adContainer.getChildAt(0);
            adContainer.removeViewAt(0);
            if(bannerView instanceof AdView) {
                ((AdView) bannerView).destroy();
            }
            adContainer.setVisibility(View.GONE);
            adIsVisible=false;
            if(null!=navigationView) {
                navigationView.getMenu().findItem(R.id.action_remove_ads).setVisible(false);
            }
        }
    }
  /**
   * Receives the PurchasingService callbacks registered in onCreate; user and product data are
   * only logged, and the two purchase callbacks set "p_p" to true when they see the ad-removal
   * SKU.
   */
  PurchasingListener aPurchasingListener = new PurchasingListener() {

        @Override
        public void onUserDataResponse(UserDataResponse response) {
            Log.e("streamshow ==>","onUserDataResponse "+response);
        }

        @Override
        public void onProductDataResponse(ProductDataResponse productDataResponse) {
            Log.e("streamshow ==>","onProductDataResponse "+productDataResponse);
        }
        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            // The initial false is replaced at once by the stored flag.
            boolean productPurchased = false;
            Log.e("streamshow ==>","onPurchaseResponse "+purchaseResponse);
            // Get current purchase state
            productPurchased = AppHelper.loadSharedPref(getApplicationContext(),"p_p",false);
            // Only process the purchase if it is SUCCESSFUL and product is not yet purchased
            if (purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
                Receipt receipt = purchaseResponse.getReceipt();
                if (receipt.getSku().equals("com.elsarel.streamshow.adremoval") && !productPurchased) {
                    AppHelper.saveSharedPref(getApplicationContext(),"p_p",true);
                }
            }
        }
        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
            // The initial false is replaced at once by the stored flag.
            boolean productPurchased=false;
            Log.e("streamshow ==>","onPurchaseUpdatesResponse "+response);
            productPurchased = AppHelper.loadSharedPref(getApplicationContext(),"p_p",false);
            // Answers the getPurchaseUpdates call in startBilling; the receipts are scanned only
            // if the flag is not already set, and the first matching receipt sets it.
            if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL && !productPurchased) {
                for (final Receipt receipt : response.getReceipts()) {
                    if (receipt.getSku().equals("com.elsarel.streamshow.adremoval")) {
                        AppHelper.saveSharedPref(getApplicationContext(), "p_p", true);
                        break;
                    }
                }
            }
        }
    };

    /**
     * Runs loadBanner on the main thread, so callers on another thread, such as the delayed retry
     * below, can trigger it.
     */
    void loadBannerUI()
    {
             runOnUiThread(this::loadBanner);
    }
    /**
     * Any interstitial from an earlier pass is dropped first. The method then proceeds only while
     * visible and connected: a purchased product removes an existing banner, and otherwise a
     * banner is built once, guarded by adIsVisible, together with a fresh interstitial load.
     */
    void loadBanner() {
        boolean adsPurchased;
        ImageView closeAd = findViewById(R.id.close_ad);
        fullScreenAd=null;
        if(!activityIsVisible) {
            return;
        }
        if(null==billingManager || !billingManager.isConnected()) {
            return;
        }
        adsPurchased=billingManager.isAdProductPurchased();
        if(adsPurchased == true) {
            if(adIsVisible) {
                if(null!=navigationView) navigationView.getMenu().findItem(R.id.action_remove_ads).setVisible(false);
                adContainer.removeViewAt(0);
                adContainer.setVisibility(View.GONE);
                adIsVisible=false;
            }
            return;
        }
        if(adIsVisible == false) {
            adIsVisible = true;
            // The init result callback is empty; the banner below is created without waiting for
            // it.
            MobileAds.initialize(this, (InitializationStatus initializationStatus) -> { });
            AdView adView = new AdView(this);
            adView.setAdUnitId(getString(R.string.ad_banner_id_main));
            adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        // adIsVisible is re-checked because hideBanner may have run while the ad
                        // was loading.
                        if(adIsVisible) {
                            closeAd.setVisibility(View.GONE);
                            adContainer.setVisibility(View.VISIBLE);
                            if(null!=navigationView) navigationView.getMenu().findItem(R.id.action_remove_ads).setVisible(true);
                            // The close button appears only after the banner has been visible for
                            // 10 seconds.
                            new Handler().postDelayed(() ->
                                        closeAd.setVisibility(View.VISIBLE)
                            , 10000);
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        if(adIsVisible) {
                            if(null!=navigationView) navigationView.getMenu().findItem(R.id.action_remove_ads).setVisible(false);
                            adContainer.removeViewAt(0);
                            adContainer.setVisibility(View.GONE);
                            adIsVisible=false;
                            // After a failure the banner is torn down and a retry runs 30 seconds
                            // later; loadBannerUI re-checks visibility, connection and purchase
                            // state.
                            new Handler().postDelayed(() ->
                                loadBannerUI()
                            , 30000);
                        }
                    }
                });

                adContainer.addView(adView,0);
                // Tapping the close button starts the purchase flow rather than just hiding the
                // ad.
                closeAd.setOnClickListener(view -> billingManager.requestPurchase());
                AdRequest adRequest = new AdRequest.Builder().build();
                AdSize adSize;
                Display display = getWindowManager().getDefaultDisplay();
                DisplayMetrics outMetrics = new DisplayMetrics();
                display.getMetrics(outMetrics);

                float widthPixels = outMetrics.widthPixels;
                float density = outMetrics.density;
                // The width is converted from pixels to dp for the adaptive size, e.g. 1080 px at
                // density 3.0 gives 360 dp.
                int adWidth = (int) (widthPixels / density);
                adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(MainActivity.this, adWidth);
                adView.setAdSize(adSize);
                adView.loadAd(adRequest);
                // Interstitials are loaded only here, so a new one is requested only when a new
                // banner is created.
                loadFullScreenAd();
        }
    }

    private void loadFullScreenAd() {
        // no interstitials during the first four days after install
        if(installed+345600000L>System.currentTimeMillis()) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,getString(R.string.ad_fullscreen), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        // Stored for showFullscreenAd, which only shows it when it is not null.
                        fullScreenAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        fullScreenAd = null;
                    }
                });
    }


    /**
     * Clears the reference once the ad shows or fails to show, so it cannot be shown again;
     * dismissing leaves it cleared and loads nothing new.
     */
    private void setFullScreenCallback() {
        fullScreenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                fullScreenAd = null;
            }

            @Override
            public void onAdShowedFullScreenContent() {
                fullScreenAd = null;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
            }
        });
    }
    /**
     * Does nothing when billing is already stopped; otherwise it disconnects, removes the banner
     * and nulls the manager so startBilling can recreate it.
     */
    private void stopBilling() {
        if(null!=billingManager) {
            billingManager.disconnect();
            hideBanner();
            billingManager = null;
        }
    }
    private void startBilling() {
        if(isAmazon) {
            // On the isAmazon path each resume just asks for purchase updates; no BillingManager
            // or banner is created.
            PurchasingService.getPurchaseUpdates(false);
        } else {
            // no billing and ads during the first two days after install
            if(installed+172800000L>System.currentTimeMillis())
            {
                return;
            }
            List<StreamItem> streamItems = new ArrayList<>();
            LocalStorage.getInstance(getApplicationContext()).getStreamItems(streamItems);
            boolean proxyEnabled = AppHelper.loadSharedPref(getApplicationContext(), "proxy_enabled", false);
            boolean remoteEnabled = AppHelper.loadSharedPref(getApplicationContext(), "remote_enabled", false);
            // A manager is created only when more than three streams are stored or proxy or remote
            // is enabled, none exists yet, and the activity is visible; otherwise no banner or
            // interstitial can load.
            if ((streamItems.size() > 3 || proxyEnabled || remoteEnabled)
                    && null==billingManager && activityIsVisible) {
                billingManager = BillingManager.getInstance(this);
            }
        }
    }

    private void showFullscreenAd() {
        if(fullScreenAd!=null) {
            // The last show time is kept in "Prefs", so the 20-minute limit holds across restarts;
            // a missing value of 0 lets the first ad show at once.
            SharedPreferences prefs = getSharedPreferences("Prefs", MODE_PRIVATE);
            long lastTime = prefs.getLong("last_fullscreenad_time", 0);
            long currentTime= new Date().getTime();
            // at most one interstitial every 20 minutes
            if((currentTime-lastTime) > 1200000L) {
                SharedPreferences.Editor editor = prefs.edit();
                // The time is saved before show is called, so the throttle counts an attempt even
                // if showing then fails.
                editor.putLong("last_fullscreenad_time", currentTime);
                editor.apply();
                // The callback must be attached before show so that the reference is cleared when
                // the ad appears or fails.
                setFullScreenCallback();
                fullScreenAd.setImmersiveMode(false);
                fullScreenAd.show(MainActivity.this);
            }
        }
    }

}
