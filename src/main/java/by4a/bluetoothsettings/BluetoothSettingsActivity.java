/*
 * Shows the local Bluetooth adapter's name and a four-way radio group (off, unpairable, pairable,
 * fully on), and writes user edits back to the adapter. refresh() copies adapter state into the
 * widgets with push_changes cleared, so the listener callbacks this triggers do not write it back.
 * User choices go through onCheckedChanged to handleRadioGroup, and name edits go through the
 * debounced run(). Adapter broadcasts, received only between onStart and onStop, are collapsed
 * into one refresh a second later. Each refresh also stores the current scan mode, or 0, in
 * default shared preferences under "s".
 */
package by4a.bluetoothsettings;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * Suppresses the lint warning about reading the hardware address in onStart.
 */
@SuppressLint("HardwareIds")
public class BluetoothSettingsActivity extends Activity implements TextWatcher, Runnable, RadioGroup.OnCheckedChangeListener {

    /**
     * Explicit intent that names this activity by package and class.
     */
    public static final Intent intent = new Intent().setClassName("by4a.bluetoothsettings", "by4a.bluetoothsettings.BluetoothSettingsActivity");

    private BluetoothAdapter adapter;
    private TextView txtName, txtDetails;
    private RadioGroup rg;
    /**
     * Starts false and becomes true only after a refresh that found an adapter, so handlers gated
     * on it may use adapter without a null check.
     */
    private boolean push_changes;
    // An option chosen while the adapter was still turning on, applied again once it is on.
    private int pending;
    /**
     * Built while the activity is constructed, so both debounce runnables run on that thread's
     * looper.
     */
    private Handler handler = new Handler();
    private BroadcastReceiver bluetoothChangeReceiver = new BluetoothChangeReceiver();

    private class BluetoothChangeReceiver extends BroadcastReceiver implements Runnable {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Cancelling before reposting collapses a burst of broadcasts, such as a state change
            // followed by a scan mode change, into one run a second after the last one.
            handler.removeCallbacks(this);
            handler.postDelayed(this, 1000);
        }

