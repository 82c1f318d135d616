/*
 * Shows a libGDX particle effect as a scene2d actor: the effect starts when the actor is built,
 * advances in act by scaled time, and moves to the actor's position on each draw.
 */
package com.garralio.slots.actor;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * Plays a particle effect at the actor's position. deltaMul scales the effect's time.
 */
public class ParticleEffectActor extends Actor {

    private final ParticleEffect effect;
    public float deltaMul = 1f;

    public ParticleEffectActor(ParticleEffect effect) {
        this.effect = effect;
        effect.start();
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // A deltaMul of 0.5 makes a one-second effect last two seconds; 0 freezes it.
        effect.update(delta * deltaMul);
    }

    @Override
    public void draw(Batch batch, float parentAlpha) {
        effect.setPosition(getX(), getY());
        effect.draw(batch);
    }
}
