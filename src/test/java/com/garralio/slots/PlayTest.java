/*
 * Drives the running game through GameRunner and checks the machine screen's play rules from the
 * outside. Each test starts a game with a returning player saved in save.dat, then presses buttons
 * or calls the machine's handlers directly, such as rollStopped with a chosen grid, and checks
 * credits, bet, free spins, modes and the actors put on the stage. Checks that read or change game
 * state run inside runner.run or runner.call on the render thread, and runner.await polls between
 * them until timed steps such as reel stops or effects are over. The @After hook stops the game
 * and deletes save.dat, so tests share no progress.
 */
package com.garralio.slots;

import static com.garralio.slots.GameRunner.click;
import static com.garralio.slots.GameRunner.lineGrid;
import static com.garralio.slots.GameRunner.losingGrid;
import static com.garralio.slots.GameRunner.named;
import static com.garralio.slots.GameRunner.showing;
import static com.garralio.slots.GameRunner.textButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.garralio.slots.actor.ReelManager;
import com.garralio.slots.machine.config.PlayerData;
import com.garralio.slots.machine.config.ReelConfig;
import com.garralio.slots.mingame.BaseMinigame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Spin, bet, level up, special icons, win effects, powerup and gift. */
public class PlayTest {
    /**
     * Icon indices as grid values for rollStopped; losingGrid fills cells with 1 to 5, so these
     * special icons never clash with its background.
     */
    private static final int SCATTER = 8, DOUBLE = 9, DIAMONDS = 10, MINIGAME = 11;

    /**
     * Replaced by each test's start; m is that game's machine screen, read and changed directly on
     * the render thread.
     */
    private GameRunner runner;
    private MachineScreen m;

    @After
    public void stop() {
        // runner stays null if start never ran or GameRunner's constructor threw; stop() ends the
        // app and deletes save.dat.
        if (runner != null) runner.stop();
    }

    private void start(PlayerData pd) {
        // An empty action opens the machine itself; the constructor writes pd to save.dat and
        // waits until the loading screen has gone.
        runner = new GameRunner("", pd);
        // machine() gives null if the current screen is not a MachineScreen.
        m = runner.machine();
    }

    private String text(String label) {
        // Finds the label by actor name at any depth; a missing name ends in a
        // NullPointerException at getText.
        return ((Label) named(m, label)).getText().toString();
    }

    /** Only the regular icons come up, so no special effect interrupts. */
    private void regularIconsOnly() {
        // Setting odds to 0 on every icon with a non-empty specialType leaves only regular icons
        // for random rolls; the change lasts for the rest of this game.
        for (ReelConfig.ReelIcon icon : m.machineData.reelConfig.reelIcons) {
            if (!icon.specialType.equals("")) icon.odds = 0;
        }
    }

    @Test
    public void spinPaysTheBetRollsStopsAndScores() {
        start(GameRunner.player());
        // All of this block runs as one render-thread task, so no frame acts between the spin
        // press and the checks after it.
        runner.run(() -> {
            regularIconsOnly();
            m.buttonPressed("spin");
            // The player starts with 1000 credits at bet 1, so one paid spin leaves 999.
            assertEquals(999, m.creditManager.playerData.credits);
            assertEquals(ReelManager.STATE_ROLLING, m.reelManager.getState());
            assertEquals("Playing 40 lines", text("machineText"));
            // (max bet index 1 + 1) diamonds per paid spin, flying to the bar
            assertEquals(2, m.creditManager.playerData.diamonds);
            // The flying diamond is an actor named smalldiamond on the machine's stage.
            assertNotNull(named(m, "smalldiamond"));
        });
        // the reels stop by themselves
        runner.await(() -> m.reelManager.getState() == ReelManager.STATE_SHOWING, 8000);
        runner.run(() -> {
            PlayerData pd = m.creditManager.playerData;
            // Credits after the stop are the 999 left after paying plus whatever the random grid
            // won, which may be 0.
            assertEquals(999 + pd.won, pd.credits);
            // The labels group digits as %,d does in the default locale, such as 1,005.
            assertEquals(String.format("%,d", pd.won), text("won"));
            assertEquals(String.format("%,d", pd.credits), text("credits"));
        });
        // Waits out any effect the random win started, so the next presses reach an idle machine.
        runner.await(() -> m.getMode() == MachineScreen.MODE_NORMAL, 15000);
        runner.run(() -> {
            // Both presses fall in one task, so the reels are still rolling when the second
            // arrives.
            m.buttonPressed("spin");
            m.buttonPressed("spin");
            // a second press stops them
            assertEquals(ReelManager.STATE_STOPPING, m.reelManager.getState());
        });
        runner.await(() -> m.reelManager.getState() == ReelManager.STATE_SHOWING, 8000);
        // Both spins were paid ones; call gives back a boxed value, hence the cast.
        assertEquals(2, (int) runner.call(() -> m.creditManager.playerData.totalSpins));
    }

