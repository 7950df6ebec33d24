/*
 * Robolectric tests of the main screen, the settings screen and the app lock that GantiPinActivity
 * is expected to show. Every test instance starts from a fresh LocalDatabase singleton. They check
 * the member text, the intents the buttons start, and the "keluar" exit. They also check that
 * turning the lock on in preferences makes the change-PIN screen ask for a password, and that the
 * prompt accepts only the stored password, once per run, and only while the lock is on.
 */
package com.quasarix.otoreport;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.otoreport.kuntarareload.R;
import com.quasarix.otoreport.library.GlobalVariables;
import com.quasarix.otoreport.library.LocalDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * The cast holds only while the manifest names GlobalVariables as the application class.
     */
    private final GlobalVariables app = (GlobalVariables) RuntimeEnvironment.getApplication();

    {
        // Runs for each test's new instance, dropping the cached helper so it is rebuilt against
        // the current test's application.
        ReflectionHelpers.setStaticField(LocalDatabase.class, "instance", null);
    }

    // The README's start command: prints what MainActivity shows
    @Test
    public void startShowsTheStoredMember() {
        // Stored before the activity starts, so the first onResume already finds the member.
        LocalDatabase.getInstance(app).addUser("M001", "08123456789", "R1", "C1");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // Prints every TextView's text in the window to standard output.
        print(main.getWindow().getDecorView());
        assertTrue(((TextView) main.findViewById(R.id.member)).getText().toString().contains("M001"));

        main.findViewById(R.id.btnGantiPin).performClick();
        // getNextStartedActivity returns the intent that the click passed to startActivity.
        assertEquals(GantiPinActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Intent keluar = new Intent(app, MainActivity.class).putExtra("keluar", true);
        // create() alone is enough, since the "keluar" branch finishes inside onCreate.
        assertTrue(Robolectric.buildActivity(MainActivity.class, keluar).create().get().isFinishing());
    }

    @Test
    public void settingsTurnTheLockOn() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(R.id.btnPengaturan).performClick();
        // Starts the settings screen with the very intent the button produced.
        PengaturanActivity settings = Robolectric.buildActivity(PengaturanActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((CheckBoxPreference) settings.findPreference("gunakanapplock")).setChecked(true);
        ((EditTextPreference) settings.findPreference("setpassword")).setText("rahasia");
        // After the preference change, starting the change-PIN screen is expected to open a dialog
        // containing the password field.
        Robolectric.setupActivity(GantiPinActivity.class);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.password));
    }

    @Test
    public void lockLetsInOnlyTheRightPassword() {
        // commit() writes synchronously, so the activity started next reads both values.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("gunakanapplock", true).putString("setpassword", "rahasia").commit();
        GantiPinActivity form = Robolectric.setupActivity(GantiPinActivity.class);
        // A wrong password is expected to replace the prompt with an error dialog carrying the
        // passwordsalah text.
        AlertDialog error = answer("salah");
        assertEquals(app.getString(R.string.passwordsalah), shadowOf(error).getMessage().toString());
        // Ulangi is expected to show the password prompt again. Its Cancel button then starts an
        // intent with "keluar" true and finishes the form.
        click(error, AlertDialog.BUTTON_NEGATIVE); // Ulangi
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE); // Cancel
        Intent closing = shadowOf(form).getNextStartedActivity();
        assertTrue(closing.getBooleanExtra("keluar", false) && form.isFinishing());

        // The lock was not passed, so a fresh form prompts again.
        form = Robolectric.setupActivity(GantiPinActivity.class); // asked again on the next use
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // The right password opens no new dialog, so the latest dialog is still the prompt.
        assertSame(asked, answer("rahasia"));
        assertFalse(form.isFinishing());
        // A second start in the same run shows no prompt; the assertSame at the end checks this.
        Robolectric.setupActivity(GantiPinActivity.class); // once a run
        // Clearing the flag leaves the preference as the only thing that can stop the prompt on
        // the next start.
        app.setAppLockChecked(false);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("gunakanapplock", false).commit();
        Robolectric.setupActivity(GantiPinActivity.class); // lock off
        // Neither of the last two starts created a dialog.
        assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Types into the latest dialog and presses its negative button. It returns the dialog that is
     * latest afterwards: a new error dialog, or the same prompt when nothing new opened.
     */
    private static AlertDialog answer(String password) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        click(dialog, AlertDialog.BUTTON_NEGATIVE); // Masuk
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idles the main looper so the click's handlers and anything they post run before the caller
     * checks.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Depth-first walk that prints a view, then each child of a ViewGroup in order.
     */
    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
