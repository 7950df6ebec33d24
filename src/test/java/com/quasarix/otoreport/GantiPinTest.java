/*
 * Robolectric tests of the change-PIN form against PinServer running on localhost. Before each
 * test, member M001 is stored locally with server PIN 1234, the form is set up, and
 * setting.serverUrl is pointed at the server's port; after each test the server stops. submit
 * fills the form, then runs the main looper until the exchange ends in a dialog that is not a
 * showing ProgressDialog. It returns that dialog's title and message, so the tests compare exact
 * text.
 */
package com.quasarix.otoreport;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;

import com.otoreport.kuntarareload.R;
import com.quasarix.otoreport.library.LocalDatabase;
import com.quasarix.otoreport.library.setting;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;

import server.PinServer;

// Against the server stand-in on a free port
@RunWith(RobolectricTestRunner.class)
public class GantiPinTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private GantiPinActivity form;

    @Before
    public void start() throws Exception {
        // Gives each test a new database helper instead of one cached from an earlier test.
        ReflectionHelpers.setStaticField(LocalDatabase.class, "instance", null);
        // The form is expected to send this idmem, which matches the server's map.
        LocalDatabase.getInstance(app).addUser("M001", "0811", "R1", "C1");
        HashMap<String, String> pins = new HashMap<String, String>();
        pins.put("M001", "1234");
        // Port 0 lets the system choose any free port; the real port is read back from getAddress.
        server = PinServer.start(0, pins);
        form = Robolectric.setupActivity(GantiPinActivity.class);
        // Assigned after the form is set up, so this address stands even if setting up the form
        // also assigned the static field.
        setting.serverUrl = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // Zero means stop at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Fills all three fields and presses submit without waiting for anything the click starts.
     */
    private void fill(String oldPin, String newPin, String confirmPin) {
        ((EditText) form.findViewById(R.id.pinlama)).setText(oldPin);
        ((EditText) form.findViewById(R.id.pinbaru)).setText(newPin);
        ((EditText) form.findViewById(R.id.ulangpinbaru)).setText(confirmPin);
        form.findViewById(R.id.btnSubmitGantiPin).performClick();
    }

    // Submits, then waits for the dialog that ends the exchange: "title: message"
    private String submit(String oldPin, String newPin) throws InterruptedException {
        // Remembered so the loop can tell when a new dialog appears.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        fill(oldPin, newPin, newPin);
        AlertDialog latest = before;
        // Loops while no new dialog has appeared, or while the new one is a ProgressDialog still
        // showing, for at most 1000 rounds of 10 ms (about 10 s). The sleep lets the request's
        // thread work, and idle runs what it posts to the main thread.
        for (int i = 0; i < 1000 && (latest == before || latest instanceof ProgressDialog && latest.isShowing()); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
            latest = ShadowAlertDialog.getLatestAlertDialog();
        }
        // A successful change gives "Berhasil: PIN berhasil diganti". On timeout the last dialog's
        // text is returned anyway, and the assertion shows it.
        return shadowOf(latest).getTitle() + ": " + shadowOf(latest).getMessage();
    }

    @Test
    public void emptyOrDifferingFieldsGiveTheirToastAndSendNothing() {
        // An empty old PIN is expected to raise the semuawajibdiisi toast.
        fill("", "5678", "5678");
        assertEquals(app.getString(R.string.semuawajibdiisi), ShadowToast.getTextOfLatestToast());
        // New and confirm PINs differ (5678 against 8765), so the pinbarutidaksama toast is
        // expected.
        fill("1234", "5678", "8765");
        assertEquals(app.getString(R.string.pinbarutidaksama), ShadowToast.getTextOfLatestToast());
        // With no dialog at all, not even a progress dialog, no request was started.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theServerStoresTheNewPinAndRefusesTheOld() throws Exception {
        // The first change moves the server's PIN from 1234 to 5678. Sending 1234 again is then
        // refused.
        assertEquals("Berhasil: PIN berhasil diganti", submit("1234", "5678"));
        assertEquals("Gagal: PIN lama salah", submit("1234", "9999"));
        // With no stored member the form has no M001 to send, and the server answers unknown
        // member.
        LocalDatabase.getInstance(app).deleteUsers(); // no member yet
        assertEquals("Gagal: Member tidak dikenal", submit("1234", "5678"));
    }

    @Test
    public void noNetworkOrNoServerGiveTheNetworkError() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the form is expected to report the network error without
        // contacting the server.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("Kesalahan: Error in Network Connection", submit("1234", "5678"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back but nothing listening on the port, the connection fails and the
        // same message is expected.
        server.stop(0);
        assertEquals("Kesalahan: Error in Network Connection", submit("1234", "5678"));
    }

    @Test
    public void aReplyOutsideTheProtocolClosesTheProgress() throws Exception {
        // Length -1 sends 200 with no body. HttpServer routes by the longest matching context, so
        // only "/empty" gets this handler.
        server.createContext("/empty", e -> { e.sendResponseHeaders(200, -1); e.close(); });
        setting.serverUrl += "empty";
        submit("1234", "5678");
        // Checks only that the progress dialog was closed, not which message followed.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void cancelAndTheHomeIconLeadBackToMain() {
        form.findViewById(R.id.btnCancel).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        ViewGroup toolbar = (ViewGroup) form.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                // The toolbar's navigation icon is an ImageButton child; clicking it is expected
                // to start MainActivity again.
                toolbar.getChildAt(i).performClick(); // the home icon
            }
        }
        assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aTouchOnTheFormHidesTheKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        for (int id : new int[] {R.id.layoutform, R.id.layoutFormGantiPin}) { // no view has focus
            View layout = form.findViewById(id);
            // Shows the keyboard first, so the assertion proves the touch hid it.
            keyboard.showSoftInput(layout, 0);
            // ACTION_DOWN at x=1, y=height-1, a point inside the layout's bounds.
            layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, layout.getHeight() - 1, 0));
            assertFalse(shadowOf(keyboard).isSoftInputVisible());
        }
    }
}
