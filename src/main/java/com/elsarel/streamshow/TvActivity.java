/*
 * Runs the TV interface as one activity that shows a single content fragment at a time under the
 * tag "master". It switches screens in response to "channel_op" fragment results and to the back
 * key. The stream list and group list fragments are created once and reused. The add, edit, view,
 * archive and settings screens are built anew for each request, with the result bundle as their
 * arguments. Purchases go through Amazon in-app purchasing when the installer package starts with
 * "com.amazon", and through BillingManager otherwise; both paths record ownership in the shared
 * preference "p_p". A preference can also ask for the multi-stream monitor to open once the
 * activity resumes.
 */
package com.elsarel.streamshow;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TvActivity extends FragmentActivity {
    /**
     * Kept for the activity's lifetime so one instance is re-shown each time and can take notify
     * calls even while another screen is in front.
     */
    private TvStreamListFragment tvStreamListFragment;
    private TvGroupListFragment tvGroupListFragment;
    private BillingManager billingManager;
    /**
     * True only between onResume and onPause; startBilling creates a BillingManager only while
     * this is set.
     */
    private boolean activityIsVisible;
    /**
     * Holds the last dialog from showPurchaseDialog so that onPause can dismiss it if it is still
     * showing.
     */
    private TvCommonDialog currentDialog;
    /**
     * Set in onStart and consumed once in onResume, which opens the monitor without control
     * buttons.
     */
    private boolean openMonitorOnStart;
    /**
     * Chooses the purchase path in startBilling and showPurchaseDialog: Amazon PurchasingService
     * when true, BillingManager when false.
     */
    private boolean isAmazon;
    private FrameLayout adContainer;
    private boolean adIsVisible;
    private InterstitialAd fullScreenAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tv_activity);

        AppHelper.initDeviceId(getApplicationContext());

        tvStreamListFragment = new TvStreamListFragment();
        tvGroupListFragment = new TvGroupListFragment();

        // getInstallerPackageName returns null when no installer is recorded, so the null check
        // keeps such installs on the BillingManager path.
        String installer = getApplicationContext().getPackageManager().getInstallerPackageName(getApplicationContext().getPackageName());
        if(installer != null && installer.startsWith("com.amazon")) {
            isAmazon = true;
            // The listener is registered here, before startBilling in onResume first calls
            // getPurchaseUpdates, so the first response has a receiver.
            PurchasingService.registerListener(getApplicationContext(), aPurchasingListener);
            PurchasingService.enablePendingPurchases();
        }

        // Get notification from fragment
        getSupportFragmentManager().setFragmentResultListener("channel_op", this, (requestKey, result) -> {
            // A result without an opcode yields "", which matches no case and is ignored.
            String opcode = result.getString("opcode", "");
            // Read before the switch because the "closed" case picks the screen to return to from
            // the fragment that is showing now.
            Fragment masterFragment = getSupportFragmentManager().findFragmentByTag("master");

            switch (opcode) {
                case "add_stream":
                case "edit_stream":
                    Fragment tvStreamAddFragment = new TvStreamAddFragment();
                    tvStreamAddFragment.setArguments(result);
                    openFragment(tvStreamAddFragment);
                    break;

                case "add_group":
                case "edit_group":
                    Fragment tvGroupAddFragment = new TvGroupAddFragment();
                    tvGroupAddFragment.setArguments(result);
                    openFragment(tvGroupAddFragment);
                    break;

                case "view":
                    Fragment tvStreamViewFragment = new TvStreamViewFragment();
                    tvStreamViewFragment.setArguments(result);
                    openFragment(tvStreamViewFragment);
                    break;

                case "monitor":
                    openMonitor(true);
                    break;

                case "purchase":
                    showPurchaseDialog();
                    break;

                case "settings":
                    Fragment tvSettingsFragment = new TvSettingsFragment();
                    openFragment(tvSettingsFragment);
                    break;

                case "groups":
                    openFragment(tvGroupListFragment);
                    break;

                // Both lists are told to refresh before the group list is shown again, so the
                // stream list is also current when the user returns to it.
                case "refresh_group":
                    tvGroupListFragment.receiveNotification("refresh");
                    tvStreamListFragment.notify("refresh");

                    openFragment(tvGroupListFragment);
                    break;

                case "scroll_group":
                    tvGroupListFragment.receiveNotification("scroll");
                    tvStreamListFragment.notify("refresh");

                    openFragment(tvGroupListFragment);
                    break;

                case "archive":
                    Fragment tvArchiveFragment = new TvArchiveFragment();
                    tvArchiveFragment.setArguments(result);
                    openFragment(tvArchiveFragment);
                    break;

                case "archive_view":
                    Fragment tvArchiveViewFragment = new TvArchiveViewFragment();
                    tvArchiveViewFragment.setArguments(result);
                    openFragment(tvArchiveViewFragment);
                    break;

                // A newly added stream is signalled as "added"; deletions and edits share the
                // "edited" signal below.
                case "added_stream":
                    tvStreamListFragment.notify("added");
                    openFragment(tvStreamListFragment);
                    break;

                case "deleted_stream":
                case "edited_stream":
                    tvStreamListFragment.notify("edited");
                    openFragment(tvStreamListFragment);
                    break;

                // Only refreshes the stream list's data and leaves the current screen in place.
                case "refresh_stream":
                    tvStreamListFragment.notify("refresh");
                    break;

                // Returns to the parent screen: the group editor goes back to the group list, and
                // the other listed screens go back to the stream list. Leaving the viewer also
                // marks the list as edited. Any other fragment ignores "closed".
                case "closed":
                    if (masterFragment instanceof TvStreamAddFragment) {
                        openFragment(tvStreamListFragment);
                    } else if (masterFragment instanceof TvArchiveFragment) {
                        openFragment(tvStreamListFragment);
                    } else if (masterFragment instanceof TvGroupListFragment) {
                        openFragment(tvStreamListFragment);
                    } else if (masterFragment instanceof TvGroupAddFragment) {
                        openFragment(tvGroupListFragment);
                    } else if (masterFragment instanceof TvStreamViewFragment) {
                        tvStreamListFragment.notify("edited");
                        openFragment(tvStreamListFragment);
                    }
                    break;

            }
        });

        // The stream list is the first screen shown.
        openFragment(tvStreamListFragment);
    }

    @Override
    protected void onStart() {
        Fragment masterFragment = getSupportFragmentManager().findFragmentByTag("master");
        // The monitor is not opened here; the flag defers it to onResume, where the fragment
        // transaction is committed while the activity is resumed.
        String startMonitor = AppHelper.loadSharedPref(getApplicationContext(), "start_monitor", "no");

        if (startMonitor.equals("yes")) {
            List<StreamItem> streamItems = new ArrayList<>();
            LocalStorage.getInstance(getApplicationContext()).getStreamItems(streamItems);

            // One stream flagged for monitoring is enough to request the monitor, so the loop
            // stops at the first match.
            for (StreamItem streamItem : streamItems) {
                if (streamItem.getMonitor()) {
                    openMonitorOnStart = true;
                    break;
                }
            }

            // If the add/edit screen reports that it wants to handle back itself, the monitor
            // would replace it, so the request is dropped and a toast is shown.
            if (masterFragment instanceof TvStreamAddFragment) {
                if (((TvStreamAddFragment) masterFragment).needBackButtonAction()) {
                    openMonitorOnStart = false;
                    Toast.makeText(getApplicationContext(), R.string.cannot_start_monitor, Toast.LENGTH_LONG).show();
                }
            }
        }

        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The init result is cached in a shared flag; onPause terms it and clears the flag, so
        // each resume and pause pair runs one init and one term.
        if (!AppHelper.xmHasNative) AppHelper.xmHasNative = XmSDK.getInstance().init(this);

        activityIsVisible = true;
        // Runs after activityIsVisible is set, because startBilling creates a BillingManager only
        // while visible.
        startBilling();

        if(openMonitorOnStart) {
            openMonitorOnStart = false;
            openMonitor(false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        activityIsVisible = false;
        // The billing connection exists only while the activity is resumed; onResume creates a new
        // one.
        stopBilling();

        if (currentDialog != null) {
            if (currentDialog.isShowing()) currentDialog.dismiss();
        }

        if (AppHelper.xmHasNative) {
            XmSDK.getInstance().term();
            AppHelper.xmHasNative = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Each screen first gets the key through needBackButtonAction, where true means it handled
        // the key itself. When it returns false, most screens go back to their parent and return
        // without calling super.
        Fragment masterFragment = getSupportFragmentManager().findFragmentByTag("master");

        // For the stream list and the archive viewer, a false result falls through to the default
        // back handling below.
        if (masterFragment instanceof TvStreamListFragment) {
            if (tvStreamListFragment.needBackButtonAction()) return;
        } else if (masterFragment instanceof TvGroupListFragment) {
            if (!tvGroupListFragment.needBackButtonAction()) openFragment(tvStreamListFragment);
            return;
        } else if (masterFragment instanceof TvArchiveFragment) {
            if (!((TvArchiveFragment) masterFragment).needBackButtonAction()) openFragment(tvStreamListFragment);
            return;
        } else if (masterFragment instanceof TvArchiveViewFragment) {
            if (((TvArchiveViewFragment) masterFragment).needBackButtonAction()) return;
        } else if (masterFragment instanceof TvStreamAddFragment) {
            if (!((TvStreamAddFragment) masterFragment).needBackButtonAction()) openFragment(tvStreamListFragment);
            return;
        } else if (masterFragment instanceof TvGroupAddFragment) {
            if (!((TvGroupAddFragment) masterFragment).needBackButtonAction()) openFragment(tvGroupListFragment);
            return;
        } else if (masterFragment instanceof TvSettingsFragment) {
            if (!((TvSettingsFragment) masterFragment).needBackButtonAction()) openFragment(tvStreamListFragment);
            return;
        } else if (masterFragment instanceof TvStreamViewFragment) {
            // As with "closed", leaving the viewer marks the list as edited so it reloads.
            if (!((TvStreamViewFragment) masterFragment).needBackButtonAction()) {
                tvStreamListFragment.notify("edited");
                openFragment(tvStreamListFragment);
            }
            return;
        }

        super.onBackPressed();
    }

    /**
     * Only the two purchase callbacks change state; the user-data and product-data callbacks only
     * log.
     */
    PurchasingListener aPurchasingListener = new PurchasingListener() {

        @Override
        public void onUserDataResponse(UserDataResponse userDataResponse) {
            Log.e("streamshow ==>", "onUserDataResponse " + userDataResponse);
        }

        @Override
        public void onProductDataResponse(ProductDataResponse productDataResponse) {
            Log.e("streamshow ==>", "onProductDataResponse " + productDataResponse);
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
            Log.e("streamshow ==>", "onPurchaseResponse " + purchaseResponse);
            // Must match the SKU that showPurchaseDialog requests on the Amazon path.
            String PURCHASE_PRODUCT_ID = "com.elsarel.streamshow.adremoval";
            String PREF_PRO = "p_p";
            Boolean purchased = AppHelper.loadSharedPref(getApplicationContext(), PREF_PRO, false);
            // This callback only ever sets the flag to true after a successful purchase of that
            // SKU. Revocation is handled by onPurchaseUpdatesResponse.
            if (purchaseResponse.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL && purchaseResponse.getReceipt().
                            getSku().equals(PURCHASE_PRODUCT_ID) && !purchased) {
                AppHelper.saveSharedPref(getApplicationContext(), PREF_PRO, true);
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            Log.e("streamshow ==>", "onPurchaseUpdatesResponse " + purchaseUpdatesResponse);
            String PURCHASE_PRODUCT_ID = "com.elsarel.streamshow.adremoval";
            String PREF_PRO = "p_p";
            // Rebuilds ownership from the receipts. It is true when any receipt for the SKU has a
            // purchase date and no cancel date, and it is written only when it differs from the
            // stored value. A failed or empty response leaves the preference untouched. Example:
            // if the receipts are another SKU plus a cancelled adremoval receipt and the stored
            // value is true, the result is false and false is saved.
            if (purchaseUpdatesResponse.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL &&
                    purchaseUpdatesResponse.getReceipts().size() > 0) {
                boolean purchased = false;
                for (Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
                    if (receipt.getSku().equals(PURCHASE_PRODUCT_ID) && receipt.getPurchaseDate() != null && receipt.getCancelDate() == null) {
                        purchased = true;
                        break;
                    }
                }
                if (purchased != AppHelper.loadSharedPref(getApplicationContext(), PREF_PRO, false)) {
                    AppHelper.saveSharedPref(getApplicationContext(), PREF_PRO, purchased);
                }
            }
        }
    };

    /**
     * Both buttons share one listener and only the positive button acts. billingManager is null
     * after onPause, which is when the internal_error toast appears.
     */
    private void showPurchaseDialog() {
        DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if(isAmazon) {
                    PurchasingService.purchase("com.elsarel.streamshow.adremoval");
                } else {
                    if (billingManager != null) billingManager.requestPurchase();
                    else Toast.makeText(getApplicationContext(), R.string.internal_error, Toast.LENGTH_SHORT).show();
                }
            }
        };

        // Stored in currentDialog so that onPause can close it.
        currentDialog = new TvCommonDialog(TvActivity.this);
        currentDialog.setTitle(getString(R.string.remove_restriction));
        currentDialog.setMessage(getString(R.string.restriction_text));
        currentDialog.setPositiveButton(getResources().getString(R.string.unlock), dialogClickListener);
        currentDialog.setNegativeButton(getResources().getString(R.string.cancel), dialogClickListener);
        currentDialog.show();
    }

    /**
     * showControlButtons is true when the user asks for the monitor and false when it opens
     * automatically from onStart.
     */
    private void openMonitor(boolean showControlButtons) {
        List<StreamItem> streamItems = getAllStreams();
        List<StreamItem> streamMonitor = new ArrayList<>();

        // Check limits for streams
        if (AppHelper.isLimited(getApplicationContext()) && streamItems.size() > 3) {
            showPurchaseDialog();
            return;
        }

        // Filter only monitor streams
        for (int i = 0; i < streamItems.size(); i++) {
            if (streamItems.get(i).getMonitor()) streamMonitor.add(streamItems.get(i));
        }

        int[] monitorStreamNums = new int[streamMonitor.size()];
        // The viewer receives stream numbers from getNum rather than list indexes, in the order
        // from getAllStreams. For example, if 2 of 5 streams are marked, nums holds their 2
        // numbers.
        for (int j = 0; j < monitorStreamNums.length; j++) monitorStreamNums[j] = streamMonitor.get(j).getNum();

        if (monitorStreamNums.length > 0) {
            Fragment tvStreamViewFragment = new TvStreamViewFragment();
            Bundle data = new Bundle();
            data.putBoolean("buttons_visible", showControlButtons);
            data.putIntArray("nums", monitorStreamNums);
            tvStreamViewFragment.setArguments(data);
            openFragment(tvStreamViewFragment);
        } else {
            Toast.makeText(getApplicationContext(), R.string.nothing_show_monitor, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * When "grouped_list" is "yes" (case-insensitive), the streams are rebuilt group by group. A
     * pseudo-group numbered -1 and labelled no_group comes first, followed by the stored groups in
     * storage order. Otherwise, or when no streams exist, storage order is returned.
     */
    private List<StreamItem> getAllStreams() {
        String pref_grouped_list = "grouped_list";
        boolean groupedList = AppHelper.loadSharedPref(getApplicationContext(), pref_grouped_list, "no").equalsIgnoreCase("yes");
        LocalStorage localStorage = LocalStorage.getInstance(getApplicationContext());
        List<StreamItem> streamItems = new ArrayList<>();
        localStorage.getStreamItems(streamItems);

        // The first read also acts as an emptiness check; with no streams, no group lookups are
        // made.
        if (groupedList && !streamItems.isEmpty()) {
            streamItems.clear();

            List<GroupItem> groupItems = new ArrayList<>();
            localStorage.getGroupItems(groupItems);
            groupItems.add(0, new GroupItem(-1, getString(R.string.no_group)));

            List<StreamItem> streams = new ArrayList<>();

            for (GroupItem groupItem: groupItems) {
                localStorage.getStreamGroupItems(streams, new int[] {groupItem.getNum()}, null);
                if (!streams.isEmpty()) streamItems.addAll(streams);
            }
        }

        return streamItems;
    }

    /**
     * Removes whatever fragment holds the "master" tag and adds the new one into main_layout under
     * that same tag with a fade. Every screen change goes through here, which is why the other
     * methods look up "master" to find the current screen.
     */
    void openFragment(final Fragment fragment) {
        Fragment masterFragment = getSupportFragmentManager().findFragmentByTag("master");
        if (masterFragment != null) getSupportFragmentManager().beginTransaction().remove(masterFragment).commit();
        getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.main_layout, fragment, "master").commit();
    }

    private void stopBilling() {
        if (billingManager != null) {
            billingManager.disconnect();
            // Cleared so that the next startBilling creates a fresh instance instead of reusing a
            // disconnected one.
            billingManager = null;
        }
    }

    /**
     * On the Amazon path, each resume asks for purchase updates, and the answer arrives in
     * onPurchaseUpdatesResponse. Otherwise a BillingManager is obtained only if none exists and
     * the activity is visible.
     */
    private void startBilling() {
        if(isAmazon) {
            PurchasingService.getPurchaseUpdates(false);
        } else {
            if (billingManager == null && activityIsVisible) billingManager = BillingManager.getInstance(this);
        }
    }
}
