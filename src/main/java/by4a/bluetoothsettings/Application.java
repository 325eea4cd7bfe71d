/*
 * Looks up BluetoothAdapter's setScanMode(int) by reflection once, at class load; the shared field
 * stays null if the lookup throws.
 */
package by4a.bluetoothsettings;

import android.bluetooth.BluetoothAdapter;

import java.lang.reflect.Method;

public class Application extends android.app.Application {
    public static final Method setAdapterScanMode;

    static {
        Method method = null;
        try {
            method = BluetoothAdapter.class.getMethod("setScanMode", Integer.TYPE);
        } catch (Throwable t) {
            t.printStackTrace();
        }
        setAdapterScanMode = method;
    }
}
