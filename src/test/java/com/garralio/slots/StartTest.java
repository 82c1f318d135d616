/*
 * Checks what the game shows and keeps from start-up. It covers the loading screen, the machine's
 * layout, font lookup under a skin postfix, first-run setup for a new player, the encoded save
 * file, and the launch actions passed as GameRunner's first argument. Runners built with
 * GameRunner.player() start with the preset player, and those without it start as a new player.
 * Each test owns its own runner, which stop shuts down afterwards.
 */
package com.garralio.slots;

import static com.garralio.slots.GameRunner.click;
import static com.garralio.slots.GameRunner.named;
import static com.garralio.slots.GameRunner.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Base64Coder;
import com.garralio.slots.machine.config.PlayerData;
import com.garralio.slots.mingame.BaseMinigame;
import com.garralio.slots.util.AssetMan;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;

/** Start, first run, saved state and launch actions. */
public class StartTest {
    private GameRunner runner;

    @After
    public void stop() {
        if (runner != null) runner.stop();
    }

    @Test
    public void startShowsTheMachineWithReelsButtonsLabelsAndAvatar() {
        runner = new GameRunner("", GameRunner.player());
        MachineScreen m = runner.machine();
        // the loading screen, as the game starts it, shows "Loading" with a dot more each 30 frames
        SlotsGame parent = new SlotsGame("") {
            @Override
            public void assetsLoaded() {
            }
        };
        LoadingScreen loading = runner.call(() -> new LoadingScreen(parent, new AssetMan()));
        // Each poll renders one frame; the label exists only after rendering has created it, and
        // the wait allows up to 10 seconds.
        runner.await(() -> {
            loading.render(0.02f);
            return loading.label != null;
        }, 10000);
        runner.run(() -> {
            assertEquals("Loading.", loading.label.getText().toString());
            // Sixty frames at one dot per 30 frames add two dots, so "Loading." becomes
            // "Loading...".
            for (int i = 0; i < 60; i++) loading.render(0.02f);
            assertEquals("Loading...", loading.label.getText().toString());
        });
        runner.run(() -> {
            for (String name : new String[] {"spin", "betUp", "betDown", "mute", "paylines", "leaders", "options",
                    "bet", "credits", "won", "level", "machineText", "playerName", "levelBar", "avatar"}) {
                assertNotNull(name, named(m, name));
            }
            assertNotNull(showing(m.getRoot(), m.assetMan.getDrawable("background")));
            // The 1000 starting credits are shown with a thousands separator.
            assertEquals("1,000", ((Label) named(m, "credits")).getText().toString());
            assertEquals("Level 1", ((Label) named(m, "level")).getText().toString());
            assertEquals("Tester", ((Label) named(m, "playerName")).getText().toString());
            int[][] reels = m.reelManager.getShowingReels();
            // Five reels, each showing four symbols.
            assertEquals(5, reels.length);
            assertEquals(4, reels[0].length);
        });
    }

    @Test
    public void fontsAreFetchedUnderTheSkinPostfixTheyWereLoadedWith() throws Exception {
        runner = new GameRunner("", GameRunner.player());
        // a skin whose fonts carry the postfix "-hd"
        Path skin = Files.createDirectories(Files.createTempDirectory("skin").resolve("skin"));
        for (File f : new File(AssetMan.ASSET_FOLDER + "skin").listFiles()) {
            Files.copy(f.toPath(), skin.resolve(f.getName().replace(".fnt", "-hd.fnt")));
        }
        String folder = AssetMan.ASSET_FOLDER;
        // ASSET_FOLDER and skinPostfix are static, so they are restored in finally to keep other
        // tests on the real assets.
        AssetMan.ASSET_FOLDER = skin.getParent() + "/";
        AssetMan.skinPostfix = "-hd";
        try {
            runner.run(() -> {
                AssetMan assetMan = new AssetMan();
                // finishLoading blocks until every queued asset has loaded, so the lookup below
                // finds the fonts.
                assetMan.assetManager.finishLoading();
                // Only -hd fonts exist in this folder, so a non-null font shows the lookup used
                // the same postfix the fonts were loaded with.
                assertNotNull(assetMan.getLabelStyle("haunted-house-64", "FF0000").font);
            });
        } finally {
            AssetMan.ASSET_FOLDER = folder;
            AssetMan.skinPostfix = "";
        }
    }

