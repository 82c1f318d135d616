/*
 * Drives the machine's other screens through a GameRunner: paylines, leaderboard, profile and
 * options. Each test starts a runner with the preset player and opens a screen by pressing a
 * machine button. It waits until the game's screen has the expected type, then inspects and clicks
 * actors inside runner.run blocks and waits for the same machine screen to come back. The
 * leaderboard test runs a local HttpServer and points the game at it through the slots.leaderboard
 * system property, which stop clears after every test.
 */
package com.garralio.slots;

import static com.garralio.slots.GameRunner.click;
import static com.garralio.slots.GameRunner.named;
import static com.garralio.slots.GameRunner.showing;
import static com.garralio.slots.GameRunner.textButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.garralio.slots.machine.config.PlayerData;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Paylines, leaders, profile and options screens. */
public class ScreensTest {
    /**
     * Created by start in each test; stays null if a test fails before start, which stop checks
     * for.
     */
    private GameRunner runner;
    private MachineScreen m;

    @After
    public void stop() {
        if (runner != null) runner.stop();
        // Cleared after each test so a later start does not pick up the server address that the
        // leaders test set.
        System.clearProperty("slots.leaderboard");
    }

    private void start() {
        // An empty launch action and the preset player, whose name the tests below read as Tester.
        runner = new GameRunner("", GameRunner.player());
        m = runner.machine();
    }

    /**
     * Runs the trigger through the runner, then polls for up to 5 seconds until the game's screen
     * is an instance of type, and returns it cast to that type.
     */
    private <T> T open(Class<T> type, Runnable how) {
        runner.run(how);
        runner.await(() -> type.isInstance(runner.game.getScreen()), 5000);
        return type.cast(runner.screen());
    }

    private void backToMachine() {
        // Compares by identity, so it waits for the very MachineScreen this test started with, for
        // up to 2 seconds.
        runner.await(() -> runner.game.getScreen() == m, 2000);
    }

    /**
     * Depth-first search that recurses into every nested Group, such as tables and windows, so
     * labels anywhere below the given group are found.
     */
    private static List<Label> labels(Group group) {
        List<Label> found = new ArrayList<>();
        for (Actor a : group.getChildren()) {
            if (a instanceof Label) found.add((Label) a);
            if (a instanceof Group) found.addAll(labels((Group) a));
        }
        return found;
    }

    private static Label label(Group group, String text) {
        // Matches the whole text exactly and returns the first hit, or null if no label matches.
        for (Label l : labels(group)) if (l.getText().toString().equals(text)) return l;
        return null;
    }

    @Test
    public void paylinesScreenShowsPayoutsThenTheDrawnPaylines() {
        start();
        PaylineScreen ps = open(PaylineScreen.class, () -> m.buttonPressed("paylines"));
        runner.run(() -> {
            assertTrue(named(ps, "reel-0").isVisible());
            // Each payout label shows the symbol count, then the bet multiple, with × written as
            // U+00D7.
            assertEquals("3\u00d7=bet\u00d75", ((Label) named(ps, "reel-label-0-2")).getText().toString());
            assertEquals("5\u00d7=bet\u00d71000", ((Label) named(ps, "reel-label-7-4")).getText().toString());
            assertEquals("SCATTER: 3 or more anywhere give 10 free spins",
                    ((Label) named(ps, "reel-label-8")).getText().toString());
            // The next button has no name, so it is found by its drawable; clicking it hides the
            // payouts page and shows the Paylines page.
            click(showing(ps.getRoot(), m.assetMan.getDrawable("common/buttons/next-button")));
            assertFalse(named(ps, "reel-0").isVisible());
            assertTrue(label(ps.getRoot(), "Paylines").isVisible());
            ps.render(0.02f);
            // a machine with fewer paylines draws only those
            int[][] all = m.creditManager.winConfig.paylines;
            // Cuts the set to its first 20 paylines for one render, and restores it in finally so
            // later steps see the full set even if rendering throws.
            m.creditManager.winConfig.paylines = java.util.Arrays.copyOf(all, 20);
            try {
                ps.render(0.02f);
            } finally {
                m.creditManager.winConfig.paylines = all;
            }
            // Back returns from the Paylines page to the payouts page, which makes reel-0 visible
            // again.
            click(showing(ps.getRoot(), m.assetMan.getDrawable("common/buttons/back-button")));
            assertTrue(named(ps, "reel-0").isVisible());
            click(showing(ps.getRoot(), m.assetMan.getDrawable("common/buttons/close")));
        });
        backToMachine();
        PaylineScreen again = open(PaylineScreen.class, () -> m.buttonPressed("paylines"));
        // The Android back key closes a second paylines screen just as the close button closed the
        // first.
        runner.run(() -> again.keyUp(Input.Keys.BACK));
        backToMachine();
    }

