/*
 * Robolectric tests that run BluetoothSettingsActivity against the shadow default Bluetooth
 * adapter and check what its screen shows and what it writes back. Each test first sets adapter
 * state through shadows, then calls open or start to build the activity, and reads its views, the
 * default shared preferences or the adapter. Delayed behaviour is checked by advancing the paused
 * main looper with idle in exact millisecond steps. The controller and activity fields are
 * replaced on every start, so helpers always act on the most recently built screen.
 */
package by4a.bluetoothsettings;

import static android.bluetooth.BluetoothAdapter.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BluetoothSettingsActivityTest {
    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private ActivityController<BluetoothSettingsActivity> controller;
    private Activity activity;

    /**
     * Sets the state before start, because the assertions read the screen right after setup with
     * no idling.
     */
    private void open(boolean enabled, int scanMode) {
        shadowOf(adapter).setEnabled(enabled);
        shadowOf(adapter).setScanMode(scanMode);
        start();
    }

    private void start() {
        // setup() takes the activity through create, start and resume, so its views are filled
        // when this returns.
        controller = Robolectric.buildActivity(BluetoothSettingsActivity.class, BluetoothSettingsActivity.intent).setup();
        activity = controller.get();
    }

    private TextView view(int id) {
        return activity.findViewById(id);
    }

    private String details() {
        return view(R.id.txtDetails).getText().toString();
    }

    private RadioGroup rg() {
        return activity.findViewById(R.id.rg);
    }

    /**
     * Advances the main looper's clock and runs every posted task that falls due within that span.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void openingShowsTheAdapterAndStoresItsMode() {
        adapter.setName("Kitchen");
        // Each row is the enabled flag (1 is on), the scan mode set, the radio expected to be
        // checked (-1 for none) and the int expected under preference "s". For example, the row
        // {0, SCAN_MODE_NONE, R.id.optFullyOff, 0} shows that a disabled adapter checks fully off
        // and stores 0. The mode 99 matches no option, so nothing is checked and 0 is still
        // stored.
        int[][] cases = {{1, SCAN_MODE_NONE, R.id.optUnpairable, SCAN_MODE_NONE}, {0, SCAN_MODE_NONE, R.id.optFullyOff, 0},
                {1, SCAN_MODE_CONNECTABLE, R.id.optPairable, SCAN_MODE_CONNECTABLE}, {1, 99, -1, 0},
                {1, SCAN_MODE_CONNECTABLE_DISCOVERABLE, R.id.optFullyOn, SCAN_MODE_CONNECTABLE_DISCOVERABLE}};
        for (int[] c : cases) {
            open(c[0] == 1, c[1]);
            assertEquals("Kitchen", view(R.id.txtName).getText().toString());
            assertEquals(c[2], rg().getCheckedRadioButtonId());
            assertEquals(c[3], PreferenceManager.getDefaultSharedPreferences(app).getInt("s", -1));
        }
    }

    @Test
    public void detailsShowTheAddressFromSettingsElseTheAdaptersOwn() {
        shadowOf(adapter).setAddress("00:11:22:33:44:55");
        shadowOf(adapter).setIsMultipleAdvertisementSupported(false);
        open(true, SCAN_MODE_NONE);
        assertTrue(details().startsWith("Hardware address 00:11:22:33:44:55\nMultiple advertisements? NO\n"));
        // A secure-settings address takes precedence over the adapter's own one.
        Settings.Secure.putString(app.getContentResolver(), "bluetooth_address", "AA:BB:CC:DD:EE:FF");
        open(true, SCAN_MODE_NONE);
        assertTrue(details().startsWith("Hardware address AA:BB:CC:DD:EE:FF\n"));
        // This particular settings value is shown as "hidden" rather than printed.
        Settings.Secure.putString(app.getContentResolver(), "bluetooth_address", "02:00:00:00:00:00");
        open(true, SCAN_MODE_NONE);
        assertTrue(details().startsWith("Hardware address hidden\n"));
    }

    @Test
    public void aTypedNameReachesTheAdapterFiveSecondsAfterTheLastEdit() {
        adapter.setName("Old");
        open(true, SCAN_MODE_NONE);
        // The name refresh wrote must not be pushed back over a later change of the adapter's.
        adapter.setName("Other");
        // After a full 5000 ms the adapter still has "Other", so the activity's own refresh of the
        // field starts no pending write.
        idle(5000);
        assertEquals("Other", adapter.getName());
        view(R.id.txtName).setText("Ne");
        idle(3000);
        // Typed 3000 ms after "Ne". If the first edit's timer still ran, it would fire 2000 ms
        // from here, yet the name is unchanged at 4999 ms, so each edit restarts the 5000 ms wait.
        view(R.id.txtName).setText("New");
        idle(4999);
        assertEquals("Other", adapter.getName());
        idle(1);
        assertEquals("New", adapter.getName());
    }

    @Test
    public void choosingAnOptionSetsTheAdapter() {
        // Starts disabled, so each option below must also switch the adapter on.
        open(false, SCAN_MODE_NONE);
        int[][] cases = {{R.id.optPairable, SCAN_MODE_CONNECTABLE}, {R.id.optFullyOn, SCAN_MODE_CONNECTABLE_DISCOVERABLE},
                {R.id.optUnpairable, SCAN_MODE_NONE}};
        for (int[] c : cases) {
            rg().check(c[0]);
            assertTrue(adapter.isEnabled());
            assertEquals(c[1], adapter.getScanMode());
        }
        rg().check(R.id.optFullyOff);
        assertFalse(adapter.isEnabled());
    }

    @Test
    public void adapterBroadcastsRefreshTheScreenASecondAfterTheLast() {
        open(true, SCAN_MODE_NONE);
        // The adapter name is set to the action string so each round has a marker the refresh can
        // show. The second broadcast comes 500 ms after the first, and the text changes exactly
        // 1000 ms after that second broadcast, not after the first.
        for (String action : new String[] {ACTION_STATE_CHANGED, ACTION_SCAN_MODE_CHANGED, ACTION_LOCAL_NAME_CHANGED}) {
            adapter.setName(action);
            app.sendBroadcast(new Intent(action));
            idle(500);
            app.sendBroadcast(new Intent(action));
            idle(999);
            assertNotEquals(action, view(R.id.txtName).getText().toString());
            idle(1);
            assertEquals(action, view(R.id.txtName).getText().toString());
        }
        // Changes made elsewhere are shown, not undone.
        rg().check(R.id.optPairable);
        shadowOf(adapter).setScanMode(SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        app.sendBroadcast(new Intent(ACTION_SCAN_MODE_CHANGED));
        idle(1000);
        assertEquals(SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        assertEquals(R.id.optFullyOn, rg().getCheckedRadioButtonId());
        adapter.disable();
        app.sendBroadcast(new Intent(ACTION_STATE_CHANGED));
        idle(1000);
        assertFalse(adapter.isEnabled());
        assertEquals(R.id.optFullyOff, rg().getCheckedRadioButtonId());
        // After stop, a broadcast leaves the name at the last round's text even 2000 ms later.
        controller.pause().stop();
        adapter.setName("Stopped");
        app.sendBroadcast(new Intent(ACTION_LOCAL_NAME_CHANGED));
        idle(2000);
        assertEquals(ACTION_LOCAL_NAME_CHANGED, view(R.id.txtName).getText().toString());
    }

    @Test
    public void withoutBluetoothTheScreenOpensDisabledWithNoDetails() {
        // With Bluetooth unsupported, the screen disables its inputs instead of failing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertFalse(view(R.id.txtName).isEnabled());
        assertFalse(rg().isEnabled());
        assertEquals("", details());
    }
}