    @Test
    public void winningLinesAreScoredAndShown() {
        start(GameRunner.player());
        runner.run(() -> {
            // rollStopped takes the grid as the stopped reels would report it, skipping the random
            // roll; lineGrid(0, 3) puts icon 0 on the first three cells of payline 18.
            m.rollStopped(lineGrid(0, 3));
            // icon 1 three in a row pays bet x 5
            assertEquals(5, m.creditManager.playerData.won);
            // The win goes onto the starting 1000 at once, and the machine text names the total of
            // all winning lines.
            assertEquals(1005, m.creditManager.playerData.credits);
            assertEquals("Total win: 5", text("machineText"));
            assertEquals(ReelManager.STATE_SHOWING, m.reelManager.getState());
        });
    }

    @Test
    public void betChangesWithinTheLevelsMaximumAndNotWhileRolling() {
        start(GameRunner.player());
        runner.run(() -> {
            // One step up takes the bet from 1 to 2, updates the bet label and adds a betChange
            // actor.
            m.buttonPressed("betUp");
            assertEquals(2, m.creditManager.playerData.bet);
            assertEquals("2", text("bet"));
            assertNotNull(named(m, "betChange"));
            m.buttonPressed("betUp");
            // level 1 allows bet index 1 at most
            assertEquals(2, m.creditManager.playerData.bet);
            // Lowering stops at the first bet: two presses from 2 leave 1.
            m.buttonPressed("betDown");
            m.buttonPressed("betDown");
            assertEquals(1, m.creditManager.playerData.bet);
            // Once the reels roll, betUp is ignored and the bet stays 1.
            m.buttonPressed("spin");
            m.buttonPressed("betUp");
            assertEquals(1, m.creditManager.playerData.bet);
        });
    }

    /** Counts the ads that the game asks its host for. */
    private List<Boolean> countAds() {
        // The list is filled and read on the render thread; each entry is the withSound flag of
        // one ad request.
        List<Boolean> ads = new ArrayList<>();
        // This listener takes the host's place, so game events and string updates go nowhere for
        // the rest of the test.
        runner.game.listener = new SlotsGame.GameEvent() {
            public void gameEvent(String event) {
            }

            public void adTriggered(boolean withSound) {
                ads.add(withSound);
            }

            public void updateStrings(HashMap<String, String> strings) {
            }
        };
        return ads;
    }