    /**
     * Posts a player record to the leaderboard server in the game's encoding: JSON, then Base64,
     * then the characters reversed. The test fails unless the server answers 200.
     */
    private static void submit(String server, String id, String name, long credits) throws Exception {
        PlayerData pd = new PlayerData();
        pd.id = id;
        pd.name = name;
        pd.credits = credits;
        Json json = new Json();
        json.setOutputType(JsonWriter.OutputType.json);
        byte[] body = new StringBuilder(Base64Coder.encodeString(json.toJson(pd))).reverse().toString().getBytes("UTF-8");
        HttpURLConnection c = (HttpURLConnection) new URL(server + "submit").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void leadersComeFromTheServerWithThePlayerAtTheirRank() throws Exception {
        HttpServer server = leaderboard.LeaderboardServer.start(0);
        try {
            String url = "http://localhost:" + server.getAddress().getPort() + "/";
            // Five rich players with 2000 to 6000 credits and seven poor ones with 10 to 70
            // credits. The preset player, with 1000 credits, therefore ranks 6th, behind the five
            // rich ones.
            for (int i = 1; i <= 5; i++) submit(url, "rich" + i, "Rich " + i, 1000 + i * 1000);
            for (int i = 1; i <= 7; i++) submit(url, "poor" + i, "Poor " + i, i * 10);
            // Set before start so the game reads this server's address when it starts.
            System.setProperty("slots.leaderboard", url);
            start();
            // the start submits the player: the rank pops in and the leaders load
            runner.await(() -> m.leaderboards != null, 5000);
            runner.run(() -> {
                assertEquals(6, m.lastRank);
                assertNotNull(label((Group) named(m, "rankWin"), "Your rank: 6"));
                // Ten rows are returned out of thirteen entries. Each row holds the name and then
                // the credits as strings, so Rich 5 with 6000 comes first.
                assertEquals(10, m.leaderboards.length);
                assertEquals("Rich 5", m.leaderboards[0][0]);
                assertEquals("6000", m.leaderboards[0][1]);
            });
            LeadersScreen ls = open(LeadersScreen.class, () -> m.buttonPressed("leaders"));
            runner.run(() -> {
                assertNotNull(label(ls.getRoot(), "1. "));
                assertNotNull(label(ls.getRoot(), "Rich 5"));
                assertNotNull(label(ls.getRoot(), "10. "));
                Label own = label(ls.getRoot(), "6. ");
                // The player's own row, at rank 6, is drawn in FF3333, which sets it apart from
                // the other rows.
                assertEquals(Color.valueOf("FF3333"), own.getStyle().fontColor);
                assertNotNull(label(ls.getRoot(), "Tester"));
                click(showing(ls.getRoot(), m.assetMan.getDrawable("common/buttons/close")));
            });
            backToMachine();
            open(LeadersScreen.class, () -> m.buttonPressed("leaders"));
            runner.run(() -> ls.keyUp(Input.Keys.BACK));
            backToMachine();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void profileNameAndAvatarShowOnTheMachine() {
        start();
        ProfileScreen ps = open(ProfileScreen.class, () -> click(named(m, "avatar")));
        runner.run(() -> {
            TextField field = null;
            // Takes the last TextField among the stage's top-level actors.
            for (Actor a : ps.getActors()) if (a instanceof TextField) field = (TextField) a;
            assertEquals("Tester", field.getText());
            field.setText("");
            ps.setKeyboardFocus(field);
            // Typing goes through the stage's keyTyped with keyboard focus on the field, just as
            // real key input does.
            for (char c : "Neo".toCharArray()) ps.keyTyped(c);
            // The avatar buttons are named by their index.
            click(named(ps, "3"));
            assertNotNull(showing(ps.getRoot(), m.assetMan.getDrawable("common/avatars/3")));
            // Leaving with back applies the new name and avatar, as the checks on the machine
            // below show.
            ps.keyUp(Input.Keys.BACK);
        });
        backToMachine();
        runner.run(() -> {
            assertEquals("Neo", m.creditManager.playerData.name);
            assertEquals("Neo", ((Label) named(m, "playerName")).getText().toString());
            assertEquals(m.assetMan.getDrawable("common/avatars/3"), ((Image) named(m, "avatar")).getDrawable());
        });
    }

    @Test
    public void optionsAndMuteButtonsSetSoundAndNotifications() {
        start();
        runner.run(() -> {
            m.buttonPressed("options");
            Window options = null;
            for (Actor a : m.getActors()) {
                // The options dialog is found among the top-level actors by its window title.
                if (a instanceof Window && ((Window) a).getTitleLabel().getText().toString().equals("Options")) options = (Window) a;
            }
            CheckBox sound = null, notify = null;
            for (Actor a : options.getChildren()) {
                if (a instanceof CheckBox && ((CheckBox) a).getText().toString().equals("Sound")) sound = (CheckBox) a;
                if (a instanceof CheckBox && ((CheckBox) a).getText().toString().equals("Notifications")) notify = (CheckBox) a;
            }
            assertTrue(sound.isChecked());
            // Unchecking Sound turns sound effects off and swaps mute for unmute right away,
            // before Save is pressed.
            click(sound);
            assertFalse(m.getSfx());
            assertFalse(named(m, "mute").isVisible());
            assertTrue(named(m, "unmute").isVisible());
            click(notify);
            assertFalse(m.creditManager.playerData.notifications);
            click(textButton(options, "Save"));
            // Save removes the options window from the stage.
            assertNull(options.getParent());

            // The unmute and mute buttons toggle sound effects and swap visibility with each
            // other.
            click(named(m, "unmute"));
            assertTrue(m.getSfx());
            assertTrue(named(m, "mute").isVisible());
            click(named(m, "mute"));
            assertFalse(m.getSfx());
        });
    }
}
