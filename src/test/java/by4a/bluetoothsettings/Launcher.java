/*
 * Builds the settings screen on an enabled shadow adapter and prints the name, the checked option
 * and the details text to standard output. It then draws the window's decor view into an ARGB
 * bitmap and writes it to target/screen.png. NATIVE graphics mode makes that drawing produce real
 * pixels.
 */
package by4a.bluetoothsettings;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The start: opens the settings screen on Robolectric's Bluetooth adapter, prints it and saves target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void launch() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothSettingsActivity activity = Robolectric.buildActivity(BluetoothSettingsActivity.class, BluetoothSettingsActivity.intent).setup().get();
        RadioGroup rg = activity.findViewById(R.id.rg);
        // With nothing checked the id is -1, the lookup finds no view, and the printout says
        // "none".
        RadioButton checked = activity.findViewById(rg.getCheckedRadioButtonId());
        System.out.println("Name: " + ((TextView) activity.findViewById(R.id.txtName)).getText());
        System.out.println("Option: " + (checked == null ? "none" : checked.getText()));
        System.out.println(((TextView) activity.findViewById(R.id.txtDetails)).getText());
        View decor = activity.getWindow().getDecorView();
        // The decor's size comes from the layout pass that setup ran.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