    @Test
    public void levelUpShowsTheDialogAndOkPaysBothPrizes() {
        PlayerData pd = GameRunner.player();
        // 98 plus the 2 diamonds of one paid spin reaches 100, the level-2 threshold that
        // RulesTest also shows.
        pd.diamonds = 98;
        start(pd);
        List<Boolean> ads = countAds();
        runner.run(() -> {
            regularIconsOnly();
            m.buttonPressed("spin");
            // The level rises in the spin press itself; the dialog only comes once the roll and
            // its effects are over, hence the long wait.
            assertEquals(2, m.creditManager.playerData.level);
        });
        runner.await(() -> m.getMode() == MachineScreen.MODE_LEVELUP_DIALOG, 20000);
        runner.run(() -> {
            List<String> texts = new ArrayList<>();
            // Only the stage's top-level actors are scanned; labels nested in groups are not seen.
            for (Actor a : m.getActors()) if (a instanceof Label) texts.add(((Label) a).getText().toString());
            assertTrue(texts.toString(), texts.contains("2"));
            assertTrue(texts.toString(), texts.contains("150 credits"));
            assertTrue(texts.toString(), texts.contains("5 free spins"));
            // showing finds buttons by the drawable they display, so no actor names are needed.
            Actor minigame = showing(m.getRoot(), m.assetMan.getDrawable("common/level-up/minigame-button"));
            // unlocked by the first tap alone: one ad, one minigame
            click(minigame);
            click(minigame);
            assertEquals(1, ads.size());
            long credits = m.creditManager.playerData.credits;
            // OK pays the 150 credits and the 5 free spins together, then goes to the minigame the
            // tap unlocked instead of back to normal play.
            click(showing(m.getRoot(), m.assetMan.getDrawable("common/level-up/ok-button")));
            assertEquals(credits + 150, m.creditManager.playerData.credits);
            assertEquals(5, m.freeSpinCount);
            assertEquals(MachineScreen.MODE_MINIGAME, m.getMode());
        });
        // The mode changes within the task; the screen switch is awaited since it need not have
        // happened by then.
        runner.await(() -> runner.game.getScreen() instanceof BaseMinigame, 5000);
    }

    @Test
    public void scattersGiveFreeSpinsThatRunByThemselves() {
        start(GameRunner.player());
        runner.run(() -> {
            int[][] grid = losingGrid();
            // One scatter each in columns 0, 2 and 4, on different rows.
            grid[0][0] = grid[2][2] = grid[4][3] = SCATTER;
            m.rollStopped(grid);
            // Three scatters give 10 free spins and start their effect first.
            assertEquals(10, m.freeSpinCount);
            assertEquals(MachineScreen.MODE_FREE_SPINS_EFFECT, m.getMode());
            assertNotNull(showing(m.getRoot(), m.assetMan.getDrawable("common/free-spins/free-spins-bg")));
            assertNotNull(named(m, "reeleffect"));
        });
        // After the effect the first free spin starts by itself, taking the count from 10 to 9.
        runner.await(() -> m.getMode() == MachineScreen.MODE_FREE_SPIN, 6000);
        runner.run(() -> {
            assertEquals(9, m.freeSpinCount);
            assertEquals(ReelManager.STATE_ROLLING, m.reelManager.getState());
            // free spins cost nothing
            assertEquals(1000, m.creditManager.playerData.credits);
            assertEquals("Free spins left: 9", text("machineText"));
        });
    }

    @Test
    public void aWinBeforeFreeSpinsIsCreditedOnce() {
        start(GameRunner.player());
        long[] paid = new long[1];
        runner.run(() -> {
            regularIconsOnly();
            // A single free spin keeps the wait short, and with regular icons only its grid starts
            // no special effect.
            m.machineData.machineConfig.freeSpinsFromScatters = 1;
            int[][] grid = lineGrid(0, 3);
            // The scatters sit on the top row of columns 0, 2 and 4, off payline 18's cells, so
            // the three-icon line still pays.
            grid[0][3] = grid[2][3] = grid[4][3] = SCATTER;
            m.rollStopped(grid);
            assertTrue(m.creditManager.playerData.won > 0);
            // paid keeps the credits after this grid's win; the one-cell array lets the lambda
            // write it.
            paid[0] = m.creditManager.playerData.credits;
        });
        // the one free spin rolls and stops by itself; only its own win is added
        runner.await(() -> m.creditManager.playerData.totalFreeSpins == 1
                && m.reelManager.getState() == ReelManager.STATE_SHOWING, 20000);
        // lastwon is the free spin's own win, so the credits grew by that alone and the first win
        // was not paid again.
        runner.run(() -> assertEquals(paid[0] + m.creditManager.playerData.lastwon, m.creditManager.playerData.credits));
    }

