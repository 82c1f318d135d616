package com.garralio.slots.machine.config;

/*
 * JSON-bound POJO for storing reel configuration.
 */
public class ReelConfig {
    public ReelData[] reelData;
    public ReelIcon[] reelIcons;

    /**
     * This is fixed at 4 and cannot be configured from reels.json.
     */
    public final int rows =  4;

    public float width;
    public float height;
    public float startY;
    public float speed;
    public float bounceDistance;
    public float bounceTime;

    /**
     * Configurable properties of an icon.
     */
    public static class ReelIcon {
        public int name = 1; // Identifier for the icon.
        /**
         * odds is a relative weight, and 1 gives every icon equal weight unless the config changes
         * it.
         */
        public float odds = 1; // Likelihood of the icon to show up.
        public int rowsTall = 1;
        public String specialType = "";
        public int specialAmount = 0;
        public boolean rotate = false;
        /**
         * specialText is passed through MachineData.getString in applyStrings.
         */
        public String specialText = "";
        public boolean wild = false;
    }

    /**
     * Per-reel position and icon name limit.
     */
    public static class ReelData {
        public float x;
        /**
         * The default of 100 applies when a reel entry omits the limit.
         */
        public int iconNameLimit = 100;
    }
}
