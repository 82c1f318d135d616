package com.garralio.slots.mingame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.garralio.slots.MachineScreen;

/**
 * Common base of the minigames: a stage over the machine's 720x1280 world that is also a Screen.
 * A minigame reports its points once through listener; SlotsGame then returns to the machine.
 */
public class BaseMinigame extends Stage implements Screen {

    public interface MinigameEvent {
        void finished(int pts);
    }

    public MinigameEvent listener;

    protected final MachineScreen main;
    protected final SpriteBatch batch;
    protected int points = 0;

    public BaseMinigame(MachineScreen main) {
        super(new StretchViewport(MachineScreen.viewPortBaseSize.x, MachineScreen.viewPortBaseSize.y));
        this.main = main;
        batch = new SpriteBatch();
    }

    @Override
    public void show() {
        Gdx.input.setInputProcessor(this);
    }

    /**
     * Needs nothing from show(): TransitionScreen draws the minigame once before showing it.
     */
    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0.1f, 0.5f, 0.1f, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        act(delta);
        batch.begin();
        draw();
        batch.end();
    }

    @Override
    public void resize(int width, int height) {
        StretchViewport vp = (StretchViewport) getViewport();
        vp.setWorldSize(MachineScreen.viewPortBaseSize.x, MachineScreen.viewPortBaseSize.y);
        vp.update(width, height, true);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void hide() {
    }

    /**
     * SlotsGame disposes a minigame from its finished callback, which runs while the minigame is
     * still acting in its render(); release() runs after that frame.
     */
    @Override
    public void dispose() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                release();
            }
        });
    }

    /**
     * Releases the stage and batch; a minigame with more resources adds them here.
     */
    protected void release() {
        super.dispose();
        batch.dispose();
    }
}