    @Test
    public void twoScattersGiveNothing() {
        start(GameRunner.player());
        runner.run(() -> {
            int[][] grid = losingGrid();
            grid[0][0] = grid[2][2] = SCATTER;
            // Two scatters stay below the three that pay: no free spins, and the machine goes
            // straight back to normal mode.
            m.rollStopped(grid);
            assertEquals(0, m.freeSpinCount);
            assertEquals(MachineScreen.MODE_NORMAL, m.getMode());
        });
    }

    @Test
    public void doubleShows2XAndDoublesTheWin() {
        start(GameRunner.player());
        runner.run(() -> {
            int[][] grid = lineGrid(0, 3);
            // The double icon is on the top row of the last column, off the winning line, and
            // still doubles its pay: 5 becomes 10.
            grid[4][3] = DOUBLE;
            m.rollStopped(grid);
            assertEquals(10, m.creditManager.playerData.won);
            assertEquals(1010, m.creditManager.playerData.credits);
            boolean label2x = false;
            // Looks for a top-level label reading 2X.
            for (Actor a : m.getActors()) label2x |= a instanceof Label && ((Label) a).getText().toString().equals("2X");
            assertTrue(label2x);
        });
    }

    @Test
    public void diamondIconsShowAmountsThatFlyToTheBar() {
        start(GameRunner.player());
        runner.run(() -> {
            int[][] grid = losingGrid();
            // One diamond icon in the middle of column 2, with nothing else winning.
            grid[2][2] = DIAMONDS;
            m.rollStopped(grid);
            assertEquals(MachineScreen.MODE_DIAMOND_FLY, m.getMode());
            int amount = Integer.parseInt(((Label) named(m, "reeleffect-amount")).getText().toString());
            // The amount is random, but a multiple of 10 and at least 10.
            assertTrue(amount >= 10 && amount % 10 == 0);
            // The player had no diamonds before, so the total is the amount itself.
            assertEquals(amount, m.creditManager.playerData.diamonds);
            assertNotNull(named(m, "smalldiamond"));
        });
        runner.await(() -> m.getMode() == MachineScreen.MODE_NORMAL, 5000);
    }

    @Test
    public void minigameIconStartsAMinigame() {
        start(GameRunner.player());
        runner.run(() -> {
            int[][] grid = losingGrid();
            // One minigame icon, at column 1 row 1, is enough to open a minigame.
            grid[1][1] = MINIGAME;
            m.rollStopped(grid);
        });
        runner.await(() -> runner.game.getScreen() instanceof BaseMinigame, 5000);
    }

    @Test
    public void winEffectTierFollowsWonPerBet() {
        start(GameRunner.player());
        // Pairs of win and expected mode at bet 10, so 290 is 29 per bet; the cases sit on both
        // sides of each tier's edge: 29 none, 30 and 50 big win, 51 and 200 mega win, 201 megabig
        // win.
        int[][] cases = {{290, 0}, {300, MachineScreen.MODE_BIGWIN_EFFECT}, {500, MachineScreen.MODE_BIGWIN_EFFECT},
                {510, MachineScreen.MODE_MEGAWIN_EFFECT}, {2000, MachineScreen.MODE_MEGAWIN_EFFECT},
                {2010, MachineScreen.MODE_MEGABIGWIN_EFFECT}};
        runner.run(() -> {
            m.creditManager.playerData.bet = 10;
            for (int[] c : cases) {
                // won is reset so each case's tier comes from its own win alone.
                m.creditManager.playerData.won = 0;
                m.minigameWin(c[0]);
                // A 0 in a case stands for normal mode.
                assertEquals("won " + c[0], c[1] == 0 ? MachineScreen.MODE_NORMAL : c[1], m.getMode());
            }
            // The image of each tier's effect is still on the stage after the loop, so all three
            // are found.
            assertNotNull(showing(m.getRoot(), m.assetMan.getDrawable("common/effect/bigwin")));
            assertNotNull(showing(m.getRoot(), m.assetMan.getDrawable("common/effect/megawin")));
            assertNotNull(showing(m.getRoot(), m.assetMan.getDrawable("common/effect/megabigwin")));
        });
    }

