/*
 * Shows the app's preference screen from root_preferences and reports its visibility to the host
 * activity through "settings" opcodes on the "channel_op" fragment result channel. While the
 * screen is resumed, a preference listener forwards "daynight_mode" changes to the host. It also
 * handles "boot_start": turning it on when the app cannot draw over other apps shows a permission
 * dialog. The overlay-permission result then forces the option to yes or no and rebuilds the
 * screen so the new value is shown.
 */
package com.elsarel.streamshow;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;

public class FragmentSettings extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private Context mContext;
    private OnFragmentInteractionListener mListener;

    // To request floating window permission.
    ActivityResultLauncher<Intent> startActivityFloatingPermission = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // This result only arrives from the dialog's positive button, which launches
                    // only on M and later. The version check protects the canDrawOverlays call,
                    // and a denial resets the option to "no" with a toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.canDrawOverlays(mContext)) {
                        startOnBoot(true);
                    } else {
                        startOnBoot(false);
                        Toast.makeText(mContext, R.string.start_on_boot_perm, Toast.LENGTH_SHORT).show();
                    }
                }
            });

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.root_preferences, rootKey);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getContext();
        // The host gets the settings title, an empty second string and -1.
        if (mListener != null)
            mListener.onFragmentTitleChanged(getString(R.string.settings), "", -1);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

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
        // Tell MainActivity that the settings screen is now shown.
        Bundle result = new Bundle();
        result.putString("opcode", "settings");
        result.putBoolean("on", true);
        getParentFragmentManager().setFragmentResult("channel_op", result);

        // The listener is registered only between onResume and onPause, so changes made while the
        // screen is not visible are not forwarded.
        if (getPreferenceManager().getSharedPreferences() != null)
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Tell MainActivity that the settings screen is no longer shown.
        Bundle result = new Bundle();
        result.putString("opcode", "settings");
        result.putBoolean("on", false);
        getParentFragmentManager().setFragmentResult("channel_op", result);

        if (getPreferenceManager().getSharedPreferences() != null)
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key != null) {
            if (key.equals("daynight_mode")) {
                Bundle result = new Bundle();
                result.putString("opcode", key);
                getParentFragmentManager().setFragmentResult("channel_op", result);
            }

            // The new value is read back from the default preferences. "yes" without overlay
            // permission opens the dialog and returns without copying the value into AppHelper's
            // store. Any other case mirrors the value there.
            if (key.equals("boot_start")) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                String start_on_boot = prefs.getString("boot_start", "no");
                if (start_on_boot.equalsIgnoreCase("yes")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (!Settings.canDrawOverlays(mContext)) {
                            showStartOnBootPermissionDialog();
                            return;
                        }
                    }
                }
                AppHelper.saveSharedPref(mContext, "boot_start", start_on_boot);
            }
        }
    }

    // Asks the user to allow drawing over other apps, which is needed to start on boot.
    private void showStartOnBootPermissionDialog() {
        DialogInterface.OnClickListener listener = (dialog, button) -> {
            switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        final Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + mContext.getPackageName()));
                        startActivityFloatingPermission.launch(i);
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    // Set 'boot_start' to 'no' in preferences.
                    startOnBoot(false);
                    break;
                default:
                    break;
            }
        };

        // The cast requires the fragment's context to be an Activity, which it is when the
        // fragment is hosted by one.
        CommonDialog infoDialog = new CommonDialog((Activity) mContext);
        infoDialog.setTitle(getString(R.string.perm_required));
        infoDialog.setMessage(getString(R.string.start_on_boot_perm_req));
        infoDialog.setPositiveButton(getResources().getString(R.string.grant), listener);
        infoDialog.setNegativeButton(getResources().getString(R.string.cancel), listener);
        infoDialog.show();
    }

    // This is the function that turns on/off the start on boot option. If we just call the set
    // function of the underlying preferences, the settings screen does not get refreshed, so the
    // user won't see the proper status. So we reload the preference screen after saving.
    private void startOnBoot(boolean yes) {
        // Writing through the default preferences editor also notifies the registered change
        // listener if the screen is resumed, so onSharedPreferenceChanged may run again for
        // "boot_start".
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        String start_on_boot = "no";
        if (yes)
            start_on_boot = "yes";
        editor.putString("boot_start", start_on_boot);
        editor.apply();
        // Reload the preference screen so it shows the new value.
        setPreferenceScreen(null);
        addPreferencesFromResource(R.xml.root_preferences);
        AppHelper.saveSharedPref(mContext, "boot_start", start_on_boot);
    }
}
