/*
 * Runs the Android launcher under Robolectric with a shadowed graphics layer and checks what it
 * does around the game. It covers startup logging and the runs flag, handing a notification prize
 * to the game once per when value, and string overrides. It also covers the rate dialog and
 * interstitial ads that big-win events trigger, the video ad and banner, the daily alarm, and the
 * notification setting read from the save. Most checks read the default SharedPreferences, the
 * Robolectric log by tag, shadow dialogs and the shadow alarm manager.
 */
package com.garralio.slots.vampire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.Json;
import com.garralio.slots.SlotsGame;
import com.garralio.slots.machine.config.PlayerData;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The Android launcher as the manifest starts it, with the game's GL thread idle. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAndroidGraphics.class, instrumentedPackages = "com.badlogic.gdx.backends.android")
public class AndroidLauncherTest {
    private ActivityController<AndroidLauncher> controller;

    @After
    public void finish() {
        // Takes any activity still running through its teardown callbacks; a test that has already
        // done so sets controller to null.
        if (controller != null) controller.pause().stop().destroy();
    }

    private AndroidLauncher launch(Intent intent) {
        // setup takes the activity through create, start, resume and visible before it is
        // returned.
        controller = Robolectric.buildActivity(AndroidLauncher.class, intent).setup();
        return controller.get();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static long logged(String tag, String text) {
        // Counts the log lines under a tag whose message contains the text; within one test the
        // counts grow with each event.
        return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.contains(text)).count();
    }

    private static SlotsGame game(AndroidLauncher launcher) {
        return (SlotsGame) launcher.getApplicationListener();
    }

    @Test
    public void launchShowsTheGameSendsTheScreenHitAndKeepsTheRunsFlag() {
        AndroidLauncher launcher = launch(null);
        // The content view's first child is the launcher's layout, and that layout's first child
        // must exist.
        ViewGroup layout = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertNotNull(layout.getChildAt(0));
        assertTrue(launcher.getApplicationListener() instanceof SlotsGame);
        assertEquals(1, logged("Analytics", "screen=com.garralio.slots.vampire.AndroidLauncher"));
        assertTrue(prefs().getBoolean("runs", false));

        launcher.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(launcher.isFinishing());
        controller.pause().stop().destroy();
        controller = null;
        // The default here is true, so the check fails unless destroying actually wrote false.
        assertFalse(prefs().getBoolean("runs", true));
    }

