package com.garralio.slots;

import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.AdditionalAnswers.delegatesTo;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.headless.HeadlessApplication;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.garralio.slots.machine.config.PlayerData;

import java.io.File;
import java.nio.IntBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs SlotsGame in libGDX's headless backend with a mocked GL, and lets a test act on the render
 * thread. The working directory is the assets folder (see the pom), where save.dat is written.
 */
public class GameRunner {
    public static final File SAVE = new File("save.dat");

    public final SlotsGame game;
    private final App app;

    private static class App extends HeadlessApplication {
        App(final SlotsGame game) {
            super(new ApplicationAdapter() {
                @Override
                public void create() {
                    // The mock graphics of the headless backend has no size; the game's screens
                    // and scissors need one, as a window of the world's size gives.
                    Graphics sized = mock(Graphics.class, delegatesTo(Gdx.graphics));
                    doReturn(720).when(sized).getWidth();
                    doReturn(1280).when(sized).getHeight();
                    doReturn(720).when(sized).getBackBufferWidth();
                    doReturn(1280).when(sized).getBackBufferHeight();
                    Gdx.graphics = sized;
                    game.create();
                }

                @Override
                public void render() {
                    game.render();
                }

                @Override
                public void dispose() {
                    game.dispose();
                }
            });
        }

        void stop() throws InterruptedException {
            exit();
            mainLoopThread.join(10000);
        }
    }

    /** Starts the game with a new player. */
    public GameRunner(String action) {
        this(action, null);
    }

    /** Starts the game with the given player saved in save.dat, as a later start would find it. */
    public GameRunner(String action, PlayerData saved) {
        this(action, saved, false);
    }

    /** Starts the game again with the save.dat that the last run left. */
    public static GameRunner again(String action) {
        return new GameRunner(action, null, true);
    }

    private GameRunner(String action, PlayerData saved, boolean keepSave) {
        if (!keepSave) SAVE.delete();
        if (saved != null) writeSave(saved);
        Gdx.gl = Gdx.gl20 = mockGl();
        game = new SlotsGame(action);
        app = new App(game);
        // loaded: the machine, or what a launch action opened from it
        await(() -> game.getScreen() != null && !(game.getScreen() instanceof LoadingScreen), 20000);
    }

    public static void writeSave(PlayerData pd) {
        Json json = new Json();
        json.setOutputType(JsonWriter.OutputType.json);
        String encoded = new StringBuilder(Base64Coder.encodeString(json.toJson(pd))).reverse().toString();
        try {
            java.nio.file.Files.write(SAVE.toPath(), encoded.getBytes("UTF-8"));
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A player who has played before: no first-run effect, known credits and timers. */
    public static PlayerData player() {
        PlayerData pd = new PlayerData();
        pd.id = "TESTPLAYER";
        pd.name = "Tester";
        long now = System.currentTimeMillis();
        pd.lastPowerupTime = now;
        pd.lastPrizeTime = now;
        return pd;
    }

    public static GL20 mockGl() {
        GL20 gl = mock(GL20.class);
        when(gl.glCreateShader(anyInt())).thenReturn(1);
        when(gl.glCreateProgram()).thenReturn(1);
        when(gl.glCheckFramebufferStatus(anyInt())).thenReturn(GL20.GL_FRAMEBUFFER_COMPLETE);
        doAnswer(inv -> {
            ((IntBuffer) inv.getArgument(2)).put(0, 1);
            return null;
        }).when(gl).glGetShaderiv(anyInt(), anyInt(), any(IntBuffer.class));
        doAnswer(inv -> {
            ((IntBuffer) inv.getArgument(2)).put(0, 1);
            return null;
        }).when(gl).glGetProgramiv(anyInt(), eq(GL20.GL_LINK_STATUS), any(IntBuffer.class));
        return gl;
    }

    public MachineScreen machine() {
        return call(() -> (MachineScreen) findScreen(MachineScreen.class));
    }

    private Screen findScreen(Class<?> type) {
        Screen s = game.getScreen();
        return type.isInstance(s) ? s : null;
    }

    public Screen screen() {
        return call(game::getScreen);
    }

    /** Runs c on the render thread and returns its result. */
    public <T> T call(Callable<T> c) {
        CompletableFuture<T> f = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        try {
            return f.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public void run(Runnable r) {
        call(() -> {
            r.run();
            return null;
        });
    }

    /** Waits until cond holds on the render thread; fails after ms milliseconds. */
    public void await(Callable<Boolean> cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (call(cond)) return;
            sleep(50);
        }
        assertTrue("condition not met in " + ms + " ms", call(cond));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Ends the game; its last save stays in save.dat. */
    public void stopKeepingSave() {
        try {
            app.stop();
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public void stop() {
        stopKeepingSave();
        SAVE.delete();
    }

    /** Reels, by column and row (row 3 is the top), where no payline wins: column i holds icon i + 1. */
    public static int[][] losingGrid() {
        int[][] grid = new int[5][4];
        for (int i = 0; i < 5; i++) java.util.Arrays.fill(grid[i], i + 1);
        return grid;
    }

    /** The cells of payline 18 of windata.json, the only line through the first three. */
    public static final int[][] LINE_18 = {{0, 1}, {1, 1}, {2, 0}, {3, 1}, {4, 1}};

    /** A losing grid with icon on the first count cells of LINE_18. */
    public static int[][] lineGrid(int icon, int count) {
        int[][] grid = losingGrid();
        for (int k = 0; k < count; k++) grid[LINE_18[k][0]][LINE_18[k][1]] = icon;
        return grid;
    }

    /** Clicks the actor as a tap does: its click listeners get the event. Render thread only. */
    public static void click(Actor a) {
        InputEvent event = new InputEvent();
        event.setType(InputEvent.Type.touchUp);
        event.setStage(a.getStage());
        event.setTarget(a);
        event.setListenerActor(a);
        for (EventListener l : a.getListeners().toArray(EventListener.class)) {
            if (l instanceof ClickListener) ((ClickListener) l).clicked(event, 0, 0);
        }
    }

    /** The first actor on the stage, at any depth, with this name. */
    public static Actor named(Stage stage, String name) {
        return stage.getRoot().findActor(name);
    }

    /** The first actor at any depth that shows this drawable (Image, Button or ImageButton). */
    public static Actor showing(Group group, Drawable d) {
        for (Actor a : group.getChildren()) {
            if (a instanceof Image && ((Image) a).getDrawable() == d) return a;
            if (a instanceof ImageButton && ((ImageButton) a).getStyle().imageUp == d) return a;
            if (a instanceof Button && ((Button) a).getStyle().up == d) return a;
            if (a instanceof Group) {
                Actor found = showing((Group) a, d);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first text button at any depth with this text. */
    public static TextButton textButton(Group group, String text) {
        for (Actor a : group.getChildren()) {
            if (a instanceof TextButton && ((TextButton) a).getText().toString().equals(text)) return (TextButton) a;
            if (a instanceof Group) {
                TextButton found = textButton((Group) a, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
