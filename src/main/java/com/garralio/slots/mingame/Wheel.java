/*
 * Shows a vertical reel of 13 prize tiles whose pictures are numbers baked into textures. It
 * scrolls the reel with looping scene2d actions, and after the stop button it lets the reel run
 * down to the tile in the middle slot, whose value is reported as the prize. init() builds the
 * textures, tiles, actions, arrow and button. On each cycle, the first tile's animation calls
 * swapTextures() to shift every picture and value one slot. The stop handler edits those same
 * actions in place to make them finite and slower.
 */
package com.garralio.slots.mingame;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.MoveToAction;
import com.badlogic.gdx.scenes.scene2d.actions.ParallelAction;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.actions.ScaleToAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.ScreenUtils;
import com.garralio.slots.MachineScreen;

import java.util.HashMap;
import java.util.Random;

public class Wheel extends BaseMinigame {

    private BitmapFont font;
    private FrameBuffer nextBuffer;
    private TextureRegion tile;
    /**
     * Slot images.length / 2 = 6 is the middle one beside the arrow. Each image's name holds the
     * value its picture shows.
     */
    private final Image[] images = new Image[13];
    private final Random random = new Random();
    /**
     * Separate batch used only to draw tiles into the framebuffer in makeTexture().
     */
    private SpriteBatch tileBatch = new SpriteBatch();

    /**
     * Maps a prize value to its rendered tile, so duplicate values share one texture.
     */
    private final HashMap<Integer, TextureRegion> valToTexture = new HashMap<>();

    public Wheel(MachineScreen main) {
        super(main);
        init();
    }

    @Override
    public void show() {
        super.show();
    }

    private void init() {
        tile = main.assetMan.getRegion("minigame/wheel/value-small");
        Gdx.app.log("wheel", "value-small=" + tile.toString());
        font = main.assetMan.getFont(main.machineData.machineConfig.wheelMinigameFont);
        font.setColor(Color.valueOf(main.machineData.machineConfig.wheelMinigameColor));

        // make background
        Image bg = new Image(main.assetMan.getDrawable("minigame/wheel/bg"));
        bg.setBounds(0, 0, getWidth(), getHeight());
        addActor(bg);

        int z = 1;

        long t1 = System.currentTimeMillis();

        // One screen-sized framebuffer is reused for every tile; only the tile-sized corner at the
        // origin is read back.
        nextBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, Gdx.graphics.getWidth(), Gdx.graphics.getHeight(), false);

        // generate textures
        for (int i = 0; i < images.length; i++) {

            // Same prize range as the falling game: with M = getMaxBetInd(), values run from M to
            // 2M+49, times 50.
            int val = (random.nextInt(main.getMaxBetInd() + 50) + main.getMaxBetInd()) * 50;

            images[i] = new Image(makeTexture(val));
            images[i].setName(String.valueOf(val));
            images[i].setOrigin(images[i].getWidth() / 2f, images[i].getHeight() / 2f);
            // Scale peaks at 1.5 in the middle slot and drops 0.15 per slot away from it, to 0.6
            // at slots 0 and 12.
            float scale = 1.5f - 0.15f * Math.abs(i - images.length / 2);
            images[i].setScale(scale);
            // Slots are spaced 1.1 unscaled tile heights apart around the vertical centre, with
            // slot 0 lowest.
            images[i].setPosition(getWidth() / 2f - images[i].getWidth() / 2f, getHeight() / 2f + (i - images.length / 2) * images[i].getHeight() * 1.1f - images[i].getHeight() / 2f);
            addActor(images[i]);
            images[i].setZIndex(z);

            // z climbs from 1 to 7 at the middle and falls back to 1, so the middle tile draws
            // over its neighbours.
            if (i < images.length / 2) {
                z++;
            } else {
                z--;
            }
        }

        Gdx.app.log("wheels", "All generated in " + String.valueOf(System.currentTimeMillis() - t1));

