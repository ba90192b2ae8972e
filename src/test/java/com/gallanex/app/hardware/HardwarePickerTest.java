/*
 * Exercises the lens picker reached from MainActivity's hardware label. It reads and writes the
 * "app360" shared preferences, where IS_VIEWEET_LENS_USED and IS_THETA_LENS_USED record the lens
 * in use. Rows are built straight from the list adapter and clicked there. Choosing the lens not
 * in use is expected to set its flag, clear the other and go through RestartAppActivity back to
 * MainActivity; choosing the lens in use only closes the picker.
 */
package com.gallanex.app.hardware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gallanex.app.camera360.MainActivity;
import com.gallanex.app.camera360.R;
import com.gallanex.app.hardware.presenter.HardwareListPresenterImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HardwarePickerTest {

    /**
     * Mode 0 is Context.MODE_PRIVATE; the tests below both seed and check the lens flags in this
     * file.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("app360", 0);
    }

    /** Opens the picker the way the user does, from the launcher's hardware button. */
    private HardwareListActivity openPicker() {
        // setupActivity takes MainActivity through create, start and resume before its label is
        // clicked.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.textHardwareLabel).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(HardwareListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(HardwareListActivity.class, intent).setup().get();
    }

    private View row(HardwareListActivity picker, int position) {
        // Builds a fresh row with no recycled view on each call, so a click goes to whatever
        // listener the adapter attaches.
        return picker.hardwareList.getAdapter().getView(position, null, picker.hardwareList);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsBothLensesAndBackClosesIt() {
        HardwareListActivity picker = openPicker();
        assertEquals(View.VISIBLE, picker.hardwareList.getVisibility());
        assertEquals(View.GONE, picker.emptyListIndicator.getVisibility());
        // Exactly two rows: position 0 is the first lens and position 1 the Theta lens.
        assertEquals(2, picker.hardwareList.getAdapter().getCount());
        assertEquals(picker.getString(R.string.hardware_list_vieweet), text(row(picker, 0), R.id.hardwareTitleText));
        assertEquals(picker.getString(R.string.hardware_list_desc_vieweet), text(row(picker, 0), R.id.hardwareDescText));
        assertEquals(picker.getString(R.string.hardware_list_theta), text(row(picker, 1), R.id.hardwareTitleText));
        assertEquals(picker.getString(R.string.hardware_list_desc_theta), text(row(picker, 1), R.id.hardwareDescText));

        picker.backView.performClick();
        assertTrue(picker.isFinishing());
    }

    @Test
    public void otherLensSetsItsFlagClearsTheOtherAndRestartsAtMain() {
        // With the Theta flag set, row 0 is the lens not in use.
        prefs().edit().putBoolean("IS_THETA_LENS_USED", true).commit();
        HardwareListActivity picker = openPicker();
        row(picker, 0).performClick();
        assertTrue(prefs().getBoolean("IS_VIEWEET_LENS_USED", false));
        assertFalse(prefs().getBoolean("IS_THETA_LENS_USED", true));
        Intent intent = shadowOf(picker).getNextStartedActivity();
        assertEquals(RestartAppActivity.class.getName(), intent.getComponent().getClassName());

        // The restart screen's button starts the app over at MainActivity, the new flag kept
        RestartAppActivity restart = Robolectric.buildActivity(RestartAppActivity.class, intent).setup().get();
        ViewGroup content = restart.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
        Intent again = shadowOf(restart).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), again.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TASK makes MainActivity start in a new task, dropping the picker and
        // restart screens.
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(restart.isFinishing());
        assertTrue(prefs().getBoolean("IS_VIEWEET_LENS_USED", false));

        // And back to the Theta
        picker = openPicker();
        row(picker, 1).performClick();
        assertTrue(prefs().getBoolean("IS_THETA_LENS_USED", false));
        assertFalse(prefs().getBoolean("IS_VIEWEET_LENS_USED", true));
        assertEquals(RestartAppActivity.class.getName(),
                shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lensInUseJustClosesThePicker() {
        // clear() wipes both flags first, so only the flag of the row about to be clicked is set
        // (position 0 with the first flag, 1 with the Theta flag).
        for (int position = 0; position < 2; position++) {
            String flag = position == 0 ? "IS_VIEWEET_LENS_USED" : "IS_THETA_LENS_USED";
            prefs().edit().clear().putBoolean(flag, true).commit();
            HardwareListActivity picker = openPicker();
            row(picker, position).performClick();
            assertTrue(picker.isFinishing());
            // No restart screen is started and the flag stays set.
            assertNull(shadowOf(picker).getNextStartedActivity());
            assertTrue(prefs().getBoolean(flag, false));
        }
    }

    @Test
    public void failedFetchHidesListAndShowsEmptyIndicator() {
        HardwareListActivity picker = openPicker();
        // A second presenter bound to the same activity calls the failure callback directly, with
        // no fetch involved.
        new HardwareListPresenterImpl(picker, picker).onhardwareListFetchFailed();
        assertEquals(View.GONE, picker.hardwareList.getVisibility());
        assertEquals(View.VISIBLE, picker.emptyListIndicator.getVisibility());
    }
}