        @Override
        public void run() {
            Log.e("bcr", "run");
            // Re-applies an option chosen while the adapter was still turning on, so its scan mode
            // gets set once the adapter is on; changes made elsewhere are only read back.
            if (pending != 0 && adapter.isEnabled()) handleRadioGroup(pending);
            refresh();
        }
    }

    private void refresh() {
        // Without a Bluetooth adapter there is nothing to show
        if (adapter == null) return;
        push_changes = false;
        txtName.setText(adapter.getName());
        // The current selection is read so that rg.check is called only when it would change
        // something.
        int checkedId = rg.getCheckedRadioButtonId();
        if (adapter.isEnabled()) {
            int sm = adapter.getScanMode();
            // Maps the adapter's scan mode to one radio button; an unrecognised mode clears the
            // group and is stored as 0.
            switch (sm) {
                case BluetoothAdapter.SCAN_MODE_NONE:
                    if (checkedId == R.id.optUnpairable) break;
                    rg.check(R.id.optUnpairable);
                    break;
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                    if (checkedId == R.id.optPairable) break;
                    rg.check(R.id.optPairable);
                    break;
                case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                    if (checkedId == R.id.optFullyOn) break;
                    rg.check(R.id.optFullyOn);
                    break;
                default:
                    sm = 0;
                    Log.e("getScanMode", "" + sm);
                    rg.clearCheck();
            }
            // Stores the mode after the radio group has been synced; the off branch stores 0.
            persistScanMode(sm);
        } else {
            if (checkedId != R.id.optFullyOff) rg.check(R.id.optFullyOff);
            persistScanMode(0);
        }
        // Re-enabled only after every programmatic widget change, so user edits from here on are
        // pushed.
        push_changes = true;
    }

    private void persistScanMode(int sm) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("s", sm).apply();
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
        registerReceiver(bluetoothChangeReceiver, filter);
        refresh();
        // refresh already returned early without an adapter; this guards the details text that
        // follows.
        if (adapter==null) return;
        String address=Settings.Secure.getString(getContentResolver(), "bluetooth_address");
        if (address==null) address=adapter.getAddress();
        // The platform reports this fixed address when it withholds the real one, so it is shown
        // as hidden.
        if ("02:00:00:00:00:00".equals(address)) address="hidden";
        txtDetails.setText("Hardware address "+address+
            "\nMultiple advertisements? "+(adapter.isMultipleAdvertisementSupported()?"YES":"NO")+
            "\nOffloaded filtering? "+(adapter.isOffloadedFilteringSupported()?"YES":"NO")+
            "\nOffloaded scan batching? "+(adapter.isOffloadedScanBatchingSupported()?"YES":"NO")
        );
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(bluetoothChangeReceiver);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        adapter = BluetoothAdapter.getDefaultAdapter();
        txtName = findViewById(R.id.txtName);
        txtName.addTextChangedListener(this);
        txtDetails = findViewById(R.id.txtDetails);
        rg = findViewById(R.id.rg);
        rg.setOnCheckedChangeListener(this);
        // Without an adapter, both controls are disabled. Otherwise the package's wakeup action is
        // broadcast.
        if (adapter==null) {
            rg.setEnabled(false);
            txtName.setEnabled(false);
        } else sendBroadcast(new Intent("by4a.bluetoothsettings.wakeup"));
        // The scan mode cannot be set without the reflected method, so the radio group is
        // disabled.
        if (Application.setAdapterScanMode==null) {
            rg.setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Each keystroke cancels the pending rename and schedules a new one 5 s later. Text set by
        // refresh only cancels, because push_changes is false then.
        handler.removeCallbacks(this);
        if (push_changes) handler.postDelayed(this, 5000);
    }

    @Override
    public void run() {
        if (push_changes) {
            Log.e("adapter", "setName");
            String name=txtName.getText().toString();
            // Skips setName when the field already matches the adapter's name.
            if (!name.equals(adapter.getName())) adapter.setName(name);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        if (push_changes) handleRadioGroup(checkedId);
    }

    private void handleRadioGroup(int checkedId) {
        // Cleared first, so a call made from the receiver does not fire again unless the adapter
        // is still off.
        pending = 0;
        if (Application.setAdapterScanMode==null) return;
        int sm;
        switch (checkedId) {
            // Turning off only disables the adapter; no scan mode is set.
            case R.id.optFullyOff:
                try {
                    adapter.disable();
                } catch (Throwable t) {
                    t.printStackTrace();
                    // Any failure clears the selection, so the group does not show a state that
                    // was not applied.
                    rg.clearCheck();
                }
                return;
            case R.id.optFullyOn:
                sm = BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE;
                try {
                    adapter.enable();
                } catch (Throwable t) {
                    t.printStackTrace();
                    rg.clearCheck();
                    return;
                }
                break;
            case R.id.optPairable:
                sm = BluetoothAdapter.SCAN_MODE_CONNECTABLE;
                try {
                    adapter.enable();
                } catch (Throwable t) {
                    t.printStackTrace();
                    rg.clearCheck();
                    return;
                }
                break;
            case R.id.optUnpairable:
                sm = BluetoothAdapter.SCAN_MODE_NONE;
                try {
                    adapter.enable();
                } catch (Throwable t) {
                    t.printStackTrace();
                    rg.clearCheck();
                    return;
                }
                break;
            // clearCheck reports id -1 and lands here, so clearing the group never changes the
            // adapter.
            default:
                return;
        }
        // enable() may return before the adapter is on. Example: Pairable is chosen while it is
        // off, so pending becomes optPairable. The later state broadcast then makes the receiver
        // call handleRadioGroup(optPairable) again once isEnabled is true.
        if (!adapter.isEnabled()) pending = checkedId;
        try {
            // The setter is invoked only when the mode differs; an error from the reflective call
            // clears the selection.
            if (adapter.getScanMode() != sm) Application.setAdapterScanMode.invoke(adapter, sm);
        } catch (Throwable t) {
            t.printStackTrace();
            rg.clearCheck();
        }
    }

}
