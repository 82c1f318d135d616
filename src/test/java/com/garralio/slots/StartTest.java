package com.garralio.slots;

import static com.garralio.slots.GameRunner.click;
import static com.garralio.slots.GameRunner.named;
import static com.garralio.slots.GameRunner.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.ui.Label;

import org.junit.After;
import org.junit.Test;

/** G1 start and G2 first run. */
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
        runner.run(() -> {
            for (String name : new String[] {"spin", "betUp", "betDown", "mute", "paylines", "leaders", "options",
                    "bet", "credits", "won", "level", "machineText", "playerName", "levelBar", "avatar"}) {
                assertNotNull(name, named(m, name));
            }
            assertNotNull(showing(m.getRoot(), m.assetMan.getDrawable("background")));
            assertEquals("1,000", ((Label) named(m, "credits")).getText().toString());
            assertEquals("Level 1", ((Label) named(m, "level")).getText().toString());
            assertEquals("Tester", ((Label) named(m, "playerName")).getText().toString());
            int[][] reels = m.reelManager.getShowingReels();
            assertEquals(5, reels.length);
            assertEquals(4, reels[0].length);
        });
    }

    @Test
    public void newPlayerGetsAnIdAndCreditsThenTheWelcomeAndAWinEffect() {
        runner = new GameRunner("");
        MachineScreen m = runner.machine();
        runner.run(() -> {
            assertEquals(32, m.creditManager.playerData.id.length());
            assertEquals(1000, m.creditManager.playerData.credits);
            assertEquals(MachineScreen.MODE_FIRSTRUN, m.getMode());
            click(showing(m.getRoot(), m.assetMan.getDrawable("common/effect/welcome")));
            // 1000 won on a bet of 1 is a mega big win
            assertEquals(MachineScreen.MODE_MEGABIGWIN_EFFECT, m.getMode());
            assertNotNull(showing(m.getRoot(), m.assetMan.getDrawable("common/effect/megabigwin")));
        });
        runner.await(() -> m.getMode() == MachineScreen.MODE_NORMAL, 8000);
        assertTrue(runner.call(() -> m.creditManager.playerData.credits == 1000));
    }
}