    @Test
    public void notificationPrizeIsHandedToTheGameOncePerWhen() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AndroidLauncher.class)
                .putExtra("what", "fs-10").putExtra("when", 1234L);
        // bonus is private, so it is read through reflection.
        java.lang.reflect.Field bonus = SlotsGame.class.getDeclaredField("bonus");
        bonus.setAccessible(true);

        assertEquals("fs-10", bonus.get(game(launch(intent))));
        assertEquals(1234L, prefs().getLong("lastPrize", 0));
        assertEquals(1, logged("Analytics", "notification_prize_accept"));
        controller.pause().stop().destroy();

        // A second launch with the same when value hands no prize: bonus is empty and the accept
        // event is not logged again.
        assertEquals("", bonus.get(game(launch(new Intent(intent)))));
        assertEquals(1, logged("Analytics", "notification_prize_accept"));
    }

    @Test
    public void gameStringsTakeTheHostsStringsAndAppName() {
        SlotsGame game = game(launch(null));
        HashMap<String, String> strings = new HashMap<>();
        strings.put("options_title", "Options");
        strings.put("welcome", "Welcome to APP_NAME");
        strings.put("minigame_stop", "STOP");
        // updateStrings rewrites the map in place. It replaces some values with the host's own,
        // fills in APP_NAME and leaves the others as given.
        game.listener.updateStrings(strings);
        assertEquals("Settings", strings.get("options_title"));
        assertEquals("Welcome to Vampire Slots", strings.get("welcome"));
        assertEquals("STOP", strings.get("minigame_stop"));
    }

    private void bigWin(SlotsGame game) {
        game.listener.gameEvent("megawin");
        // Idles the main looper so work the event posted to it runs before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bigWinsAreCountedAndTheRateDialogAsksAtTheTwentiethAndEveryFifth() {
        SlotsGame game = game(launch(null));
        // The counter is preset to 18: the next big win makes 19 with no dialog, and the one after
        // makes 20 and asks.
        prefs().edit().putInt("bigwin", 18).commit();
        bigWin(game);
        assertEquals(19, prefs().getInt("bigwin", 0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        bigWin(game);
        AlertDialog later = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Rate Vampire Slots", shadowOf(later).getTitle().toString());
        assertEquals("Later", later.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        // Later leaves nonag unset, so the dialog may ask again.
        later.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertFalse(prefs().getBoolean("nonag", false));

        ShadowAlertDialog.reset();
        // 24 becomes 25, the next multiple of five after twenty, so the dialog asks again.
        prefs().edit().putInt("bigwin", 24).commit();
        bigWin(game);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Rate starts an activity on the details address for this package and sets nonag.
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.garralio.slots.vampire", market.getDataString());
        assertTrue(prefs().getBoolean("nonag", false));

        ShadowAlertDialog.reset();
        // 29 becomes 30, a multiple of five, but nonag is now set, so no dialog appears.
        prefs().edit().putInt("bigwin", 29).commit();
        bigWin(game);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void neverStopsTheRateDialog() {
        SlotsGame game = game(launch(null));
        prefs().edit().putInt("bigwin", 19).commit();
        bigWin(game);
        // The negative button also sets nonag, which ends future asks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("nonag", false));
    }

    @Test
    public void interstitialShowsAtMostOnceInTwoMinutes() {
        SlotsGame game = game(launch(null));
        // the launch keeps it away for the first minute
        bigWin(game);
        assertEquals(0, logged("Ads", "interstitial"));
        // Setting lastinter just over two minutes back lets the next big win show one
        // interstitial; the third big win, right after it, shows none.
        prefs().edit().putLong("lastinter", System.currentTimeMillis() - 120001).commit();
        bigWin(game);
        assertEquals(1, logged("Ads", "interstitial"));
        bigWin(game);
        assertEquals(1, logged("Ads", "interstitial"));
    }

    @Test
    public void videoAdPlaysWithTheSoundSettingAndTheBannerIsAddedOnce() {
        AndroidLauncher launcher = launch(null);
        // The false passed here reaches the video ad as sound=false.
        game(launcher).listener.adTriggered(false);
        assertEquals(1, logged("Vungle", "sound=false"));
        assertEquals(1, logged("Analytics", "vungle"));

        ViewGroup layout = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The banner sits as the layout's second child, after the game.
        assertEquals(2, layout.getChildCount());
        AdView banner = (AdView) layout.getChildAt(1);
        // Loading an ad does not add the banner to the layout a second time.
        banner.loadAd(new AdRequest.Builder().build());
        assertEquals(2, layout.getChildCount());
    }

    @Test
    public void dailyAlarmIsSetOncePerIntervalWhileNotificationsAreOn() {
        launch(null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm is scheduled, aimed at NotificationService, and lastnoti records a
        // time for it.
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(1, set.size());
        assertEquals(NotificationService.class.getName(),
                shadowOf(set.get(0).operation).getSavedIntent().getComponent().getClassName());
        long lastnoti = prefs().getLong("lastnoti", 0);
        assertTrue(lastnoti > 0);
        controller.pause().stop().destroy();

        // A relaunch within the interval leaves lastnoti unchanged.
        launch(null);
        assertEquals(lastnoti, prefs().getLong("lastnoti", 0));
        controller.pause().stop().destroy();

        // With notifications off and lastnoti cleared, a launch sets no time, so lastnoti stays 0.
        prefs().edit().putLong("lastnoti", 0).putBoolean("notiEnabled", false).commit();
        launch(null);
        assertEquals(0, prefs().getLong("lastnoti", 0));
    }

    @Test
    public void resumeCopiesTheGamesNotificationSetting() throws Exception {
        PlayerData pd = new PlayerData();
        pd.notifications = false;
        // A save with notifications off, written in the same reversed Base64 JSON form that the
        // other tests decode.
        File save = new File(RuntimeEnvironment.getApplication().getFilesDir(), "save.dat");
        try (FileWriter out = new FileWriter(save)) {
            out.write(new StringBuilder(Base64Coder.encodeString(new Json().toJson(pd))).reverse().toString());
        }
        launch(null);
        // The default here is true, so the check fails unless resume actually wrote the save's
        // false into notiEnabled.
        assertFalse(prefs().getBoolean("notiEnabled", true));
    }
}
