/*
 * Keeps one static palette of fifteen libGDX colours that every instance shares, plus per-instance
 * payline and multiplier tables held as nested int arrays that stay null until something assigns
 * them.
 */
package com.garralio.slots.machine.config;

import com.badlogic.gdx.graphics.Color;

/*
 * Configuration of winning
 */
public class WinConfig {
    public static final Color[] COLORS = new Color[] {
            Color.RED,
            Color.BLUE,
            Color.CYAN,
            Color.GRAY,
            Color.MAGENTA,
            Color.MAROON,
            Color.GREEN,
            Color.LIGHT_GRAY,
            Color.NAVY,
            Color.OLIVE,
            Color.ORANGE,
            Color.PINK,
            Color.PURPLE,
            Color.TEAL,
            Color.YELLOW
    };

    public int[][] paylines;

    public int[][] winMultipliers; // win multiplier based on win icon count
}
