/*
 * Holds one slot machine's settings as public fields that MachineData's constructor fills from
 * data/machine.json through libGDX Json, which matches JSON keys to field names and builds the
 * nested PowerUp and DiamondConfig objects the same way. Fields given an initial value here keep
 * it when the JSON leaves that key out, while the others stay at Java's zero, false or null. In
 * the minigames shown, the boxes font and colour style the labels of both Boxes and Cards, and the
 * large-button font and colour style the Cards buttons.
 */
package com.garralio.slots.machine.config;

/**
 * JSON-bound POJO for storing other configuration data.
 * Each slot machine has these properties.
 */
public class MachineConfig {
    public int maxAvatars;
    public int[] avatarPos;
    public PowerUp[] powerUps;

    public int[] betAmounts;
    public int betAmountsStart = 1;
    public int betAmountStepLevel;

    public int spinLength;
    public boolean allowInstantStop;

    public int paylineStrokeWidth;
    public DiamondConfig diamondConfig;
    public String paylinesFont;
    public String paylinesFontColor;
    public String[] minigames;
    public String[] notificationPrizes;
    public String reelEffectFont;
    public String reelEffectColor;
    public int scatterIconsNeeded;

    public int freeSpinsFromScatters;
    public String bigWinFont;

    public int powerupDuration;
    public long powerupInterval = 600000;
    public long prizeInterval = 2000000;
    public String powerupFont;
    public String powerupFontColor;

    public String smallWindowFont = "haunted-house-48";
    public String smallWindowFontColor = "FFFFFF";
    public String largeButtonFont = "haunted-house-48";
    public String largeButtonFontColor = "FFFFFF";
    public String popinFont;
    public String popinColor;

    public String bigWinFontColor = "FFFFFF";
    /**
     * Holds four ints by default, and a JSON entry for this key replaces the whole array rather
     * than single elements.
     */
    public int[] bigWinPointsBounds = new int[] { 100, 440, 520, 100 };

    public String boxesMinigameFont;
    public String boxesMinigameColor;
    public String wheelMinigameFont = "haunted-house-64";
    public String wheelMinigameColor = "FF0000";

    public int freeSpinsFromLevelup;
    /**
     * Each inner array is a two-int pair. The default gives three pairs that share the first value
     * 100 and have second values 100, 300 and 500, and levelupLabelPos starts out identical.
     */
    public int[][] levelupBoxPos = new int[][] { { 100, 100 }, { 100, 300 }, { 100, 500 } };
    public int[][] levelupLabelPos = new int[][] { { 100, 100 }, { 100, 300 }, { 100, 500 } };
    public int[] levelupLevelTextPos = new int[] { 278, 890 };
    public String levelupLabelFont = "haunted-house-48";
    public String levelupLabelFontColor = "FFFFFF";
    public String levelupLevelFont = "haunted-house-64";
    public String levelupLevelFontColor = "FF0000";

    public String leadersFont = "haunted-house-48";
    public String leadersFontColor = "FFFFFF";
    public String leadersPlayerFontColor = "FF3333";

    public String profileScreenFont = "haunted-house-48";

    /**
     * Possible in-game powerup.
     */
    public static class PowerUp {
        public String name;
        public String image;

    }


    /**
     * Win diamond configuration.
     */
    public static class DiamondConfig {
        public boolean enabled;
        public float barX, barY;
        public float barWidth, barHeight;
        public int[] color1;
        public int[] color2;

    }
}
