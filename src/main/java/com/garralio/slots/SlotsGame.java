/*
 * Runs the game's screen flow. create shows a LoadingScreen and builds the shared
 * TransitionScreen. assetsLoaded then sets up the texture atlas, builds MachineData and the
 * MachineScreen, and wires its callbacks. Paylines, profile, leaders and minigames are each
 * entered through the TransitionScreen from the machine screen, and each returns via toMachine.
 * The host is told about events through the optional GameEvent listener.
 */
package com.garralio.slots;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.garralio.slots.machine.MachineData;
import com.garralio.slots.mingame.BaseMinigame;
import com.garralio.slots.mingame.Boxes;
import com.garralio.slots.mingame.Cards;
import com.garralio.slots.mingame.Falling;
import com.garralio.slots.mingame.Wheel;
import com.garralio.slots.util.AssetMan;
import com.garralio.slots.util.TransitionScreen;

import java.util.HashMap;

public class SlotsGame extends Game {
    private MachineScreen machineScreen;
    private TransitionScreen transitionScreen;
    private LeadersScreen leadersScreen;
    private ProfileScreen profileScreen;
    private MachineData machineData;

    private AssetMan assetMan;

    /**
     * Passed unchanged to MachineScreen; the constructor overwrites the empty default with its
     * argument.
     */
    private String bonus = "";

    /**
     * The running minigame; replaced on each launch and disposed by its own finished callback.
     */
    BaseMinigame game;

    public interface GameEvent {
        void gameEvent(String event);
        void adTriggered(boolean withSound);
        void updateStrings(HashMap<String, String> strings);
    }

    /**
     * Optional host hook; every call is guarded, so the game runs without one.
     */
    public GameEvent listener;

    public SlotsGame(String action) {
        super();

        bonus = action;
    }

    @Override
    public void create() {
        // One AssetMan is shared by every screen built later.
        assetMan = new AssetMan();

        // First, set the LoadingScreen
        setScreen(new LoadingScreen(this, assetMan));

        // Make TransitionScreen available
        transitionScreen = new TransitionScreen();
    }

    public void assetsLoaded() {
        // Each profile log prints the milliseconds elapsed since this point.
        final long startTime = System.currentTimeMillis();
        Gdx.app.log("profile", "Create game " + String.valueOf(System.currentTimeMillis() - startTime));

        // Runs before MachineData and MachineScreen are built from assetMan.
        assetMan.setTexAtlas();
        Gdx.app.log("profile", "Assets done " + String.valueOf(System.currentTimeMillis() - startTime));

        machineData = new MachineData(assetMan);
        Gdx.app.log("profile", "MachineData done " + String.valueOf(System.currentTimeMillis() - startTime));

        // Let host know about UI string defaults from config
        if(listener != null) {
            // The host gets the config defaults first, then applyStrings loads the host's strings
            // back. Without a listener the config defaults stay.
            listener.updateStrings(machineData.strings);

            // Load strings from host into config
            machineData.applyStrings();
        }

        Gdx.app.log("profile", "applyStrings done " + String.valueOf(System.currentTimeMillis() - startTime));

        machineScreen = new MachineScreen(assetMan, machineData, bonus, new MachineScreen.ScreenEvent() {

            @Override
            public void showPaylines() {
                toPaylines();
            }

            @Override
            public void showProfile() {
                toProfile();
            }

            @Override
            public void showLeaders() {
                toLeaders();
            }

            @Override
            public void adTriggered(boolean withSound) {
                if(listener != null) {
                    listener.adTriggered(withSound);
                    listener.gameEvent("video ad");
                }
            }

            @Override
            public void launchMinigame(String which, final MachineScreen machineScreen) {
                // Cleared first, so an unknown name leaves it null: the name is only logged, and
                // the screen does not change.
                game = null;
                // Switched on before minigames, paylines, profile and leaders, which all animate.
                Gdx.graphics.setContinuousRendering(true);
                if(which.equals("boxes")) {
                    game = new Boxes(machineScreen);
                    if(listener != null) {
                        listener.gameEvent("boxes");
                    }
                } else if(which.equals("wheel")) {
                    game = new Wheel(machineScreen);
                    if(listener != null) {
                        listener.gameEvent("wheel");
                    }
                } else if(which.equals("cards")) {
                    game = new Cards(machineScreen);
                    if(listener != null) {
                        listener.gameEvent("cards");
                    }
                } else if(which.equals("falling")) {
                    game = new Falling(machineScreen);
                    if(listener != null) {
                        listener.gameEvent("falling");
                    }
                }

                Gdx.app.log("Minigame:", which);
                if(game != null) {
                    game.listener = new BaseMinigame.MinigameEvent() {
                        @Override
                        public void finished(int pts) {
                            game.dispose();
                            toMachine();
                            machineScreen.minigameWin(pts);
                        }
                    };

                    transitionScreen.init(machineScreen, game, SlotsGame.this);
                    setScreen(transitionScreen);
                }
            }

            @Override
            public void event(String which) {
                if(listener != null) {
                    listener.gameEvent(which);
                }
            }
        });

        Gdx.app.log("profile", "Setting screen " + String.valueOf(System.currentTimeMillis() - startTime));
        setScreen(machineScreen);

        Gdx.app.log("profile", "Create done " + String.valueOf(System.currentTimeMillis() - startTime));
    }

    private void toPaylines() {
        // Built fresh on every visit, unlike the profile and leaders screens.
        PaylineScreen paylineScreen = new PaylineScreen(machineScreen);
        Gdx.graphics.setContinuousRendering(true);

        paylineScreen.listener = new PaylineScreen.Events() {
            @Override
            public void close() {
                toMachine();
            }
        };

        transitionScreen.init(machineScreen, paylineScreen, this);
        setScreen(transitionScreen);

        if(listener != null) {
            listener.gameEvent("paylines");
        }
    }

    private void toProfile() {
        Gdx.graphics.setContinuousRendering(true);

        // create only if not done yet
        if(profileScreen == null) {
            // Created once and reused, and bound to the credit manager's PlayerData, so edits
            // persist across visits.
            profileScreen = new ProfileScreen(assetMan, machineScreen.creditManager.playerData, machineData.machineConfig);
        }

        // Reassigned on every visit, which is harmless since it always returns to the machine.
        profileScreen.listener = new ProfileScreen.Events() {
            @Override
            public void close() {
                toMachine();
            }
        };

        transitionScreen.init(machineScreen, profileScreen, this);
        setScreen(transitionScreen);

        if(listener != null) {
            listener.gameEvent("profile");
        }
    }

    private void toLeaders() {
        Gdx.graphics.setContinuousRendering(true);

        // create only if not done yet
        if(leadersScreen == null) {
            // Created once and reused, like the profile screen.
            leadersScreen = new LeadersScreen(machineScreen);
        }

        leadersScreen.listener = new LeadersScreen.Events() {
            @Override
            public void close() {
                toMachine();
            }
        };

        transitionScreen.init(machineScreen, leadersScreen, this);
        setScreen(transitionScreen);

        if(listener != null) {
            listener.gameEvent("leaders");
        }
    }



    private void toMachine() {
        // Asks the JVM to collect garbage before the machine screen resumes; Game.setScreen then
        // hides the current screen and shows machineScreen.
        System.gc();
        setScreen(machineScreen);
    }

}
