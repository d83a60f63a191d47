/*
 * Drives MainActivity through its update check, install, option storage, night mode and support
 * menu under Robolectric. Background tasks are held in a paused executor, so each test can assert
 * the busy state, then call finishTask() to run the work and deliver its result on the main
 * looper. Preferences are written before an activity starts to choose first-run or restored
 * options. The hosts file, blacklist and whitelist live in the HOSTS_DIR directory, which is
 * emptied before every test. A busybox httpd process, when one is started, is stopped after each
 * test.
 */
package ru.solribex.unifiedhostsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts MainActivity under Robolectric. Its tasks run Debian's su with stubs/hosts first on PATH
 * (see pom.xml), against busybox httpd serving the lists on HOSTS_SOURCE.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Read once from the environment when the class loads; new File throws a NullPointerException
     * if HOSTS_DIR is unset.
     */
    private static final File DEVICE = new File(System.getenv("HOSTS_DIR"));
    /**
     * Holds queued AsyncTask work until runAll(), so the state between a click and its result
     * stays observable.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    private Process server;

    @Before
    public void setUp() throws IOException {
        // Must run before any activity starts, or its tasks would go to the default executor and
        // not wait for finishTask().
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        DEVICE.mkdirs();
        // Removes any hosts, blacklist or whitelist left by an earlier test, since several tests
        // depend on their absence.
        for (File file : DEVICE.listFiles()) {
            Files.delete(file.toPath());
        }
    }

    @After
    public void stopServer() throws InterruptedException {
        // Null when the test never served lists; waitFor() makes sure the process has exited
        // before the next test binds the same port.
        if (server != null) {
            server.destroy();
            server.waitFor();
        }
    }

    private void serve(File lists) throws Exception {
        URI source = URI.create(System.getenv("HOSTS_SOURCE"));
        // -f keeps httpd in the foreground so destroy() ends it, and host and port come from
        // HOSTS_SOURCE so the activity fetches from this server.
        server = new ProcessBuilder("busybox", "httpd", "-f", "-p", source.getHost() + ":" + source.getPort(),
                "-h", lists.getPath()).inheritIO().start();
        // Polls for a listening socket up to 100 times with 50 ms pauses, about five seconds,
        // returning on the first successful connect.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket(source.getHost(), source.getPort())) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("busybox httpd did not start");
    }

    private static SharedPreferences preferences() {
        // The same private preferences file the activity stores its options in, as the assertions
        // on its keys show.
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
    }

    /** Starts MainActivity past the first run; its update check waits for finishTask(). */
    private static ActivityController<MainActivity> start() {
        // commit() writes synchronously, so the value is in place before setup() runs onCreate.
        preferences().edit().putBoolean("first_run", false).commit();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts MainActivity past the first run and lets its update check finish. */
    private MainActivity startChecked() {
        MainActivity activity = start().get();
        finishTask();
        return activity;
    }

    /** Runs the queued task's doInBackground(), then its onPostExecute(). */
    private void finishTask() {
        // Order matters: doInBackground must finish before idling the main looper can deliver
        // onPostExecute.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString();
    }

    private static void assertBusy(MainActivity activity, boolean busy) {
        // Busy means the progress bar is shown and install is disabled; idle means the reverse.
        assertEquals(busy ? View.VISIBLE : View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(!busy, activity.findViewById(R.id.btnInstall).isEnabled());
    }

    /**
     * setChecked fires the view's change listener just as a user toggle would, which is how
     * options reach the preferences.
     */
    private static void check(MainActivity activity, int id, boolean checked) {
        ((CompoundButton) activity.findViewById(id)).setChecked(checked);
    }

    private String install(MainActivity activity) {
        activity.findViewById(R.id.btnInstall).performClick();
        finishTask();
        return status(activity);
    }

    private static String latestDialogTitle() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString();
    }

    private static boolean isNight(MainActivity activity) {
        // Masks uiMode down to its night bits before comparing.
        int uiMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    @Test
    public void firstRunDialogStoresFirstRunThenRestoresTogglesAndChecks() {
        // first_run is left unset here so the dialog appears, while f is stored beforehand to
        // check that it is restored only after the dialog closes.
        preferences().edit().putBoolean("f", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        // The message carries exactly one clickable link, which the movement method makes
        // tappable.
        assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBoxF)).isChecked());
        assertTrue(activity.findViewById(R.id.btnInstall).isEnabled());

        // Closing the dialog stores first_run and restores the toggles, then starts the update
        // check as the busy state shows.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(preferences().getBoolean("first_run", true));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxF)).isChecked());
        assertBusy(activity, true);
        finishTask();
        assertEquals(activity.getString(R.string.update_yes), status(activity));
    }

    @Test
    public void updateCheckShowsProgressThenResult() throws Exception {
        serve(new File("stubs/lists"));
        MainActivity activity = start().get();
        assertBusy(activity, true);
        assertEquals(activity.getString(R.string.update_progress), status(activity));
        finishTask();
        assertBusy(activity, false);
        assertEquals(activity.getString(R.string.update_yes), status(activity));
    }

    @Test
    public void updateCheckComparesServedListsWithApplied() throws Exception {
        // Copies the lists into a scratch directory so one of them can be changed without altering
        // the originals.
        File lists = new File("target/served");
        lists.mkdirs();
        for (String list : new String[] {"base", "f", "g", "p", "s"}) {
            Files.copy(new File("stubs/lists", list).toPath(), new File(lists, list).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        serve(lists);
        preferences().edit().putBoolean("f", true).commit();
        MainActivity activity = startChecked();
        // Installing records the applied lists, so a fresh activity's check against the unchanged
        // server reports no update.
        assertEquals(activity.getString(R.string.install_done), install(activity));

        activity = startChecked();
        assertEquals(activity.getString(R.string.update_no), status(activity));

        // Appending one entry to the served f list is enough for the next check to report an
        // update.
        Files.write(new File(lists, "f").toPath(), "0.0.0.0 new.example.com\n".getBytes(), StandardOpenOption.APPEND);
        activity = startChecked();
        assertEquals(activity.getString(R.string.update_yes), status(activity));

        // With the server gone, the same check reports a connection error.
        stopServer();
        activity = startChecked();
        assertEquals(activity.getString(R.string.error_connection), status(activity));
    }

    @Test
    public void installMergesListsAddsBlacklistAndDropsWhitelist() throws Exception {
        serve(new File("stubs/lists"));
        Files.write(new File(DEVICE, "blacklist").toPath(), "blocked.example.org\n".getBytes());
        Files.write(new File(DEVICE, "whitelist").toPath(), "tracker.example.net\n^ad\n".getBytes());
        MainActivity activity = startChecked();
        // Enables the F and P lists plus the blacklist and whitelist switches.
        for (int id : new int[] {R.id.checkBoxF, R.id.checkBoxP, R.id.switchB, R.id.switchW}) {
            check(activity, id, true);
        }
        activity.findViewById(R.id.btnInstall).performClick();
        assertBusy(activity, true);
        assertEquals(activity.getString(R.string.install_progress), status(activity));
        finishTask();
        assertBusy(activity, false);
        assertEquals(activity.getString(R.string.install_done), status(activity));
        // No dialog appears because both blacklist and whitelist files exist.
        assertNull(ShadowDialog.getLatestDialog());
        File hosts = new File(DEVICE, "hosts");
        // tracker.example.net is dropped as a literal whitelist match, and the blacklist entry is
        // appended after the list entries.
        assertEquals("0.0.0.0 ads.example.com\n0.0.0.0 malware.example.org\n0.0.0.0 fake.example.com\n"
                + "0.0.0.0 adult.example.com\n0.0.0.0 blocked.example.org\n", new String(Files.readAllBytes(hosts.toPath())));

        // WR takes the whitelist's lines as regular expressions
        check(activity, R.id.checkBoxWR, true);
        // ads.example.com and adult.example.com disappear, so ^ad is matched against the host
        // name, not the whole line starting with 0.0.0.0.
        install(activity);
        assertEquals("0.0.0.0 malware.example.org\n0.0.0.0 fake.example.com\n0.0.0.0 blocked.example.org\n",
                new String(Files.readAllBytes(hosts.toPath())));
    }

    @Test
    public void installWithoutWhitelistOrBlacklistShowsItsDialog() throws Exception {
        // DEVICE is empty here, so neither blacklist nor whitelist exists.
        serve(new File("stubs/lists"));
        MainActivity activity = startChecked();
        check(activity, R.id.switchB, true);
        check(activity, R.id.switchW, true);
        assertEquals(activity.getString(R.string.install_done), install(activity));
        // The install still completes; only the dialog title tells which file was missing, here
        // both.
        assertEquals(activity.getString(R.string.list_error_title), latestDialogTitle());

        check(activity, R.id.switchB, false);
        assertEquals(activity.getString(R.string.install_done), install(activity));
        assertEquals(activity.getString(R.string.whitelist_error_title), latestDialogTitle());

        check(activity, R.id.switchB, true);
        check(activity, R.id.switchW, false);
        assertEquals(activity.getString(R.string.install_done), install(activity));
        assertEquals(activity.getString(R.string.blacklist_error_title), latestDialogTitle());
    }

    @Test
    public void installFailuresShowTheirStatus() {
        // No server is started, so fetching fails and no hosts file is written.
        MainActivity activity = startChecked();
        assertEquals(activity.getString(R.string.error_connection), install(activity));
        assertFalse(new File(DEVICE, "hosts").exists());

        check(activity, R.id.checkBoxM, false);
        // With checkBoxM cleared, the same unserved install reports the generic error instead.
        assertEquals(activity.getString(R.string.error), install(activity));
    }

    @Test
    public void optionsAreStoredUnderTheirKeysAndRestored() {
        MainActivity activity = start().get();
        // ids and keys are parallel arrays: each view's state is stored under the key at the same
        // index.
        int[] ids = {R.id.checkBoxF, R.id.checkBoxG, R.id.checkBoxP, R.id.checkBoxS, R.id.switchB, R.id.switchW,
                R.id.checkBoxWR};
        String[] keys = {"f", "g", "p", "s", "b", "w", "wr"};
        for (int i = 0; i < ids.length; i++) {
            check(activity, ids[i], true);
            assertTrue(keys[i], preferences().getBoolean(keys[i], false));
        }

        // A new activity restores every option from the stored preferences.
        MainActivity restarted = start().get();
        for (int id : ids) {
            assertTrue(((CompoundButton) restarted.findViewById(id)).isChecked());
        }
        CheckBox checkBoxWR = restarted.findViewById(R.id.checkBoxWR);
        assertTrue(checkBoxWR.isEnabled());
        // Clearing the whitelist switch also unchecks and disables WR and stores both as false.
        check(restarted, R.id.switchW, false);
        assertFalse(checkBoxWR.isChecked());
        assertFalse(checkBoxWR.isEnabled());
        assertFalse(preferences().getBoolean("w", true));
        assertFalse(preferences().getBoolean("wr", true));
    }

    @Test
    public void nightModeItemSwitchesThemeAndStoresIt() {
        ActivityController<MainActivity> controller = start();
        assertFalse(isNight(controller.get()));
        shadowOf(controller.get()).clickMenuItem(R.id.action_nightmode);
        // Idling lets the theme change posted by the menu click take effect before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences().getBoolean("night_mode", false));
        assertTrue(isNight(controller.get()));
        // The default night mode is process-wide, so it is reset below by switching back.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // An item already marked checked makes the same handler turn night mode off.
        RoboMenuItem checked = new RoboMenuItem(R.id.action_nightmode);
        checked.setChecked(true);
        controller.get().onOptionsItemSelected(checked);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(preferences().getBoolean("night_mode", true));
        assertFalse(isNight(controller.get()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void supportItemOpensSupportLink() {
        MainActivity activity = start().get();
        shadowOf(activity).clickMenuItem(R.id.action_support);
        // Robolectric records started activities instead of launching them, so the intent can be
        // inspected.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.support_link), intent.getDataString());
    }
}
