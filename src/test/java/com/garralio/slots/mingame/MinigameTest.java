/*
 * Runs each of the four minigames through the machine's buttons, on one runner and machine created
 * once for the whole class. launch waits until the machine is idle and records the credits. It
 * then presses the button, waits for the minigame screen and wraps the minigame's listener so the
 * points it reports are recorded before they reach the machine. paidBackToTheMachine checks that
 * the credits rose by exactly those points. Because the runner is shared, each test starts only
 * after the previous minigame has returned to the machine in normal mode.
 */
package com.garralio.slots.mingame;

import static com.garralio.slots.GameRunner.click;
import static com.garralio.slots.GameRunner.named;
import static com.garralio.slots.GameRunner.textButton;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;

import com.garralio.slots.GameRunner;
import com.garralio.slots.MachineScreen;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each minigame, started as the machine starts it, pays its points and returns to the machine. */
public class MinigameTest {
    private static GameRunner runner;
    private static MachineScreen m;

    @BeforeClass
    public static void start() {
        runner = new GameRunner("", GameRunner.player());
        m = runner.machine();
    }

    @AfterClass
    public static void stop() {
        runner.stop();
    }

    /**
     * Starts at -1 until a minigame reports. JUnit makes a new instance for each test, so every
     * test starts from -1.
     */
    private final AtomicInteger points = new AtomicInteger(-1);
    private long creditsBefore;

    /** Starts the minigame through the machine and records the points it reports. */
    private <T extends BaseMinigame> T launch(String button, Class<T> type) {
        // With a shared runner, this waits for the previous minigame to hand back and for the
        // machine to reach normal mode before reading the credits.
        runner.await(() -> runner.game.getScreen() == m && m.getMode() == MachineScreen.MODE_NORMAL, 10000);
        creditsBefore = runner.call(() -> m.creditManager.playerData.credits);
        runner.run(() -> m.buttonPressed(button));
        runner.await(() -> type.isInstance(runner.game.getScreen()), 5000);
        T game = type.cast(runner.screen());
        runner.run(() -> {
            // The listener is swapped on the runner's thread. The wrapper records the points and
            // then calls the machine's own listener, so the machine still gets paid.
            final BaseMinigame.MinigameEvent machine = game.listener;
            game.listener = pts -> {
                points.set(pts);
                machine.finished(pts);
            };
        });
        return game;
    }

    private void paidBackToTheMachine(long timeout) {
        runner.await(() -> runner.game.getScreen() == m, timeout);
        assertEquals(creditsBefore + points.get(), (long) runner.call(() -> m.creditManager.playerData.credits));
    }

    @Test
    public void boxesOpenThreeChests() {
        Boxes boxes = launch("minigame1", Boxes.class);
        // Four clicks for three chests, and each click waits until every animation has stopped.
        for (int i = 0; i < 4; i++) {
            final String chest = String.valueOf(i);
            runner.await(boxes::allAnimationsStopped, 3000);
            runner.run(() -> click(named(boxes, chest)));
        }
        // a fourth chest neither opens nor ends the game again
        paidBackToTheMachine(8000);
        // Waits 3.5 seconds more and checks the credits again, so a late second finish would show
        // up as a second payment.
        GameRunner.sleep(3500);
        assertEquals(creditsBefore + points.get(), (long) runner.call(() -> m.creditManager.playerData.credits));
        // three prizes of at least 250 each
        assertTrue(points.get() >= 750);
    }

    @Test
    public void wheelStopsOnAValue() {
        Wheel wheel = launch("minigame2", Wheel.class);
        runner.run(() -> click(textButton(wheel.getRoot(), "STOP")));
        paidBackToTheMachine(15000);
        assertTrue(points.get() >= 50);
        // its framebuffer is released with it
        runner.run(() -> verify(Gdx.gl, atLeastOnce()).glDeleteFramebuffer(anyInt()));
    }

    @Test
    public void cardsGuessUntilAWrongGuess() {
        Cards cards = launch("minigame3", Cards.class);
        // Presses Higher on every poll until the stage root has an action queued.
        runner.await(() -> {
            click(textButton(cards.getRoot(), "Higher"));
            // a wrong guess schedules the end on the stage
            return cards.getRoot().getActions().size > 0;
        }, 5000);
        // The minigame_won string is the start of the label that shows the total; the number after
        // it is parsed out.
        String won = m.machineData.getString("minigame_won");
        int total = runner.call(() -> {
            int lost = -1;
            for (Actor a : cards.getActors()) {
                if (a instanceof Label && ((Label) a).getText().toString().startsWith(won))
                    lost = Integer.parseInt(((Label) a).getText().toString().substring(won.length()));
            }
            // taps on the sliding buttons guess no more
            TextButton higher = textButton(cards.getRoot(), "Higher");
            // Takes the centre of the Higher button in stage coordinates and turns it into the
            // coordinates that touchDown and touchUp take.
            Vector2 at = higher.localToStageCoordinates(new Vector2(higher.getWidth() / 2, higher.getHeight() / 2));
            for (int i = 0; i < 5; i++) {
                cards.touchDown((int) at.x, 1280 - (int) at.y, 0, 0);
                cards.touchUp((int) at.x, 1280 - (int) at.y, 0, 0);
            }
            return lost;
        });
        paidBackToTheMachine(8000);
        // The points reported must equal the total the screen showed.
        assertEquals(total, points.get());
        assertTrue(points.get() >= 150);
    }

    @Test
    public void fallingBallDropsOnATouch() {
        Falling falling = launch("minigame4", Falling.class);
        runner.run(() -> {
            // A touch drops the first ball.
            falling.touchDown(360, 200, 0, 0);
            // two more balls, just over the outer buckets, reach them together; one result counts
            falling.touchDown(130, 1280 - 243, 0, 0);
            falling.touchDown(590, 1280 - 243, 0, 0);
        });
        paidBackToTheMachine(30000);
        assertTrue(points.get() >= 0);
    }
}
