/*
 * Drives a hosts-file manager screen. Checkboxes and switches pick source lists plus Blacklist and
 * Whitelist options, and each change is saved at once to the activity's private preferences. The
 * Install button turns the current choices into one option string and passes it to Shell.run on a
 * background task. On start, the saved theme is applied first. Then either a one-time first-run
 * dialog appears, whose OK button restores the saved states and runs an update check, or that
 * restore and check happen at once. The background tasks map phrases in the shell output to small
 * status codes, and each code picks a status text or an error dialog.
 */
package ru.solribex.unifiedhostsmanager;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.method.LinkMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener {

    /**
     * Per-activity preferences holding night_mode, first_run and one boolean per option key (f, g,
     * p, s, b, w, wr); every read and write in this class goes through it.
     */
    private SharedPreferences sharedPreferences;
    private TextView tvStatus;
    /**
     * checkBoxM gets no change listener and is not restored, so its state lives only in the view;
     * the other boxes persist under their letter keys.
     */
    private CheckBox checkBoxM, checkBoxF, checkBoxG, checkBoxP, checkBoxS;
    private Switch switchB, switchW;
    private CheckBox checkBoxWR;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // First of all read SharedPreferences and set AppCompatDelegate (dark/normal theme)
        sharedPreferences = getPreferences(MODE_PRIVATE);
        // The night mode is set before super.onCreate so the theme is in place when the activity
        // and its layout are created; the menu toggle recreates the activity and lands here again.
        if (sharedPreferences.getBoolean("night_mode", false))
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tvStatus = findViewById(R.id.tvStatus);
        progressBar = findViewById(R.id.progressBar);
        checkBoxM = findViewById(R.id.checkBoxM);
        checkBoxF = findViewById(R.id.checkBoxF);
        checkBoxG = findViewById(R.id.checkBoxG);
        checkBoxP = findViewById(R.id.checkBoxP);
        checkBoxS = findViewById(R.id.checkBoxS);
        switchB = findViewById(R.id.switchB);
        switchW = findViewById(R.id.switchW);
        checkBoxWR = findViewById(R.id.checkBoxWR);

        // Register checkboxes and switches OnChange listener (OnCheckedChanger)
        checkBoxF.setOnCheckedChangeListener(this);
        checkBoxG.setOnCheckedChangeListener(this);
        checkBoxP.setOnCheckedChangeListener(this);
        checkBoxS.setOnCheckedChangeListener(this);
        switchB.setOnCheckedChangeListener(this);
        switchW.setOnCheckedChangeListener(this);
        checkBoxWR.setOnCheckedChangeListener(this);
        // first_run defaults to true, so a fresh install shows the dialog; its OK button then runs
        // the same restore and update check that the else branch runs here.
        if (sharedPreferences.getBoolean("first_run", true)) {
            firstRunDialog();
        } else {
            restoreCheckedState();  // We will restore CheckBoxes states from SharedPreference here
            // A new task is built each time because an AsyncTask instance can be executed only
            // once.
            UpdatesCheck updatesCheck = new UpdatesCheck(MainActivity.this);
            updatesCheck.execute();
        }
    }

    // This method is called, when user click "Install\Update hosts" button
    public void onClickInstall(View v) {
        progressBar.setVisibility(View.VISIBLE);
        tvStatus.setText(R.string.install_progress);
        // The option string starts with one space and gains letters. Source letters follow the
        // space directly, then " b" and " w" or " wr" are added as separate words. Example: F and
        // G checked, Blacklist on, Whitelist on and WR off gives " fg b w"; nothing checked gives
        // " ".
        String[] options = {" "};
        // Check, if checkBox.M is only sources list option checked
        if (checkBoxM.isChecked() && !checkBoxF.isChecked() && !checkBoxG.isChecked() &&
                !checkBoxP.isChecked() && !checkBoxS.isChecked()) {
            options[0] = options[0].concat("m");
        }
        if (checkBoxF.isChecked()) {
            options[0] = options[0].concat("f");
        }
        if (checkBoxG.isChecked()) {
            options[0] = options[0].concat("g");
        }
        if (checkBoxP.isChecked()) {
            options[0] = options[0].concat("p");
        }
        if (checkBoxS.isChecked()) {
            options[0] = options[0].concat("s");
        }
        if (switchB.isChecked()) {
            options[0] = options[0].concat(" b");
        }
        // WR takes precedence over W, so with both on only " wr" is added. WR can be on only while
        // the Whitelist switch is on, because turning the switch off clears it.
        if (checkBoxWR.isChecked()) {
            options[0] = options[0].concat(" wr");
        } else if (switchW.isChecked()) {
            options[0] = options[0].concat(" w");
        }
        // The progress bar and status text are already set above; Install's onPreExecute
        // additionally disables the button until the run ends.
        Install hostsInstall = new Install(MainActivity.this);
        hostsInstall.execute(options);  // Start hosts installation
    }

    private void restoreCheckedState() {
        // This method restore states of CheckBoxes from the SharedPreference
        checkBoxF.setChecked(sharedPreferences.getBoolean("f", false));
        checkBoxG.setChecked(sharedPreferences.getBoolean("g", false));
        checkBoxP.setChecked(sharedPreferences.getBoolean("p", false));
        checkBoxS.setChecked(sharedPreferences.getBoolean("s", false));
        switchB.setChecked(sharedPreferences.getBoolean("b", false));
        switchW.setChecked(sharedPreferences.getBoolean("w", false));
        checkBoxWR.setChecked(sharedPreferences.getBoolean("wr", false));
    }

    // This method is called, then user change checkboxes states
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // One editor is used per change, and apply() writes it asynchronously. A view not listed
        // below falls to default and applies an empty edit.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (compoundButton.getId()) {
            case R.id.checkBoxF: editor.putBoolean("f", isChecked); break;
            case R.id.checkBoxG: editor.putBoolean("g", isChecked); break;
            case R.id.checkBoxP: editor.putBoolean("p", isChecked); break;
            case R.id.checkBoxS: editor.putBoolean("s", isChecked); break;
            case R.id.switchB: editor.putBoolean("b", isChecked); break;
            case R.id.switchW:
                editor.putBoolean("w", isChecked);
                // The WR option is only available while the Whitelist switch is on
                if (isChecked) {
                    checkBoxWR.setEnabled(true);
                } else {
                    // Clearing WR here re-enters this method for checkBoxWR, which stores wr=false
                    // through its own editor before this outer editor applies w=false.
                    checkBoxWR.setChecked(false);
                    checkBoxWR.setEnabled(false);
                }
                break;
            case R.id.checkBoxWR: editor.putBoolean("wr", isChecked); break;
            default: break;
        }
        editor.apply();
    }

    // Error dialogs' sender method
    private static void listErrorDialog(int type, Activity activity) {
        // Static so the static tasks can call it with the activity they still hold. Types 2 to 5
        // set a title and message; any other type shows a dialog with only the OK button. It is
        // not cancelable, so OK is the only way to close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        switch (type) {
            case 2:
                builder.setTitle(R.string.list_error_title);
                builder.setMessage(R.string.list_error_text);
                break;
            case 3:
                builder.setTitle(R.string.whitelist_error_title);
                builder.setMessage(R.string.whitelist_error_text);
                break;
            case 4:
                builder.setTitle(R.string.blacklist_error_title);
                builder.setMessage(R.string.blacklist_error_text);
                break;
            case 5:
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.error_connection);
                break;
            default:
        }
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void firstRunDialog() {
        // Not cancelable, so OK is the only way on, and the restore and the first update check
        // wait for that press.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.first_run_info)
                .setCancelable(false)
                .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // first_run is cleared only on OK, so leaving the app before pressing it
                        // shows the dialog again on the next start.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putBoolean("first_run", false);
                        editor.apply();
                        restoreCheckedState();
                        UpdatesCheck updatesCheck = new UpdatesCheck(MainActivity.this);
                        updatesCheck.execute();
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
        // Make our hyperlink clickable
        TextView textView = alert.findViewById(android.R.id.message);
        assert textView != null;
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // We will use menu item checking for showing Night Mode setting state.
        menu.getItem(0).setCheckable(true);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Preparing and checking of Night Mode menu item
        menu.getItem(0).setChecked(sharedPreferences.getBoolean("night_mode", false));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml
        int id = item.getItemId();
        if (id == R.id.action_nightmode) {
            // This item is checkable and we get here prepared value
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The item's check mark comes from onPrepareOptionsMenu and so mirrors the stored
            // value; storing its negation flips the setting. Example: stored true gives a checked
            // item, and false is written.
            editor.putBoolean("night_mode", !item.isChecked());
            editor.apply();
            if (item.isChecked()) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
            // Recreate the activity so the theme is applied
            super.recreate();
        } else if (id == R.id.action_support) {
            // Opens the support_link string in whatever app handles ACTION_VIEW for that URI.
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_link)));
            startActivity(browserIntent);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Static with only a weak activity reference, so a running check does not keep a destroyed
     * activity alive, for example one replaced on a theme change. When the reference has been
     * cleared, the UI steps in both callbacks are skipped.
     */
    private static class UpdatesCheck extends AsyncTask<Void, Void, Integer> {
        // Weak reference to parent activity (we want to avoid memory leaks)
        WeakReference<Activity> activityWeakReference;

        // Constructor
        UpdatesCheck(Activity activity)  {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Activity activity = activityWeakReference.get();
            if (activity != null) {
                ProgressBar progressBar = activity.findViewById(R.id.progressBar);
                TextView tvStatus = activity.findViewById(R.id.tvStatus);
                Button btnInstall = activity.findViewById(R.id.btnInstall);
                progressBar.setVisibility(View.VISIBLE);
                tvStatus.setText(R.string.update_progress);
                // Install stays disabled until onPostExecute, so an install cannot start while the
                // check runs.
                btnInstall.setEnabled(false);
            }
        }

        @Override
        protected Integer doInBackground(Void...voids) {
            // Runs on the task's background thread. The branches are tested in order, so an
            // earlier phrase wins: output with both "Updates are available" and "denied" yields 1,
            // not 3.
            String result = Shell.run(null);  // Ask for an updates. No "install" parameters here
            if (result.contains("Updates are available") || result.contains("No hosts file yet applied")) {
                return 1;  // New updates is available or there is no hosts file yet
            } else if (result.contains("denied")) {
                return 3;
            } else if (result.contains("not found")) {
                return 4;
            } else if (result.contains("Connection refused") || result.contains("bad address")) {
                return 5;
            } else if (result.contains("No updates available")){
                return 2;
            } else {
                return 0;  // Unrecognized output
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            Activity activity = activityWeakReference.get();
            if (activity != null) {
                ProgressBar progressBar = activity.findViewById(R.id.progressBar);
                TextView tvStatus = activity.findViewById(R.id.tvStatus);
                Button btnInstall = activity.findViewById(R.id.btnInstall);
                btnInstall.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                // Codes only set status texts here; unlike Install, no dialog is shown. Every code
                // this task returns (0 to 5) has a case, so the default branch leaves the
                // update_progress text only for other values.
                switch(status) {
                    case 1: tvStatus.setText(R.string.update_yes); break;
                    case 2:
                        tvStatus.setText(R.string.update_no);
                        break;
                    case 3: tvStatus.setText(R.string.error_permission); break;
                    case 4:
                        tvStatus.setText(R.string.error_not_installed);
                        break;
                    case 5: tvStatus.setText(R.string.error_connection); break;
                    case 0: tvStatus.setText(R.string.error); break;
                    default: break;
                }
            }
        }
    }

    /**
     * Inner, non-static variant that uses the activity's fields directly and treats "saved" as
     * success. As an inner class it holds an implicit reference to the activity, and it leaves the
     * Install button's enabled state alone.
     */
    public class HostsInstall extends AsyncTask<String, Void, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(String... options) {
            String result = Shell.run(options[0]);
            // We must check this criticals at first
            if (result.contains("saved") && result.contains("No Whitelist detected") &&
                    result.contains("No Blacklist detected")) {
                return 2;  // Neither Whitelist nor Blacklist source list found
            } else if (result.contains("saved") && result.contains("No Whitelist detected")) {
                return 3;  // Cannot use Whitelist feature, Whitelist source list not found
            } else if (result.contains("saved") && result.contains("No Blacklist detected")) {
                return 4;  // Cannot use Blacklist feature, Blacklist source list not found
            } else if (result.contains("saved")) {
                return 1;  // Hosts has installed successfully
            } else {
                return 0;  // Error
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            progressBar.setVisibility(View.GONE);
            switch(status) {
                case 1: tvStatus.setText(R.string.install_done); break;
                case 2:
                    tvStatus.setText(R.string.install_done);
                    listErrorDialog(2, MainActivity.this);
                    break;
                case 3:
                    tvStatus.setText(R.string.install_done);
                    listErrorDialog(3, MainActivity.this);
                    break;
                case 4:
                    tvStatus.setText(R.string.install_done);
                    listErrorDialog(4, MainActivity.this);
                    break;
                case 0: tvStatus.setText(R.string.error); break;
                default: break;
            }
        }
    }

    /**
     * Static twin of HostsInstall, holding only a weak activity reference and reading its views by
     * id. It also disables Install during the run and reports connection failures.
     */
    private static class Install extends AsyncTask<String, Void, Integer> {
        // Weak reference to parent activity (we want to avoid memory leaks)
        WeakReference<Activity> activityWeakReference;

        // Constructor
        Install(Activity activity)  {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Activity activity = activityWeakReference.get();
            if (activity != null) {
                ProgressBar progressBar = activity.findViewById(R.id.progressBar);
                Button btnInstall = activity.findViewById(R.id.btnInstall);
                progressBar.setVisibility(View.VISIBLE);
                btnInstall.setEnabled(false);
            }
        }

        @Override
        protected Integer doInBackground(String... options) {
            // "100%" marks a finished install. List warnings are tested first, then connection
            // failures, then plain success. Example: output with "100%" and only "No Blacklist
            // detected" returns 4, not 1.
            String result = Shell.run(options[0]);
            if (result.contains("100%") && result.contains("No Whitelist detected") &&
                    result.contains("No Blacklist detected")) {
                return 2;  // Neither Whitelist nor Blacklist source list found
            } else if (result.contains("100%") && result.contains("No Whitelist detected")) {
                return 3;  // Cannot use Whitelist feature, Whitelist source list not found
            } else if (result.contains("100%") && result.contains("No Blacklist detected")) {
                return 4;  // Cannot use Blacklist feature, Blacklist source list not found
            } else if (result.contains("Connection refused") || result.contains("bad address")) {
                return 5;
            } else if (result.contains("100%")) {
                return 1;  // Hosts has installed successfully
            } else {
                return 0;  // Error
            }
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            Activity activity = activityWeakReference.get();
            if (activity != null) {
                ProgressBar progressBar = activity.findViewById(R.id.progressBar);
                TextView tvStatus = activity.findViewById(R.id.tvStatus);
                Button btnInstall = activity.findViewById(R.id.btnInstall);
                progressBar.setVisibility(View.GONE);
                btnInstall.setEnabled(true);
                // Codes 2 to 4 keep the install_done text because the hosts were installed, and
                // add a dialog naming the missing list. A connection failure sets its text only.
                switch(status) {
                    case 1: tvStatus.setText(R.string.install_done); break;
                    case 2:
                        tvStatus.setText(R.string.install_done);
                        listErrorDialog(2, activity);
                        break;
                    case 3:
                        tvStatus.setText(R.string.install_done);
                        listErrorDialog(3, activity);
                        break;
                    case 4:
                        tvStatus.setText(R.string.install_done);
                        listErrorDialog(4, activity);
                        break;
                    case 5:
                        tvStatus.setText(R.string.error_connection);
                        break;
                    case 0: tvStatus.setText(R.string.error); break;
                    default: break;
                }
            }
        }
    }
}
