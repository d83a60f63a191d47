package ru.solribex.unifiedhostsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDelegate;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
    }

    /** Starts MainActivity past the first run and waits for its update check. */
    private static ActivityController<MainActivity> start(boolean nightMode) {
        preferences().edit().putBoolean("first_run", false).putBoolean("night_mode", nightMode).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        awaitTask(controller.get());
        return controller;
    }

    /** Idles the main looper until the running task's onPostExecute() has enabled Install again. */
    static void awaitTask(MainActivity activity) {
        for (int i = 0; i < 600 && !activity.findViewById(R.id.btnInstall).isEnabled(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("the task did not finish", activity.findViewById(R.id.btnInstall).isEnabled());
    }

    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString();
    }

    private static boolean isNight(MainActivity activity) {
        int uiMode = activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return uiMode == Configuration.UI_MODE_NIGHT_YES;
    }

    @Test
    public void firstRunDialogStoresFirstRunThenRestoresTogglesAndChecks() {
        preferences().edit().putBoolean("f", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
        assertEquals(1, ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length);
        assertFalse(((CheckBox) activity.findViewById(R.id.checkBoxF)).isChecked());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertFalse(preferences().getBoolean("first_run", true));
        assertTrue(((CheckBox) activity.findViewById(R.id.checkBoxF)).isChecked());
        awaitTask(activity);
        assertFalse(status(activity).isEmpty());
    }

    @Test
    public void optionsAreStoredUnderTheirKeysAndRestored() {
        MainActivity activity = start(false).get();
        int[] ids = {R.id.checkBoxF, R.id.checkBoxG, R.id.checkBoxP, R.id.checkBoxS, R.id.switchB, R.id.switchW,
                R.id.checkBoxWR};
        String[] keys = {"f", "g", "p", "s", "b", "w", "wr"};
        for (int i = 0; i < ids.length; i++) {
            ((CompoundButton) activity.findViewById(ids[i])).setChecked(true);
            assertTrue(keys[i], preferences().getBoolean(keys[i], false));
        }

        MainActivity restarted = start(false).get();
        for (int id : ids) {
            assertTrue(((CompoundButton) restarted.findViewById(id)).isChecked());
        }
        CheckBox checkBoxWR = restarted.findViewById(R.id.checkBoxWR);
        assertTrue(checkBoxWR.isEnabled());
        ((CompoundButton) restarted.findViewById(R.id.switchW)).setChecked(false);
        assertFalse(checkBoxWR.isChecked());
        assertFalse(checkBoxWR.isEnabled());
        assertFalse(preferences().getBoolean("w", true));
        assertFalse(preferences().getBoolean("wr", true));
    }

    @Test
    public void nightModeItemSwitchesThemeAndStoresIt() {
        ActivityController<MainActivity> controller = start(false);
        assertFalse(isNight(controller.get()));
        shadowOf(controller.get()).clickMenuItem(R.id.action_nightmode);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(preferences().getBoolean("night_mode", false));
        assertTrue(isNight(controller.get()));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        awaitTask(controller.get());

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
        MainActivity activity = start(false).get();
        shadowOf(activity).clickMenuItem(R.id.action_support);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(activity.getString(R.string.support_link), intent.getDataString());
    }
}
