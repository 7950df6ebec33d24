/*
 * Lets a member change their PIN: the form is checked locally, then a connectivity probe and a
 * server request run as two chained AsyncTasks, and the reply is shown in a dialog.
 * NetworkCheckTask starts ChangePinTask only when the server URL answers 200. ChangePinTask
 * gathers the member id, the three PIN fields and the stored registration id on the UI thread
 * before sending them from a background thread. onResume and showPasswordDialog add an optional
 * app-lock gate driven by the GlobalVariables flag and the "gunakanapplock" and "setpassword"
 * preferences.
 */
package com.quasarix.otoreport;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quasarix.otoreport.library.Decryptor;
import com.quasarix.otoreport.library.GlobalVariables;
import com.quasarix.otoreport.library.LocalDatabase;
import com.quasarix.otoreport.library.ServerRequest;
import com.quasarix.otoreport.library.setting;
import com.otoreport.kuntarareload.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class GantiPinActivity extends AppCompatActivity {

    public AppHelper helper = null;
    View rootView;
    setting settings;
    static InputStream inputStream;
    static JSONObject jsonResult;
    static String responseText = "";
    /**
     * Assigned in onCreate from the application object; it holds the app-lock flag and the current
     * context used for dialogs.
     */
    GlobalVariables globals;

    /**
     * Ignores its argument; it only starts the connectivity check, which starts ChangePinTask on
     * success.
     */
    public void NetAsync(View view) {

        new NetworkCheckTask().execute();
    }

    public void showPasswordDialog(){
        // Uses the context GlobalVariables reports as current, which onCreate and onResume set to
        // this activity.
        LayoutInflater factory = LayoutInflater.from(GlobalVariables.getCurrentContext());

        final View textEntryView = factory.inflate(R.layout.applockpassword, null);

        final Context mContext = GlobalVariables.getCurrentContext();

        final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);

        alert.setView(textEntryView);

        final EditText passwordInput= (EditText) textEntryView.findViewById(R.id.password);
        // The negative button carries the confirm label and checks the password; the positive one
        // is the exit path. A correct password just lets the dialog close and leaves the activity
        // usable.
        alert.setCancelable(false)
                .setNegativeButton(getApplicationContext().getString(R.string.masuk),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String password = passwordInput.getText().toString();
                        String setpassword = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                .getString("setpassword", null);
                        // A missing or empty stored password counts as wrong, so the error dialog
                        // appears whatever was typed.
                        if (setpassword == null || setpassword.equals("") || !password.equals(setpassword)) {
                                String errorString = getApplicationContext().getString(R.string.passwordsalah);

                                Context mContext=GlobalVariables.getCurrentContext();

                                AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
                                alert.setTitle("Error");
                                alert.setMessage(errorString);
                                alert.setPositiveButton("Cancel",new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                        // Clearing the flag makes the next onResume ask for the
                                        // password again.
                                        globals.setAppLockChecked(false);
                                        // makeRestartActivityTask with NEW_TASK and CLEAR_TOP
                                        // relaunches MainActivity as the root of a new task,
                                        // passing the "keluar" extra, and this activity then
                                        // finishes.
                                        Intent i = Intent.makeRestartActivityTask(
                                                new Intent(getApplicationContext(), MainActivity.class)
                                                        .getComponent());
                                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        i.putExtra("keluar", true);
                                        startActivity(i);
                                        finish();

                                    }
                                });
                                alert.setNegativeButton(getApplicationContext().getString(R.string.ulangi),new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Retrying opens a fresh password dialog; the error dialog
                                        // closes on the click.
                                        showPasswordDialog();
                                    }
                                });

                                alert.create().show();
                        }
                    }
                })
                .setPositiveButton("Cancel", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which){
                        dialog.dismiss();
                        // Same exit path as the error dialog's Cancel: clear the lock flag,
                        // restart MainActivity in a new task and finish.
                        globals.setAppLockChecked(false);
                        Intent i = Intent.makeRestartActivityTask(
                                new Intent(getApplicationContext(), MainActivity.class)
                                        .getComponent());
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        i.putExtra("keluar", true);
                        startActivity(i);
                        finish();
                    }
                });
        alert.create().show();
    }
    /**
     * Probes the server before any PIN data is sent: a null active network, a bad URL, an
     * IOException or any status other than 200 all give false.
     */
    private class NetworkCheckTask extends AsyncTask<String, Boolean, Boolean> {
        private ProgressDialog nDialog;

        @Override
        protected Boolean doInBackground(String... args) {

            ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                try {
                    URL url = new URL(setting.serverUrl);
                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    // Only the connect step is limited to 3000 ms; reading the status code has no
                    // timeout set here.
                    urlc.setConnectTimeout(3000);
                    urlc.connect();
                    if (urlc.getResponseCode() == 200) {
                        return true;
                    }
                } catch (MalformedURLException e1) {
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            nDialog = new ProgressDialog(GantiPinActivity.this);
            nDialog.setTitle("Checking Network");
            nDialog.setMessage("Loading..");
            nDialog.setIndeterminate(false);
            nDialog.setCancelable(false);
            nDialog.show();
        }

        @Override
        protected void onPostExecute(Boolean connected) {

            // The progress dialog is dismissed in both cases; true chains into ChangePinTask, and
            // false shows a network error alert and sends nothing.
            if (connected) {
                nDialog.dismiss();

                new ChangePinTask().execute();
            } else {
                nDialog.dismiss();

                new AlertDialog.Builder(GantiPinActivity.this)
                        .setTitle(getApplicationContext().getString(R.string.error))
                        .setMessage("Error in Network Connection")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).show();
            }
        }
    }
    /**
     * Sends the PIN change and reads the reply. Fields are filled in onPreExecute on the UI thread
     * because doInBackground must not touch views.
     */
    private class ChangePinTask extends AsyncTask<String, Void, JSONObject> {
        private ProgressDialog progressDialog;
        String senderId,resultMessage,memberId,oldPin,newPin,confirmPin,regId;
        Decryptor decryptor = new Decryptor();

        protected JSONObject doInBackground(String... strings) {
            ServerRequest sr = new ServerRequest(getApplicationContext());
            // Returns whatever changePin gives, including null, which onPostExecute answers by
            // showing nothing.
            JSONObject jsonObject = sr.changePin(memberId, regId, oldPin, newPin, confirmPin);

            return jsonObject;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            LocalDatabase db = LocalDatabase.getInstance(getApplicationContext());
            HashMap<String, String> user = db.getUserDetails();
            // Read from the stored user; a missing key yields null, which is passed to changePin
            // unchanged.
            memberId = user.get("idmem");
            senderId = user.get("pengirim");
            oldPin = ((EditText) findViewById(R.id.pinlama)).getText().toString();
            newPin = ((EditText) findViewById(R.id.pinbaru)).getText().toString();
            confirmPin = ((EditText) findViewById(R.id.ulangpinbaru)).getText().toString();

            SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // The id saved under regID, or null if none has been stored.
            regId = pr.getString("regID", null);

            progressDialog= new ProgressDialog(GantiPinActivity.this);
            progressDialog.setTitle("Contacting Servers");
            progressDialog.setMessage("Loading..");
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            progressDialog.dismiss();
            try {

                // The status read from key "0001" decides the dialog: "00" shows success and "01"
                // shows failure. Any other value, a missing key or a null reply shows nothing
                // beyond the dismissed progress dialog.
                if (json != null && !json.isNull("0001")) {
                    switch (json.getString("0001")) {
                        case "00":
                            try {
                                resultMessage = json.getString("0101");
                                // If getString throws, resultMessage keeps its previous value
                                // (null on first use); if decrypt throws, it holds the undecrypted
                                // text from key "0101".
                                resultMessage = new String(decryptor.decrypt(resultMessage,""));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            new AlertDialog.Builder(GantiPinActivity.this)
                                    .setTitle(getApplicationContext().getString(R.string.berhasil))
                                    .setMessage(resultMessage)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            // OK opens a new GantiPinActivity with an empty form
                                            // on top of this one, which is not finished.
                                            Intent intent = new Intent(getApplicationContext(), GantiPinActivity.class);
                                        startActivity(intent);
                                        }
                                    }).show();
                            break;
                        case "01":
                            try {
                                resultMessage = json.getString("0101");
                                resultMessage = new String(decryptor.decrypt(resultMessage,""));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            new AlertDialog.Builder(GantiPinActivity.this)
                                    .setTitle(getApplicationContext().getString(R.string.gagal))
                                    .setMessage(resultMessage)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The failure dialog just closes, so the typed PINs
                                            // stay in place for correction.
                                            dialog.cancel();
                                        }
                                    }).show();
                            break;
                        default:
                            break;
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ganti_pin);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Must happen before onResume, which reads the app-lock flag through globals.
        globals = (GlobalVariables)getApplicationContext();

        // Registered so that showPasswordDialog builds its dialogs on this activity.
        globals.setCurrentContext(this);
        settings = new setting(this);
        toolbar.setNavigationIcon(R.mipmap.ic_home_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes to MainActivity without finishing this activity.
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);
            }
        });

        Button btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(i);


            }
        });

        Button btnSubmitGantiPin = (Button) findViewById(R.id.btnSubmitGantiPin);
        btnSubmitGantiPin.setOnClickListener(new View.OnClickListener() {
            String old_pin, new_pin, rnew_pin;

            public void onClick(View v) {
                old_pin = ((EditText) findViewById(R.id.pinlama)).getText().toString();
                new_pin = ((EditText) findViewById(R.id.pinbaru)).getText().toString();
                rnew_pin = ((EditText) findViewById(R.id.ulangpinbaru)).getText().toString();
                // Blocks the request when the old or new PIN is empty or the two new entries
                // differ. The toast shows the mismatch text whenever they differ and the
                // required-fields text otherwise. For example, old "" with new "1234" and repeat
                // "1234" gives semuawajibdiisi, while new "12" with repeat "13" gives
                // pinbarutidaksama even with the old PIN filled.
                if (old_pin.equals("") || new_pin.equals("") || !new_pin.equals(rnew_pin)) {

                    Toast toast = Toast.makeText(getApplicationContext(), (!new_pin.equals(rnew_pin) ? R.string.pinbarutidaksama : R.string.semuawajibdiisi), Toast.LENGTH_SHORT);
                    toast.show();
                } else {
                    NetAsync(rootView);

                }
            }
        });

        // Touching either form layout hides the soft keyboard; returning false lets the touch
        // continue to the view's normal handling.
        findViewById(R.id.layoutFormGantiPin).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ((InputMethodManager) GantiPinActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
        findViewById(R.id.layoutform).setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                ((InputMethodManager) GantiPinActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                return false;
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The flag is set before the check, so the dialog appears at most once until a Cancel
        // clears it. The lock applies only when gunakanapplock is true and a non-empty setpassword
        // is stored.
        if (!globals.isAppLockChecked()) {
            globals.setAppLockChecked(true);

            SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            final boolean useAppLock = pr.getBoolean("gunakanapplock", false);
            String setpassword=pr.getString("setpassword",null);
            if(useAppLock && setpassword!=null && !setpassword.equals("")) {
                showPasswordDialog();
            }

        }

        // Set again on every resume so that dialogs built from the current context attach to this
        // activity.
        globals.setCurrentContext(this);
    }

}