    @Test
    public void newPlayerGetsAnIdAndCreditsThenTheWelcomeAndAWinEffect() {
        runner = new GameRunner("");
        MachineScreen m = runner.machine();
        runner.run(() -> {
            // A new player gets a generated id of 32 characters.
            assertEquals(32, m.creditManager.playerData.id.length());
            assertEquals(1000, m.creditManager.playerData.credits);
            assertEquals(MachineScreen.MODE_FIRSTRUN, m.getMode());
            // Clicking the welcome effect pays the first-run credits as a win.
            click(showing(m.getRoot(), m.assetMan.getDrawable("common/effect/welcome")));
            // 1000 won on a bet of 1 is a mega big win
            assertEquals(MachineScreen.MODE_MEGABIGWIN_EFFECT, m.getMode());
            assertNotNull(showing(m.getRoot(), m.assetMan.getDrawable("common/effect/megabigwin")));
        });
        // The effect ends on its own within 8 seconds, and the credits are still 1000 afterwards.
        runner.await(() -> m.getMode() == MachineScreen.MODE_NORMAL, 8000);
        assertTrue(runner.call(() -> m.creditManager.playerData.credits == 1000));
    }

    @Test
    public void playerDataIsSavedEncodedAndLoadedAtTheNextStart() throws Exception {
        runner = new GameRunner("");
        MachineScreen m = runner.machine();
        String id = runner.call(() -> {
            m.creditManager.playerData.name = "Saver";
            m.creditManager.playerData.credits = 1234;
            return m.creditManager.playerData.id;
        });
        // Stops the game but leaves the save file in place for the next runner.
        runner.stopKeepingSave();
        String saved = new String(Files.readAllBytes(GameRunner.SAVE.toPath()), "UTF-8");
        // The save is a reversed Base64 string; undoing both steps shows the player id inside.
        assertTrue(Base64Coder.decodeString(new StringBuilder(saved).reverse().toString()).contains(id));

        // GameRunner.again starts from the kept save instead of from a fresh player.
        runner = GameRunner.again("");
        MachineScreen again = runner.machine();
        runner.run(() -> {
            PlayerData pd = again.creditManager.playerData;
            assertEquals(id, pd.id);
            assertEquals("Saver", pd.name);
            assertEquals(1234, pd.credits);
            // a known player gets no first-run welcome
            assertEquals(MachineScreen.MODE_NORMAL, again.getMode());
        });
    }

    @Test
    public void launchActionFreeSpinsIsQueuedOnce() {
        runner = new GameRunner("fs-10", GameRunner.player());
        MachineScreen m = runner.machine();
        runner.run(() -> {
            assertEquals(10, m.freeSpinCount);
            assertEquals(MachineScreen.MODE_FREE_SPINS_EFFECT, m.getMode());
            // Calling show again does not queue the launch action a second time, so the count
            // stays at 10.
            m.show();
            assertEquals(10, m.freeSpinCount);
        });
    }

    @Test
    public void launchActionGiftShowsThePrizeDialog() {
        runner = new GameRunner("gift", GameRunner.player());
        MachineScreen m = runner.machine();
        // Mode is read through runner.call, as all game state in these tests is.
        assertEquals(MachineScreen.MODE_PRIZE_DIALOG, (int) runner.call(m::getMode));
    }

    @Test
    public void launchActionMinigameStartsOne() {
        runner = new GameRunner("minigame", GameRunner.player());
        runner.await(() -> runner.game.getScreen() instanceof BaseMinigame, 5000);
    }
}
