/*
 * Plays higher-or-lower. The constructor credits a first random prize, builds the background, two
 * buttons and a running-total label, then deals an opening value from 0 to 12. Each button press
 * calls bid, which draws a new value, pays another random prize when the guess is right and ends
 * the game when it is wrong. An equal value neither pays nor ends it. Every dealt card is a new
 * Image that slides out from the back image and stays on screen.
 */
package com.garralio.slots.mingame;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.garralio.slots.MachineScreen;

import java.util.Random;

/**
 * Higher-or-lower card minigame. Each correct guess adds to the winnings, a wrong one ends the game.
 */
public class Cards extends BaseMinigame {
    private int wonTotal = 0;
    private int lastVal = 0;
    private final Random random = new Random();
    private Image back;
    private TextButton lowerButton;
    private TextButton higherButton;
    private Label wonText;



    public Cards(MachineScreen main) {
        super(main);

        // The first prize is credited before any guess, and winVal is at least 150, so the total
        // reported at the end is never zero.
        wonTotal += winVal();

        Image bg = new Image(main.assetMan.getDrawable("minigame/wheel/bg"));
        bg.setBounds(0,0,getWidth(), getHeight());
        addActor(bg);

        back = new Image(main.assetMan.getDrawable("minigame/cards/back"));
        back.setPosition(getWidth()/2 - back.getWidth()*2, getHeight()/2 - back.getHeight()/2);

        lowerButton = new TextButton(main.machineData.getString("minigame_lower"),main.assetMan.getLargeTextbuttonStyle(main.machineData.machineConfig.largeButtonFont, main.machineData.machineConfig.largeButtonFontColor));
        lowerButton.setWidth(200);
        // With width 200, the lower button spans centre-300 to centre-100 and the higher button
        // spans centre+100 to centre+300, both raised by twice their own height.
        lowerButton.setPosition(getWidth()/2 - lowerButton.getWidth() * 1.5f, lowerButton.getHeight() * 2);
        addActor(lowerButton);
        lowerButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                bid(false);
            }
        });

        higherButton = new TextButton(main.machineData.getString("minigame_higher"),main.assetMan.getLargeTextbuttonStyle(main.machineData.machineConfig.largeButtonFont, main.machineData.machineConfig.largeButtonFontColor));
        higherButton.setWidth(200);
        higherButton.setPosition(getWidth()/2 + higherButton.getWidth() * 0.5f, higherButton.getHeight() * 2);
        higherButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                bid(true);
            }
        });
        addActor(higherButton);

        wonText = new Label(main.machineData.getString("minigame_won")+String.valueOf(wonTotal), main.assetMan.getLabelStyle(main.machineData.machineConfig.boxesMinigameFont, main.machineData.machineConfig.boxesMinigameColor));
        wonText.setPosition(getWidth()/2-wonText.getWidth()/2, getHeight()/2 + back.getHeight() * 1.5f);
        addActor(wonText);
        addActor(back);

        lastVal = random.nextInt(13);
        drawCard(lastVal);
    }

    @Override
    public void show() {
        super.show();
    }

    private void bid(boolean higher) {
        // The prize is drawn before the outcome is known and is only added on a correct guess.
        int val = winVal();

        int card = random.nextInt(13);
        if(lastVal != card) {
            if ((lastVal < card && higher) || (lastVal > card && !higher)) {
                wonTotal += val;
                wonText.setText(main.machineData.getString("minigame_won") + String.valueOf(wonTotal));
            } else {
                // On a wrong guess the buttons stop taking touches and slide below the screen, the
                // total moves down, and the result is reported after 4 s.
                lowerButton.setTouchable(Touchable.disabled);
                higherButton.setTouchable(Touchable.disabled);
                lowerButton.addAction(Actions.moveTo(lowerButton.getX(), -lowerButton.getHeight(), 0.5f, Interpolation.fade));
                higherButton.addAction(Actions.moveTo(higherButton.getX(), -higherButton.getHeight(), 0.5f, Interpolation.fade));
                wonText.addAction(Actions.moveTo(wonText.getX(), getHeight() * 0.3f - wonText.getHeight() / 2, 1f, Interpolation.fade));
                main.sfxMan.playSound("minigamewin", false);

                addAction(Actions.sequence(Actions.delay(4f), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        listener.finished(wonTotal);
                    }
                })));
            }
        }

        // The last value is updated whatever the outcome, so the next guess is judged against the
        // card just shown.
        lastVal = card;
        drawCard(card);
    }

    private void drawCard(int val) {
        // Drawables named minigame/cards/0 through minigame/cards/12 must exist to match
        // nextInt(13).
        Image card = new Image(main.assetMan.getDrawable("minigame/cards/"+String.valueOf(val)));
        card.setPosition(getWidth()/2 - back.getWidth()*2, getHeight()/2 - back.getHeight()/2);
        main.sfxMan.playSound("card_slide", false);

        // Over 1 s, the card slides from the back image's spot to one back width right of centre
        // while turning by a random angle from -10 up to 10 degrees.
        card.addAction(
                Actions.parallel(
                        Actions.moveTo(getWidth()/2 + back.getWidth(), getHeight()/2 - back.getHeight()/2, 1f, Interpolation.fade),
                        Actions.rotateBy(random.nextFloat()*20-10,1f, Interpolation.fade)
                )
        );

        addActor(card);
        // Placing the card one below back puts it just above earlier cards. For example, with bg,
        // two buttons, wonText and back at 0 to 4, the first card lands at 3 under wonText, and
        // the next lands at 4 over the first.
        card.setZIndex(back.getZIndex() - 1);
    }

    private int winVal() {
        // Example: if getMaxBetInd() returns 4, the result is 3 to 16 times 50, which is 150 to
        // 800.
        return (random.nextInt(main.getMaxBetInd() + 10) + 3) * 50;
    }
}
