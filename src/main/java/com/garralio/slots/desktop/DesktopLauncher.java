package com.garralio.slots.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.garralio.slots.SlotsGame;

/**
 * Desktop start. Run it with the assets folder as the working directory. The optional first
 * argument is the launch action (minigame, gift or fs-N), as the Android notification hands in.
 */
public class DesktopLauncher {
    public static void main(String[] args) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Slots");
        config.setWindowedMode(540, 960);
        new Lwjgl3Application(new SlotsGame(args.length > 0 ? args[0] : ""), config);
    }
}