        // animate all actors
        for (int i = 0; i < images.length - 1; i++) {

            // create reset actions
            ParallelAction resetAction = Actions.parallel(Actions.moveTo(images[i].getX(), images[i].getY()),
                    Actions.scaleTo(images[i].getScaleX(), images[i].getScaleY()));


            // Tiles 0 to 11 each glide in 0.1 s to the next slot's position and scale, then snap
            // back to their own; the last tile gets no action. With one shared duration they stay
            // in step, and only tile 0's snap also runs swapTextures(). The swap happens once per
            // cycle for the whole reel, so the pictures appear to keep moving upward.
            if (i == 0) {
                resetAction.addAction(Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        swapTextures();
                    }
                }));
            }

            // animate scroll
            SequenceAction sequenceAction = Actions.sequence(Actions.repeat(RepeatAction.FOREVER, Actions.sequence(Actions.parallel(Actions.moveTo(images[i+1].getX(), images[i+1].getY(), 0.1f),
                            Actions.scaleTo(images[i + 1].getScaleX(), images[i + 1].getScaleY(), 0.1f)),
                    resetAction)));

            // The tail runs only after the repeat ends, which never happens while the count is
            // FOREVER. Once the stop button sets a finite count, it plays the win sound, fades all
            // tiles but the middle one, waits 3 s and reports the middle tile's value.
            if (i == 0) {
                sequenceAction.addAction(Actions.sequence(Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        main.sfxMan.playSound("minigamewin", false);
                        for (int i = 0; i < images.length; i++) {
                            if (i != images.length / 2) {
                                images[i].addAction(Actions.alpha(0f, 1f));
                            }
                        }
                    }
                }), Actions.delay(3f), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // Names shift together with the drawables in swapTextures(), so the middle
                        // name matches the picture shown there.
                        int won = Integer.valueOf(images[images.length / 2].getName());
                        listener.finished(won);
                        Gdx.app.log("wheels", "Won: " + String.valueOf(won));
                    }
                })));
            }

            images[i].addAction(sequenceAction);

        }

        // make the pin
        Image pin = new Image(main.assetMan.getDrawable("minigame/wheel/arrow"));
        pin.setOrigin(pin.getWidth() / 2f, pin.getHeight() / 2f);
        pin.setRotation(90f);
        pin.setPosition(pin.getWidth() * 1.5f, getHeight() / 2f - pin.getHeight() / 2f);
        addActor(pin);

        // add stop button
        TextButton textButton = new TextButton(main.machineData.getString("minigame_stop"), main.assetMan.getLargeTextbuttonStyle(main.machineData.machineConfig.largeButtonFont, main.machineData.machineConfig.largeButtonFontColor));
        textButton.setPosition(10f, pin.getY() - textButton.getHeight() * 1.5f);
        addActor(textButton);

        textButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);

                main.sfxMan.playSound("knock", false);

                // move button out
                textButton.addAction(Actions.moveBy(-textButton.getWidth() * 2f, 0f, 1f));

                // nextInt(20) gives 0 to 19, so the repeat count becomes 6 to 25 and the stopping
                // tile varies.
                int repeat = random.nextInt(20) + images.length/2;


                // slow the action
                for (Image img : images) {
                    // The casts rely on every action on a tile being the sequence built in init():
                    // its first child is the repeat, whose body starts with the parallel move and
                    // scale. Setting the count makes the loop end, and both durations grow to 0.2
                    // s so the reel slows. The last tile has no actions and is passed over.
                    for (Action action : img.getActions()) {
                        Gdx.app.log("action", action.toString());
                        ((RepeatAction) ((SequenceAction) action).getActions().get(0)).setCount(repeat);
                        ((MoveToAction) ((ParallelAction) ((SequenceAction) ((RepeatAction) ((SequenceAction) action).getActions().get(0)).getAction()).getActions().get(0)).getActions().get(0)).setDuration(0.2f);
                        ((ScaleToAction) ((ParallelAction) ((SequenceAction) ((RepeatAction) ((SequenceAction) action).getActions().get(0)).getAction()).getActions().get(0)).getActions().get(1)).setDuration(0.2f);
                    }
                }
            }
        });
    }

    /**
     * Rotates pictures and names one slot toward the end: slot i takes slot i-1's, and slot 0
     * takes the old last one, so all 13 values keep cycling.
     */
    private void swapTextures() {
        Drawable lastDrawable = images[images.length -1].getDrawable();
        String lastName = images[images.length -1].getName();

        for (int i = images.length -1; i > 0; i--) {
            images[i].setDrawable(images[i-1].getDrawable());
            images[i].setName(images[i-1].getName());
        }

        images[0].setDrawable(lastDrawable);
        images[0].setName(lastName);
    }

    /**
     * Returns the tile for val, rendering it only once. The tile background and the centred number
     * are drawn into the framebuffer, copied into a new texture and cached by value.
     */
    private TextureRegion makeTexture(int val) {

        TextureRegion ret;

        if (valToTexture.containsKey(val)) {
            Gdx.app.log("wheels", "Texture from cache");
            ret = valToTexture.get(val);
        } else {
            long t1 = System.currentTimeMillis();

            // make texture
            String txt = String.valueOf(val);
            GlyphLayout glyphLayout = new GlyphLayout(font, txt);

            nextBuffer.begin();

            tileBatch.begin();

            tileBatch.draw(tile, 0, 0, tile.getRegionWidth(), tile.getRegionHeight());
            // BitmapFont draws from the top of the text, so adding half the layout height centres
            // it vertically on the tile.
            font.draw(tileBatch, txt, tile.getRegionWidth() / 2f - glyphLayout.width / 2f, tile.getRegionHeight() / 2f + glyphLayout.height / 2f);

            tileBatch.end();

            // The copy must happen while the framebuffer is still bound; after end() reads would
            // come from the screen.
            ret = ScreenUtils.getFrameBufferTexture(0, 0, tile.getRegionWidth(), tile.getRegionHeight());

            nextBuffer.end();

            Gdx.app.log("wheels", "Generated in " + String.valueOf(System.currentTimeMillis() - t1));

            valToTexture.put(val, ret);
        }

        return ret;
    }

    /**
     * The tiles still draw in the frame whose act() reported the result, so the framebuffer, the
     * extra batch and the tile textures are released after that frame.
     */
    @Override
    protected void release() {
        super.release();
        nextBuffer.dispose();
        tileBatch.dispose();
        // Each cache entry holds its own texture created by getFrameBufferTexture, and keys are
        // unique, so each texture is disposed once.
        for (TextureRegion region : valToTexture.values()) {
            region.getTexture().dispose();
        }
    }
}