    @Test
    public void fiveOfAKindShowsItsEffectFirst() {
        start(GameRunner.player());
        runner.run(() -> {
            // Five of icon 0 along payline 18.
            m.rollStopped(lineGrid(0, 5));
            assertEquals(MachineScreen.MODE_5OF_A_KIND_EFFECT, m.getMode());
            assertNotNull(showing(m.getRoot(), m.assetMan.getDrawable("common/effect/5ofakind")));
        });
        // bet 1 x 50 is then a big win
        runner.await(() -> m.getMode() == MachineScreen.MODE_BIGWIN_EFFECT, 5000);
    }

    @Test
    public void powerupOfferAfterALosingSpinDoublesCreditsForItsCountdown() {
        PlayerData pd = GameRunner.player();
        // An old lastPowerupTime makes the powerup offer due; player() sets it to now, which keeps
        // the offer away in the other tests.
        pd.lastPowerupTime = 1;
        start(pd);
        List<Boolean> ads = countAds();
        runner.run(() -> {
            // The offer opens after a losing spin.
            m.rollStopped(losingGrid());
            assertEquals(MachineScreen.MODE_POWERUP_DIALOG, m.getMode());
            // Set before the click, so the countdown the click starts lasts 2 seconds.
            m.machineData.machineConfig.powerupDuration = 2;
            click(textButton(m.getRoot(), "Credits x2"));
            // Taking the offer asks the host for one ad, with sound.
            assertEquals(List.of(true), ads);
            // A creditMul of 2 doubles credit wins, as the 4000 in RulesTest shows.
            assertEquals(2, m.creditManager.creditMul);
            assertEquals(MachineScreen.MODE_NORMAL, m.getMode());
            Window popin = null;
            // The countdown pop-in is found by its label, 0:02 being the 2-second duration as
            // minutes and seconds.
            for (Actor a : m.getActors()) {
                if (a instanceof Window) for (Actor c : ((Window) a).getChildren())
                    if (c instanceof Label && ((Label) c).getText().toString().equals("Credits x2: 0:02")) popin = (Window) a;
            }
            assertNotNull(popin);
            // centred, at the top edge
            assertEquals(360, popin.getX() + popin.getWidth() / 2, 0.01f);
            assertEquals(1280, popin.getY() + popin.getHeight() * 0.9f, 0.01f);
        });
        // Once the 2 seconds pass, the multiplier is back to 1.
        runner.await(() -> m.creditManager.creditMul == 1, 6000);
    }

    @Test
    public void giftDialogOpensAndPaysItsPrize() {
        PlayerData pd = GameRunner.player();
        // As with the powerup, an old lastPrizeTime makes the gift due after a losing spin.
        pd.lastPrizeTime = 1;
        start(pd);
        runner.run(() -> {
            m.rollStopped(losingGrid());
            assertEquals(MachineScreen.MODE_PRIZE_DIALOG, m.getMode());
            // Tapping the gift shows one random prize; the test takes whichever of the three prize
            // images is on the stage.
            click(showing(m.getRoot(), m.assetMan.getDrawable("common/prizes/giftbg-ALL")));
            Actor credit = showing(m.getRoot(), m.assetMan.getDrawable("common/prizes/credit"));
            Actor spins = showing(m.getRoot(), m.assetMan.getDrawable("common/prizes/freespins"));
            Actor game = showing(m.getRoot(), m.assetMan.getDrawable("common/prizes/minigame"));
            Actor prize = credit != null ? credit : spins != null ? spins : game;
            assertTrue(prize.isVisible());
            click(prize);
            // A credit prize adds 150 to the 1000.
            if (prize == credit) assertEquals(1150, m.creditManager.playerData.credits);
            if (prize == spins) assertEquals(5, m.freeSpinCount);
            if (prize == game) assertEquals(MachineScreen.MODE_MINIGAME, m.getMode());
            // The prize actor leaves the stage once taken.
            assertFalse(prize.hasParent());
        });
    }
}
