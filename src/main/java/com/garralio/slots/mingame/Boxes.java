/*
 * Runs a pick-three chest game. The constructor lays out twelve chests, each named by its index
 * and all sharing one click listener. A click is ignored while any animation runs. Otherwise an
 * unopened chest plays a sound, shows a coin particle effect and shakes for 1 s, then reveals a
 * random prize, adds it to the inherited points and updates the score label. Opened chests are
 * renamed "-1" so later clicks on them do nothing, and after the third opening the total goes to
 * listener.finished.
 */
package com.garralio.slots.mingame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.garralio.slots.MachineScreen;
import com.garralio.slots.actor.ParticleEffectActor;

import java.util.Random;

/**
 * Minigame where the player opens chests to collect prizes.
 */
public class Boxes extends BaseMinigame {
    /**
     * The twelve chests form four rows of three, and each Image's name holds its array index until
     * the chest is opened.
     */
    private final Image[] boxes = new Image[12]; //List of available boxes
    private final Random random = new Random();
    private int opencount = 0; //Number of openings so far. Game is over after 3.
    private final Timer timer = new Timer();
    ParticleEffect particleEffect;


    //ClickListener for the boxes, opens the clicked box and finishes the game after 3 openings
    private ClickListener boxClick = new ClickListener() {
        public void clicked(InputEvent event, float x, float y) {
            super.clicked(event, x, y);

            // The check covers every chest's shake, so a second chest can't be started while the
            // first is still animating.
            if(allAnimationsStopped()) {
                final int id = Integer.valueOf(event.getTarget().getName());

                // Because of short-circuiting, opencount only grows on clicks of unopened chests,
                // and a fourth such click pushes it to 4, so the finish below can't be scheduled
                // twice.
                if(id < 0 || opencount++ >= 3) {
                    //already opened or out of openings
                } else {
                    main.sfxMan.playSound("chest_open", false);
                    // The single ParticleEffect loaded in the constructor is reused for every
                    // opening, so it is restarted before a new actor wraps it, and that actor is
                    // centred on the chest.
                    particleEffect.reset();
                    final ParticleEffectActor partEffect = new ParticleEffectActor(particleEffect);
                    partEffect.deltaMul = 1f;
                    partEffect.setPosition(boxes[id].getX() + boxes[id].getWidth() * 0.5f, boxes[id].getY() + boxes[id].getHeight() * 0.5f);
                    addActor(partEffect);

                    // Ten 0.1 s moves make a 1 s shake on the clicked chest, and the prize step
                    // runs only after them. While the action runs, allAnimationsStopped stays
                    // false.
                    SequenceAction sequenceAction = Actions.sequence(
                            Actions.moveBy(10f, 10f, 0.1f),
                            Actions.moveBy(-10f, 0f, 0.1f),
                            Actions.moveBy(0f, -10f, 0.1f),
                            Actions.moveBy(10f, 10f, 0.1f),
                            Actions.moveBy(-10f, -10f, 0.1f),
                            Actions.moveBy(10f, 10f, 0.1f),
                            Actions.moveBy(-10f, -10f, 0.1f),
                            Actions.moveBy(10f, 10f, 0.1f),
                            Actions.moveBy(-10f, -10f, 0.1f),
                            Actions.moveBy(10f, 10f, 0.1f),
                            Actions.run(new Runnable() {
                                public void run() {
                                    // Example: if getMaxBetInd() returns 4, nextInt(24) yields 0
                                    // to 23, so the prize is 5 to 28 times 50, which is 250 to
                                    // 1400. The bound must be positive or nextInt throws.
                                    int won = (random.nextInt(main.getMaxBetInd()+20)+5) * 50;
                                    points += won;

                                    Label wonlabel = new Label(String.valueOf(won), main.assetMan.getLabelStyle(main.machineData.machineConfig.boxesMinigameFont, main.machineData.machineConfig.boxesMinigameColor));
                                    wonlabel.setAlignment(Align.center);
                                    // The prize text fills the lower half of the chest's area.
                                    wonlabel.setBounds(boxes[id].getX(), boxes[id].getY(), boxes[id].getWidth(), boxes[id].getHeight() * 0.5f);
                                    addActor(wonlabel);

                                    boxes[id].setName("-1");
                                    boxes[id].setDrawable(main.assetMan.getDrawable("minigame/boxes/chest-open"));

                                    score.setText(String.valueOf(points));

                                    if(opencount >= 3) {
                                        main.sfxMan.playSound("minigamewin", false);
                                    }

                                    partEffect.remove();
                                }

                            })
                    );

                    event.getTarget().addAction(sequenceAction);
                }

                // The finish is scheduled once, 3 s after the click that opens the third chest. That
                // is about 2 s after its 1 s shake ends, so the last prize is visible before the
                // result is reported.
                if(opencount == 3 && id >= 0) {
                    timer.scheduleTask(new Timer.Task() {
                        @Override
                        public void run() {
                            listener.finished(points);
                        }
                    }, 3f);
                }
            }
        }
    };
    private final Label score;

    public Boxes(MachineScreen main) {
        super(main);

        Gdx.app.log("boxes", "Starting up");

        particleEffect = new ParticleEffect();

        Image back = new Image(main.assetMan.getDrawable("minigame/boxes/bg"));
        back.setBounds(0,0,getWidth(), getHeight());
        addActor(back);

        for(int ind=0; ind < boxes.length; ind++) {
            boxes[ind] = new Image(main.assetMan.getDrawable("minigame/boxes/chest"));
            // The column is ind%3 - 1 (-1, 0 or 1), spaced 1.7 chest widths from the centre, and
            // the row is ind/3 (0 to 3), stepping 1.5 chest heights down from 60% of the height.
            // For example, ind 7 sits in the middle column, three chest heights below the top row.
            boxes[ind].setPosition(getWidth()/2f + (ind%3 - 1) * boxes[ind].getWidth() * 1.7f - boxes[ind].getWidth()/2f, getHeight() * 0.6f - boxes[ind].getHeight()*(ind/3)*1.5f);
            boxes[ind].setName(String.valueOf(ind));
            boxes[ind].addListener(boxClick);
            addActor(boxes[ind]);
        }

        score = new Label("0", main.assetMan.getLabelStyle(main.machineData.machineConfig.boxesMinigameFont, main.machineData.machineConfig.boxesMinigameColor));
        score.setAlignment(Align.center);
        score.setBounds(getWidth()/2f-100,getHeight() * 0.8f,200,50);
        addActor(score);

        main.assetMan.loadParticleEffect(particleEffect, "coinsplat2.p");
    }

    /**
     * Check if any of the animations are still running.
     * Boxes can't be opened until all the animations are stopped.
     * @return If all animations are finished
     */
    public boolean allAnimationsStopped() {
        // The loop stops at the first busy actor, and only the root and the actors from
        // getActors() are checked.
        boolean res = true;
        if(getRoot().getActions().size > 0)
            res = false;
        for(Actor actor: this.getActors()) {
            if(actor.getActions().size > 0)
                res = false;
            if(!res)
                break;
        }

        return res;
    }
}
