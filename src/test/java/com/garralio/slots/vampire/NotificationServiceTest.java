/*
 * Robolectric tests for NotificationService, which is run just by creating it: the posted helper
 * writes the two preferences it reads, creates the service and returns the shadow notification
 * manager to inspect. A notification should appear only when "runs" is false and "notiEnabled" is
 * true, and its tap intent should open AndroidLauncher with the prize kind in "what".
 */
package com.garralio.slots.vampire;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The bonus notification that the daily alarm starts. */
@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {

    private static ShadowNotificationManager posted(boolean runs, boolean enabled) {
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the service sees both values when create() runs on the next
        // line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("runs", runs).putBoolean("notiEnabled", enabled).commit();
        Robolectric.buildService(NotificationService.class).create();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void postsARandomBonusFromMachineJsonWhileTheGameIsNotRunning() {
        Context app = RuntimeEnvironment.getApplication();
        Map<String, String> texts = new HashMap<>();
        // The prize is random, so posting repeats until three distinct "what" values are seen or
        // 60 tries pass.
        for (int i = 0; i < 60 && texts.size() < 3; i++) {
            ShadowNotificationManager manager = posted(false, true);
            // one notification, replaced each time
            assertEquals(1, manager.size());
            Notification n = manager.getAllNotifications().get(0);
            assertEquals("Vampire Slots", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
            Intent intent = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(AndroidLauncher.class.getName(), intent.getComponent().getClassName());
            // A missing "when" extra reads as 0 and fails the check.
            assertTrue(intent.getLongExtra("when", 0) > 0);
            // untapped, the intent of the last post carries the prize that its text names
            texts.put(intent.getStringExtra("what"), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        }
        // texts.get gives null for a prize kind never drawn, so these checks fail if the loop saw
        // other kinds.
        assertEquals(app.getString(R.string.noti_minigame), texts.get("minigame"));
        assertEquals(app.getString(R.string.noti_gift), texts.get("gift"));
        assertEquals("10 free spins are waiting for you!", texts.get("fs-10"));
    }

    @Test
    public void postsNothingWhileTheGameRuns() {
        assertEquals(0, posted(true, true).size());
    }

    @Test
    public void postsNothingWithNotificationsOff() {
        assertEquals(0, posted(false, false).size());
    }
}
