/*
 * Checks the scoring, level and bet rules against one game shared by every test: it starts once
 * before the class, and each test reaches the running CreditManager and MachineScreen through
 * runner.run or runner.call, so every check runs on the render thread. score sets bet and
 * creditMul, calls winningCombos on a grid and puts creditMul back to 1 even if scoring throws;
 * the paid amount is then read from playerData.lastwon. Tests that change the player's level, data
 * or icon config put them back, since later tests see the same objects.
 */
package com.garralio.slots;

import static com.garralio.slots.GameRunner.lineGrid;
import static com.garralio.slots.GameRunner.losingGrid;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garralio.slots.actor.ReelManager;
import com.garralio.slots.machine.config.PlayerData;
import com.garralio.slots.machine.config.ReelConfig;
import com.garralio.slots.util.CreditManager;

import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The scoring, level and bet rules of the running game's CreditManager and MachineScreen. */
public class RulesTest {
    /**
     * Icon indices of the wild and the scatter as grid values.
     */
    private static final int WILD = 6, SCATTER = 8;

    private static GameRunner runner;
    private static MachineScreen m;
    private static CreditManager cm;

    @BeforeClass
    public static void start() {
        runner = new GameRunner("", GameRunner.player());
        m = runner.machine();
        cm = m.creditManager;
    }

    @AfterClass
    public static void stop() {
        runner.stop();
    }

    private static CreditManager.WinInfo[] score(int[][] grid, int bet, int creditMul) {
        return runner.call(() -> {
            cm.playerData.bet = bet;
            cm.creditMul = creditMul;
            try {
                return cm.winningCombos(grid);
            } finally {
                cm.creditMul = 1;
            }
        });
    }

    @Test
    public void aRunFromTheLeftPaysBetTimesTheIconsMultiplier() {
        // A losing grid and a run of two pay nothing; a run needs three icons from the left.
        assertEquals(0, score(losingGrid(), 1, 1).length);
        assertEquals(0, score(lineGrid(0, 2), 1, 1).length);

        CreditManager.WinInfo[] three = score(lineGrid(0, 3), 3, 1);
        assertEquals(1, three.length);
        assertEquals(3, three[0].reelcoords.length);
        assertEquals(5, three[0].payline.length);
        // reelcoords lists the winning cells in line order; the third is LINE_18's third cell,
        // column 2 row 0.
        assertArrayEquals(GameRunner.LINE_18[2], three[0].reelcoords[2]);
        // Icon 0 three times has multiplier 5, so bet 3 pays 15.
        assertEquals(5, three[0].multiplier);
        assertEquals(15, cm.playerData.lastwon);

        CreditManager.WinInfo[] five = score(lineGrid(7, 5), 2, 2);
        assertEquals(5, five[0].reelcoords.length);
        // icon 8 five times: 1000, times bet 2, times the credits powerup 2
        assertEquals(4000, cm.playerData.lastwon);
    }

    @Test
    public void wildsJoinRunsAndALeadingWildPaysAsItself() {
        int[][] middle = lineGrid(0, 3);
        // A wild in the middle keeps the run at three, paying as icon 0: 5 at bet 1.
        middle[1][1] = WILD;
        assertEquals(3, score(middle, 1, 1)[0].reelcoords.length);
        assertEquals(5, cm.playerData.lastwon);

        int[][] leading = lineGrid(0, 3);
        // With the wild first the run pays 20 at bet 1, against 5 for icon 0.
        leading[0][1] = WILD;
        assertEquals(3, score(leading, 1, 1)[0].reelcoords.length);
        // the multiplier row is the first cell's icon, the wild's
        assertEquals(20, cm.playerData.lastwon);
    }

    @Test
    public void runsOfSpecialIconsDoNotPay() {
        // Five scatters along payline 18 form no paying run, and lastwon reads 0 afterwards.
        assertEquals(0, score(lineGrid(SCATTER, 5), 1, 1).length);
        assertEquals(0, cm.playerData.lastwon);
    }

    @Test
    public void paylinePositionsCountFromTheTopLeft() {
        // Cells of a 5x4 grid are numbered from 1, row by row from the top row 3, left to right: 1
        // is (0,3), 5 is (4,3), 6 is (0,2), 20 is (4,0).
        HashMap<Integer, int[]> map = CreditManager.generateMapping(new int[5][4]);
        assertEquals(20, map.size());
        assertArrayEquals(new int[] {0, 3}, map.get(1));
        assertArrayEquals(new int[] {4, 3}, map.get(5));
        assertArrayEquals(new int[] {0, 2}, map.get(6));
        assertArrayEquals(new int[] {4, 0}, map.get(20));
    }

    @Test
    public void diamondsRaiseTheLevelOnceACallWithGrowingSteps() {
        runner.run(() -> {
            PlayerData saved = cm.playerData;
            // A fresh PlayerData is at level 1 with a threshold of 100 diamonds; the shared player
            // comes back in finally.
            cm.playerData = new PlayerData();
            try {
                assertFalse(cm.incDiamonds(99));
                assertTrue(cm.incDiamonds(1));
                assertEquals(2, cm.playerData.level);
                // The next threshold grows from 100 to 220, a step of 120.
                assertEquals(220, cm.playerData.nextLevelDiamonds);
                // 1000 passes several thresholds but counts as one level
                assertTrue(cm.incDiamonds(900));
                assertEquals(3, cm.playerData.level);
                // The threshold moves only one step, from 220 to 364, a step of 144.
                assertEquals(364, cm.playerData.nextLevelDiamonds);

                // Recomputes level and threshold from the diamond total alone.
                cm.fixDiamondsForLevel();
                // 1000 diamonds lie between the thresholds 995 and 1295 of level 7
                assertEquals(7, cm.playerData.level);
                assertEquals(1295, cm.playerData.nextLevelDiamonds);
            } finally {
                cm.playerData = saved;
            }
        });
    }

    @Test
    public void maxBetIndexGrowsEveryFiveLevelsUpToTheLastBet() {
        runner.run(() -> {
            int level = cm.playerData.level;
            // Pairs of level and max bet index: levels 1 to 4 give 1, 5 gives 2, 10 gives 3, and
            // from 30 on the index stays at 7.
            int[][] cases = {{1, 1}, {4, 1}, {5, 2}, {10, 3}, {30, 7}, {100, 7}};
            for (int[] c : cases) {
                cm.playerData.level = c[0];
                assertEquals("level " + c[0], c[1], m.getMaxBetInd());
            }
            cm.playerData.level = level;
        });
    }

    @Test
    public void theFirstReelFillNeverPutsATallIconRightAfterItself() {
        runner.run(() -> {
            // Icon 0 is made two rows tall and very likely, so the first fill places it often.
            ReelConfig.ReelIcon tall = m.machineData.reelConfig.reelIcons[0];
            float odds = tall.odds;
            tall.rowsTall = 2;
            tall.odds = 400;
            try {
                for (int n = 0; n < 20; n++) {
                    // Each new ReelManager fills its reels when built; remove() detaches the actor
                    // from any parent, leaving only its grid to check.
                    ReelManager reels = new ReelManager(m);
                    reels.remove();
                    // two rows per copy, so three in a row are two copies merged into one run
                    for (int[] column : reels.getShowingReels())
                        for (int j = 0; j + 2 < column.length; j++)
                            assertFalse(column[j] == 0 && column[j + 1] == 0 && column[j + 2] == 0);
                }
            } finally {
                // Restored in finally so later tests see the machine's own icon config.
                tall.rowsTall = 1;
                tall.odds = odds;
            }
        });
    }
}
