/*
 * Builds, positions and removes the scene2d actors of a slot machine screen: HUD labels and
 * buttons, the level bar, reel highlights, full-screen win effects, popins and dialogs. Every
 * actor is added straight to the parent MachineScreen and is found again later by name, which is
 * how updateLabels and removeReelEffects reach it. Timed effects and click-to-close dialogs remove
 * their own actors and then call parent.nextEffect() to hand control back to the parent. Shared
 * state ties some calls together: the diamond image placed by posAndAddLevelBar is the target of
 * flyDiamonds, so the level bar must be added first, and powerupWin holds the single powerup popin
 * between add, update and remove.
 */
package com.garralio.slots.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.actions.RepeatAction;
import com.badlogic.gdx.scenes.scene2d.actions.SequenceAction;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox;
import com.badlogic.gdx.scenes.scene2d.ui.Dialog;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.garralio.slots.MachineScreen;
import com.garralio.slots.actor.ParticleEffectActor;
import com.garralio.slots.actor.ReelManager;
import com.garralio.slots.machine.config.ButtonData;
import com.garralio.slots.machine.config.LabelData;
import com.garralio.slots.machine.config.MachineConfig;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Positioner {

    /**
     * Scratch rectangle that getReelIconPos fills in posAndAddReelEffect, reused on every call
     * instead of allocating a new one.
     */
    private final Rectangle rect = new Rectangle();
    /**
     * Running value shown by the big win counter. The big win, five-of-a-kind and free-spin
     * effects reset it to 0, and only the big win counter adds to it.
     */
    private float bigwinprogress = 0;
    /**
     * Dark grey at 70% alpha. addBackDim uses it to tint a one-pixel drawable stretched over the
     * whole screen.
     */
    private final Color backDimColor = new Color(0.2f, 0.2f, 0.2f, 0.7f);
    /**
     * Slight red tint that the "double" reel effect fades to and back from on each pulse.
     */
    private final Color redDoubleTint = new Color(1.0f, 0.8f, 0.8f, 1.0f);
    /**
     * Seconds a full-screen effect stays up before its cleanup runs. The big win adds its 0.5 s
     * fade-in on top, so it lasts about 3.5 s in total.
     */
    private final float effectTime = 3.0f;

    private final MachineScreen parent;
    private final MachineConfig cfg;
    private final Drawable smallDiamond;
    private final Drawable light;
    /**
     * Set by posAndAddLevelBar and read by flyDiamonds as the landing point, so it stays null
     * until the level bar has been added.
     */
    private Image diamond;

    /**
     * Loaded once in the constructor and never attached to an actor directly. Each use wraps a new
     * ParticleEffect copy, so running effects do not share emitter state.
     */
    private final ParticleEffect flameEffect = new ParticleEffect();
    private final ParticleEffect scatterEffect = new ParticleEffect();
    private final ParticleEffect wildEffect = new ParticleEffect();
    private final ParticleEffect freeSpinsEffect = new ParticleEffect();
    private final ParticleEffect fiveOAKEffect = new ParticleEffect();
    private final ParticleEffect freeEffect = new ParticleEffect();
    /**
     * Groups thousands, for example 1234567 is shown as "1,234,567". It is used by the HUD labels
     * and the big win counter.
     */
    private DecimalFormat formatter = new DecimalFormat("#,###");

    /**
     * The only powerup popin. It is null when none is shown, and removePowerupDialog resets it to
     * null.
     */
    private Window powerupWin;

    /**
     * Reads machineConfig from parent.machineData, so the parent's machine data and asset manager
     * must be ready before a Positioner is built.
     */
    public Positioner(final MachineScreen parent) {
        this.parent = parent;
        this.cfg = parent.machineData.machineConfig;

        smallDiamond = parent.assetMan.getDrawable("common/level-up/diamond");
        light = parent.assetMan.getDrawable("common/effect/spotlight");

        // Templates are loaded once. The reel, five-of-a-kind, free-spin, big win and particle
        // actors work on copies.
        this.parent.assetMan.loadParticleEffect(flameEffect, "flame.p");
        this.parent.assetMan.loadParticleEffect(scatterEffect, "splat.p");
        this.parent.assetMan.loadParticleEffect(wildEffect, "wild.p");
        this.parent.assetMan.loadParticleEffect(freeSpinsEffect, "rise.p");
        this.parent.assetMan.loadParticleEffect(fiveOAKEffect, "5oak.p");
        this.parent.assetMan.loadParticleEffect(freeEffect, "freespins.p");
    }

    /**
     * Stretches the image over the fixed base viewport size rather than the parent's current size.
     */
    public Image posBackground(Image image) {
        image.setBounds(0,0,MachineScreen.viewPortBaseSize.x, MachineScreen.viewPortBaseSize.y);
        return image;
    }

    /**
     * Clicks are forwarded as the configured name to parent.buttonPressed, so the button's name in
     * the config is also its command.
     */
    public Button posButton(Button butt, final ButtonData data) {
        butt.setName(data.name);
        butt.setPosition(data.x, data.y);
        butt.addListener(new ClickListener(){
            @Override
            public void clicked (InputEvent event, float x, float y) {
                parent.buttonPressed(data.name);
                super.clicked(event, x, y);
            }
        });
        // The size is applied only when both dimensions are above 1. A width or height of 0 or 1
        // in the config keeps the button's own size.
        if(data.width > 1 && data.height > 1)
            butt.setSize(data.width, data.height);
        return butt;
    }

    /**
     * Adds the bar first and then the diamond, so the diamond is drawn over the bar's left end.
     */
    public void posAndAddLevelBar(Image bar) {
        // Width is proportional to progress since the previous level.
        updateLevelBar(bar);
        bar.setName("levelBar");
        parent.addActor(bar);
        diamond = new Image(smallDiamond);
        // The diamond is kept in a field because flyDiamonds aims every flying diamond at its
        // position.
        diamond.setScale(0.5f);
        // Centres the diamond horizontally on the bar's left edge, using its unscaled width, and
        // drops it by one eighth of its unscaled height.
        diamond.setPosition(bar.getX() - diamond.getWidth() / 2, bar.getY() - diamond.getHeight() / 8.0f);
        parent.addActor(diamond);
    }

    /**
     * Walks every actor of the parent on each call and updates it by name, skipping unnamed
     * actors. The casts assume the names "bet", "credits", "won", "level", "machineText" and
     * "playerName" belong to Labels and "levelBar" and "avatar" belong to Images; any other actor
     * type under those names throws ClassCastException.
     */
    public void updateLabels() {
        for(Actor actor : parent.getActors()) {
            String name = actor.getName();
            if(name != null) {
                if(name.equals("levelBar")) {
                    updateLevelBar((Image)actor);
                } else if(name.equals("bet")) {
                    ((Label)actor).setText(formatter.format(parent.creditManager.playerData.bet));
                } else if(name.equals("credits")) {
                    ((Label)actor).setText(formatter.format(parent.creditManager.playerData.credits));
                } else if(name.equals("won")) {
                    ((Label)actor).setText(formatter.format(parent.creditManager.playerData.won));
                }else if(name.equals("level")) {
                    ((Label)actor).setText(String.format(parent.machineData.getString("level_num"), parent.creditManager.playerData.level));
                } else if(name.equals("machineText")) {
                    // Priority: free-spin count, then total win, then the playing text while reels
                    // run in normal mode, then last win, doubled when doubleCheck() holds. If none
                    // applies, the text is left unchanged.
                    if(parent.getMode() == MachineScreen.MODE_FREE_SPIN) {
                        ((Label)actor).setText(String.format(parent.machineData.getString("title_spins_remaining"), parent.freeSpinCount));
                    } else if(parent.creditManager.playerData.won > 0)
                        ((Label)actor).setText(String.format(parent.machineData.getString("title_total_win"), parent.creditManager.playerData.won));
                    else if(parent.getMode() == MachineScreen.MODE_NORMAL && parent.reelManager.getState() != ReelManager.STATE_STOPPED)
                        ((Label)actor).setText(String.format(parent.machineData.getString("title_playing"), parent.creditManager.winConfig.paylines.length));
                    else if(parent.creditManager.playerData.lastwon > 0)
                        ((Label)actor).setText(String.format(parent.machineData.getString("title_spin_wins"), (parent.doubleCheck() ? 2 : 1) * parent.creditManager.playerData.lastwon));
                } else if(name.equals("playerName")) {
                    ((Label)actor).setText(parent.creditManager.playerData.name);
                } else if(name.equals("avatar")) {
                    // An avatar value of 0 leaves the current drawable in place. Any other value
                    // loads "common/avatars/<number>".
                    if(parent.creditManager.playerData.avatar != 0) {
                        ((Image)actor).setDrawable(parent.assetMan.getDrawable("common/avatars/" + String.valueOf(parent.creditManager.playerData.avatar)));
                    }
                }
            }
        }
    }

    /**
     * The name "avatar" is what lets updateLabels swap in the player's avatar drawable later.
     */
    public Image posAvatar(Image avatar) {
        avatar.setPosition(cfg.avatarPos[0], cfg.avatarPos[1]);
        avatar.setName("avatar");
        return avatar;
    }

    /**
     * The label's name links it to the player value that updateLabels writes into it. Only the
     * align value "middle" centres the text; any other value keeps the Label's default alignment,
     * and a null align throws NullPointerException.
     */
    public Label posLabel(Label label, final LabelData data) {
        label.setName(data.name);
        label.setPosition(data.x, data.y);
        label.setWidth(data.width);
        if(data.align.equals("middle"))
            label.setAlignment(Align.center);
        return label;
    }

    /**
     * Marks one winning reel cell with an icon centred on that cell at 0.8 scale around its
     * centre, plus a type-specific looping animation. "wild" flips the icon horizontally and back,
     * "scatter" pops it in from zero size while it spins, and "double" pulses it with a red tint
     * under a "2X" label. Any other type gets only the static icon. Every actor is named
     * "reeleffect" so removeReelEffects can clear them all.
     */
    public void posAndAddReelEffect(Drawable img, int reel, int row, String type) {
        Actor actor = new Image(img);
        actor.setName("reeleffect");
        parent.reelManager.getReelIconPos(reel, row, rect);
        actor.setPosition(rect.x + rect.getWidth() / 2.0f - actor.getWidth() / 2.0f, rect.y + rect.getHeight() / 2.0f - actor.getHeight() / 2.0f);
        actor.setScale(0.8f);
        actor.setOrigin(actor.getWidth() / 2.0f, actor.getHeight() / 2.0f);

        Actor partEffect = null;
        boolean imageFirst = false;
        if(type.equals("wild")) {
            // Scaling x to -0.8 mirrors the icon. Each cycle is 0.5 s out, 0.5 s back and a 0.5 s
            // pause, so 1.5 s per loop.
            actor.addAction(Actions.repeat(RepeatAction.FOREVER, Actions.sequence(
                    Actions.scaleTo(-0.8f, 0.8f, 0.5f, Interpolation.fade),
                    Actions.scaleTo(0.8f, 0.8f, 0.5f, Interpolation.fade),
                    Actions.delay(0.5f)
            )));
            partEffect = new ParticleEffectActor(new ParticleEffect(wildEffect));
        } else if(type.equals("scatter")) {
            // Snaps to zero scale at -720 degrees, then in 0.5 s grows to 0.8 while turning back
            // to 0, which makes two full turns. It then waits 1 s before the next loop.
            actor.addAction(Actions.repeat(RepeatAction.FOREVER, Actions.sequence(
                    Actions.scaleTo(0f, 0f, 0.0f, Interpolation.fade),
                    Actions.rotateTo(-720, 0),
                    Actions.parallel(
                            Actions.scaleTo(0.8f, 0.8f, 0.5f, Interpolation.fade),
                            Actions.rotateTo(0, 0.5f)
                    ),
                    Actions.delay(1.0f)
            )));
            partEffect = new ParticleEffectActor(new ParticleEffect(scatterEffect));
        } else if(type.equals("double")) {
            actor.setOrigin(actor.getWidth() / 2.0f, actor.getHeight() / 2.0f);
            // Starts from scale 1, not 0.8, then spends 0.5 s growing to 1.15 while tinting red
            // and 0.5 s returning to 1 and white, then waits 1 s.
            actor.addAction(Actions.repeat(RepeatAction.FOREVER, Actions.sequence(
                    Actions.scaleTo(1f, 1f, 0.0f, Interpolation.fade),
                    Actions.parallel(
                            Actions.scaleTo(1.15f, 1.15f, 0.5f, Interpolation.fade),
                            Actions.color(redDoubleTint, 0.5f, Interpolation.fade)
                    ),
                    Actions.parallel(
                            Actions.scaleTo(1.0f, 1.0f, 0.5f, Interpolation.fade),
                            Actions.color(Color.WHITE, 0.5f, Interpolation.fade)
                    ),
                    Actions.delay(1.0f)
            )));
            // The overlay here is a text label, not particles, so the same positioning code below
            // handles both kinds of actor.
            partEffect = new Label("2X", parent.assetMan.getLabelStyle(cfg.reelEffectFont, cfg.reelEffectColor));
            imageFirst = true;
        }
        // Draw order follows add order. For "double" the icon goes in first so the "2X" label is
        // drawn on top; for wild and scatter the particles go first so the icon covers them.
        if(imageFirst)
            parent.addActor(actor);

        if(partEffect != null) {
            // Centres the overlay on the icon's unscaled bounds, which match the reel cell centre
            // computed above.
            partEffect.setPosition(actor.getX() + actor.getWidth() / 2.0f - partEffect.getWidth() / 2.0f, actor.getY() + actor.getHeight() / 2.0f - partEffect.getHeight() / 2.0f);
            partEffect.setName("reeleffect");
            parent.addActor(partEffect);
        }

        if(!imageFirst)
            parent.addActor(actor);
    }

    /**
     * Shows a big win: dimmed background, swaying spotlights, a centred banner, a counting-up
     * points label and two flames. The counter takes 20 steps of amount/20 every 0.05 s, about 1
     * s. For example, amount 1000 gives step 50 and shows 50, 100, ..., 1000. The banner fades in
     * over 0.5 s and waits effectTime; its final action removes every actor of the effect and
     * calls parent.nextEffect().
     */
    public void posAndAddBigWinEffect(final Image img, final Label points, final int amount, final int spotcnt) {
        // The dim and the spotlights are added inside these helpers before the banner, so they are
        // drawn behind it.
        final Actor backDim = addBackDim();
        final Actor[] spots = addSpots(spotcnt);

        // Each flame actor works on its own copy of flameEffect, as reel effects do.
        final ParticleEffectActor particleEffectActor = new ParticleEffectActor(new ParticleEffect(flameEffect));
        final ParticleEffectActor particleEffectActor2 = new ParticleEffectActor(new ParticleEffect(flameEffect));
        // Fewer than three spotlights plays "bigwin1"; three or more plays "bigwin2".
        if(spotcnt < 3)
            parent.sfxMan.playSound("bigwin1", false);
        else
            parent.sfxMan.playSound("bigwin2", false);

        bigwinprogress = 0;
        centerInParent(img);
        img.setName("effect-main");
        points.setBounds(cfg.bigWinPointsBounds[0], cfg.bigWinPointsBounds[1], cfg.bigWinPointsBounds[2], cfg.bigWinPointsBounds[3]);
        points.setAlignment(Align.center);

        SequenceAction seq = Actions.sequence();
        // Float step so that amounts under 20 still count up in fractions, which Math.round turns
        // into whole numbers on screen.
        final float step = (amount / 20f);

        for (int i = 0; i < 20; i++) {
            seq.addAction(Actions.run(new Runnable() {
                @Override
                public void run () {
                    bigwinprogress += step;
                    points.setText(formatter.format(Math.round(bigwinprogress)));
                }
            }));
            seq.addAction(Actions.delay(0.05f));
        }
        // Writes the exact amount last, so float error from adding the step 20 times never shows
        // in the final value.
        seq.addAction(Actions.run(new Runnable() {
            @Override
            public void run () {
                points.setText(formatter.format(Math.round(amount)));
            }
        }));

        // Cleanup is tied to the banner's action chain. The counter finishes after about 1 s, well
        // inside the 3.5 s before removal.
        img.addAction(Actions.sequence(Actions.alpha(0.0f), Actions.alpha(1.0f, 0.5f), Actions.delay(effectTime), Actions.run(new Runnable() {
            @Override
            public void run () {
                img.remove();
                points.remove();
                for (Actor spot : spots)
                    spot.remove();
                backDim.remove();
                particleEffectActor.remove();
                particleEffectActor2.remove();
                Gdx.app.log("effectdone", "bigWinEffect");
                parent.nextEffect();
            }
        })));
        // One flame sits at the counter's left edge and one at its right edge, both at its bottom.
        particleEffectActor.setPosition(points.getX(), points.getY());
        particleEffectActor2.setPosition(points.getX() + points.getWidth(), points.getY());
        parent.addActor(img);
        parent.addActor(points);
        parent.addActor(particleEffectActor);
        parent.addActor(particleEffectActor2);
        // The counter starts only once all actors are on stage, so the first tick already shows on
        // a visible label.
        points.addAction(seq);
    }

    /**
     * Centres the five-of-a-kind image over a dimmed background with a particle burst at the
     * image's centre. After effectTime the image, dim and particles are removed and
     * parent.nextEffect() is called.
     */
    public void posAndAdd5OfAKindEffect(final Image img) {
        final Actor backDim = addBackDim();

        bigwinprogress = 0;
        centerInParent(img);
        img.setName("effect-main");
        final ParticleEffect pe = new ParticleEffect(fiveOAKEffect);
        // Resets the fresh copy so the burst starts from its beginning.
        pe.reset();
        final ParticleEffectActor particleEffectActor = new ParticleEffectActor(pe);
        particleEffectActor.deltaMul = 1.0f;
        particleEffectActor.setPosition(img.getX() + img.getWidth() * 0.5f, img.getY() + img.getHeight() * 0.5f);

        img.addAction(Actions.sequence(Actions.delay(effectTime), Actions.run(new Runnable() {
            @Override
            public void run () {
                img.remove();
                backDim.remove();
                particleEffectActor.remove();
                Gdx.app.log("effectdone", "5OfAKindEffect");
                parent.nextEffect();
            }
        })));
        // The particle actor is added before the image, so the image is drawn over the burst.
        parent.addActor(particleEffectActor);
        parent.addActor(img);
    }

    /**
     * Shows the free-spin banner with the awarded count drawn as digit images, a dimmed background
     * and particles at 90% of the banner's height. Everything is removed after effectTime,
     * followed by parent.nextEffect().
     */
    public void posAndAddFreeSpinsEffect(final int cnt) {
        final Image img = new Image(parent.assetMan.getDrawable("common/free-spins/free-spins-bg"));
        final Actor backDim = addBackDim();

        bigwinprogress = 0;
        centerInParent(img);
        img.setName("effect-main");
        final ParticleEffect pe = new ParticleEffect(freeEffect);
        pe.reset();
        final ParticleEffectActor particleEffectActor = new ParticleEffectActor(pe);
        particleEffectActor.deltaMul = 1.0f;
        particleEffectActor.setPosition(img.getX() + img.getWidth() * 0.5f, img.getY() + img.getHeight() * 0.9f);
        parent.addActor(particleEffectActor);
        parent.addActor(img);

        // First image shows the units digit, the second one the tens digit
        final Image[] numImg = new Image[cnt / 10 + 1];
        // For counts 0 to 99 this yields one or two images. For example, cnt 15 gives "5" at index
        // 0, shifted right by half its width, and "1" at index 1 at the banner's left edge; cnt 7
        // gives only "7".
        for(int i = 0; i < numImg.length; i++) {
            String v = String.valueOf(cnt % 10);
            if(i > 0)
                v = String.valueOf(cnt / 10);
            numImg[i] = new Image(parent.assetMan.getDrawable("common/free-spins/" + v));
            if(i < 1)
                numImg[i].setPosition(img.getX() + numImg[i].getWidth() / 2.0f, img.getY());
            else
                numImg[i].setPosition(img.getX(), img.getY());
            parent.addActor(numImg[i]);
        }

        img.addAction(Actions.sequence(Actions.delay(effectTime), Actions.run(new Runnable() {
            @Override
            public void run () {
                img.remove();
                for(Image spot : numImg)
                    spot.remove();
                backDim.remove();
                particleEffectActor.remove();
                Gdx.app.log("effectdone", "freeSpinEffect");
                parent.nextEffect();
            }
        })));

    }

    /**
     * Removes one "reeleffect" actor per pass and then starts the scan over. Removing an actor
     * while iterating the parent's actor array would shift the remaining entries under the loop.
     * It stops after a full pass finds no match.
     */
    public void removeReelEffects() {
        boolean done = false;
        while(!done) {
            done = true;
            for(Actor actor : parent.getActors()) {
                if(actor.getName() != null && actor.getName().startsWith("reeleffect")) {
                    actor.remove();
                    done = false;
                    break;
                }
            }
        }
    }

    /**
     * Flies up to nine small diamonds from the given point to the level bar diamond, each starting
     * 0.1 s after the previous one and flying for 0.6 s. Each one removes itself on arrival. For
     * example, cnt 345 becomes 34, then 3, so three diamonds fly; cnt 0 still flies one.
     */
    public void flyDiamonds(float fromX, float fromY, int cnt, final boolean callEffectDone) {
        // Reduce the count to its leading digit
        while(cnt >= 10)
            cnt /= 10;
        if(cnt == 0)
            cnt = 1;

        float dt = 0;

        for(int i = 0; i < cnt; i++) {
            final Image d = new Image(smallDiamond);
            d.setName("smalldiamond");
            d.setScale(0.2f);

            d.setPosition(fromX, fromY);

            SequenceAction sequenceAction = Actions.sequence(
                    Actions.delay(dt),
                    Actions.moveTo(diamond.getX(), diamond.getY(), 0.6f, Interpolation.fade));

            // Only the first diamond carries the nextEffect call, so the effect chain resumes when
            // it lands (0.6 s) while the later diamonds are still in flight.
            if(i == 0 && callEffectDone) {
                sequenceAction.addAction(Actions.run(new Runnable() {
                    @Override
                    public void run () {
                        Gdx.app.log("effectdone", "flyDiamonds");
                        parent.nextEffect();
                    }
                }));
            }

            sequenceAction.addAction(Actions.removeActor());

            d.addAction(sequenceAction);
            dt += 0.1f;
            parent.addActor(d);
        }
    }

    /**
     * Shows the level-up panel with the new level, up to two bonus lines, a minigame button and an
     * OK button. Every actor goes into toremove, so OK can clear them all before calling
     * parent.nextEffect().
     */
    public void posAndAddLevelupDialog(final ArrayList<String> what) {
        // Keeps only the first two entries, changing the caller's list. This is why the bonus slot
        // index bp only ever reaches 0 or 1, and why slot 2 of levelupBoxPos is left free for the
        // minigame button.
        while(what.size() > 2)
            what.remove(what.size() - 1);

        final ArrayList<Actor> toremove = new ArrayList<>();
        toremove.add(addBackDim());

        final Image bg = new Image(parent.assetMan.getDrawable("common/level-up/bg"));
        centerInParent(bg);
        parent.addActor(bg);
        toremove.add(bg);

        final Button.ButtonStyle bs = new Button.ButtonStyle(parent.assetMan.getDrawable("common/level-up/ok-button"), parent.assetMan.getDrawable("common/level-up/ok-button-pressed"), null);
        final Button button = new Button(bs);
        // Centres the button horizontally on the parent and sets its y to the panel's bottom plus
        // 7% of the button's height.
        button.setPosition(parent.getWidth() / 2.0f - button.getWidth() / 2.0f, bg.getY() + button.getHeight() * 0.07f);
        parent.addActor(button);
        toremove.add(button);

        final Label lev = new Label(String.valueOf(parent.creditManager.playerData.level), parent.assetMan.getLabelStyle(cfg.levelupLevelFont, cfg.levelupLevelFontColor));
        lev.setPosition(cfg.levelupLevelTextPos[0], cfg.levelupLevelTextPos[1]);
        parent.addActor(lev);
        toremove.add(lev);

        int bp = 0;
        // Bonuses fill the slots in a fixed order, credit, then maxbet, then freespins, whatever
        // their order in the list.
        if(what.contains("credit")) {
            final int cred = parent.getLevelupBonusCredit();
            addLevelupBonus(String.format(parent.machineData.getString("levelup_credits"), cred), cfg.levelupLabelPos[bp][0], cfg.levelupLabelPos[bp][1],
                    cfg.levelupBoxPos[bp][0], cfg.levelupBoxPos[bp][1], bg, toremove, "money-bag");
            bp++;
        }

        if(what.contains("maxbet")) {
            // Shows the bet amount at the new maximum bet index, not a difference from the
            // previous maximum.
            final int cred = cfg.betAmounts[parent.getMaxBetInd()];
            addLevelupBonus(String.format(parent.machineData.getString("levelup_max_bet_increase"), cred), cfg.levelupLabelPos[bp][0], cfg.levelupLabelPos[bp][1],
                    cfg.levelupBoxPos[bp][0], cfg.levelupBoxPos[bp][1], bg, toremove, "max-bet");
            bp++;
        }

        if(what.contains("freespins")) {
            final int cred = parent.getLevelupFreeSpinCount();
            addLevelupBonus(String.format(parent.machineData.getString("levelup_free_spins"), cred), cfg.levelupLabelPos[bp][0], cfg.levelupLabelPos[bp][1],
                    cfg.levelupBoxPos[bp][0], cfg.levelupBoxPos[bp][1], bg, toremove, "spins");
        }

        Button.ButtonStyle minibs = new Button.ButtonStyle(parent.assetMan.getDrawable("common/level-up/minigame-button"), parent.assetMan.getDrawable("common/level-up/minigame-button-pressed"), null);
        final Button mgb = new Button(minibs);
        mgb.setPosition(cfg.levelupBoxPos[2][0], cfg.levelupBoxPos[2][1]);
        mgb.addListener(new ClickListener(){
            @Override
            public void clicked (InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                mgb.getStyle().up = parent.assetMan.getDrawable("common/level-up/minigame-unlocked");
                mgb.getStyle().down = parent.assetMan.getDrawable("common/level-up/minigame-unlocked");
                // Unlocked once: later taps show no more ads and queue no more minigames.
                mgb.removeListener(this);
                parent.triggerAd();
                parent.addMinigameToEffectstack();
            }
        });
        parent.addActor(mgb);
        toremove.add(mgb);

        button.addListener(new ClickListener(){
            @Override
            public void clicked (InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                for (Actor actor : toremove)
                    actor.remove();
                parent.nextEffect();
            }
        });
    }

    /**
     * Shows a closed gift. A click on it removes it and reveals the opened background and the
     * prize image "common/prizes/<prize>". A click on either of those removes both and calls
     * parent.nextEffect().
     */
    public void doPrizeDialog(String prize) {
        final Image unopened = new Image(parent.assetMan.getDrawable("common/prizes/giftbg-ALL"));
        unopened.setPosition(parent.getWidth() / 2.0f - unopened.getWidth() / 2.0f, parent.getHeight() / 2.0f - unopened.getHeight() / 2.0f);
        parent.addActor(unopened);

        final Image opened = new Image(parent.assetMan.getDrawable("common/prizes/giftselectedbg"));
        opened.setPosition(parent.getWidth() / 2.0f - opened.getWidth() / 2.0f, parent.getHeight() / 2.0f - opened.getHeight() / 2.0f);
        opened.setVisible(false);
        parent.addActor(opened);

        final Image prizeimg = new Image(parent.assetMan.getDrawable("common/prizes/" + prize));
        prizeimg.setPosition(parent.getWidth() / 2.0f - prizeimg.getWidth() / 2.0f, parent.getHeight() / 2.0f - prizeimg.getHeight() / 2.0f);
        prizeimg.setVisible(false);
        parent.addActor(prizeimg);

        unopened.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                unopened.remove();
                opened.setVisible(true);
                prizeimg.setVisible(true);
            }
        });

        // A single listener instance is attached to both the opened background and the prize
        // image, so a click on either ends the dialog the same way.
        ClickListener done = new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                opened.remove();
                prizeimg.remove();
                parent.nextEffect();
            }
        };

        opened.addListener(done);
        prizeimg.addListener(done);
    }

    /**
     * Offers a powerup choice in a centred dialog at 90% of the parent's width and 20% of its
     * height. Each of the three buttons closes through powerUpClose, which records the time and
     * whether the player accepted. The credits and minigame choices also trigger an ad and then
     * start the powerup named with the same key that powerupString understands.
     */
    public void powerupDialog() {
        final Dialog dlg = new Dialog("", parent.assetMan.getSmallWindowStyle(cfg.smallWindowFont, cfg.smallWindowFontColor));
        dlg.setSize(parent.getWidth() * 0.9f, parent.getHeight() * 0.2f);
        Label label = new Label(parent.machineData.getString("powerup_message"), parent.assetMan.getLabelStyle(cfg.powerupFont, cfg.powerupFontColor));
        dlg.text(label).pad(12);
        label.setWrap(true);
        label.setAlignment(Align.center);

        final TextButton credits = new TextButton(parent.machineData.getString("powerup_credits"), parent.assetMan.getPowerupTextbuttonStyle(cfg.powerupFont, cfg.powerupFontColor));
        dlg.button(credits);
        final TextButton games = new TextButton(parent.machineData.getString("powerup_minigame"), parent.assetMan.getPowerupTextbuttonStyle(cfg.powerupFont, cfg.powerupFontColor));
        dlg.button(games);
        final TextButton nothing = new TextButton(parent.machineData.getString("powerup_none"), parent.assetMan.getPowerupTextbuttonStyle(cfg.powerupFont, cfg.powerupFontColor));
        dlg.button(nothing);
        nothing.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                powerUpClose(dlg, false);
                Gdx.app.log("powerup", "None!");
            }
        });
        credits.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                parent.triggerAd();
                // The dialog is closed and nextEffect called before startPowerup runs.
                powerUpClose(dlg, true);
                Gdx.app.log("powerup", "Credits!");
                parent.startPowerup("credits");
            }
        });
        games.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                parent.triggerAd();
                powerUpClose(dlg, true);
                Gdx.app.log("powerup", "Minigame odds!");
                parent.startPowerup("minigame");
            }
        });
        dlg.setPosition(parent.getWidth() / 2.0f - dlg.getWidth() / 2.0f, parent.getHeight() / 2.0f - dlg.getHeight() / 2.0f);
        dlg.show(parent);
    }

    /**
     * Slides a rank banner in from the top-left corner: its width grows from 0 to 1.2 times the
     * label's width in 0.5 s, holds for 2 s, shrinks back in 0.5 s, and then the window removes
     * itself. Its height is 1.5 times the label's height.
     */
    public void currentRankPopin(final int rank) {
        final Window dlg = new Window("", parent.assetMan.getSmallWindowStyle(cfg.smallWindowFont, cfg.smallWindowFontColor));

        Label label = new Label(String.format(parent.machineData.getString("rank_popin"), rank), parent.assetMan.getLabelStyle(cfg.popinFont, cfg.popinColor));
        dlg.setName("rankWin");
        dlg.align(Align.center);
        dlg.add(label);
        dlg.setHeight(label.getHeight() * 1.5f);
        float w = label.getWidth() * 1.2f;
        dlg.setPosition(0.0f, parent.getHeight() - dlg.getHeight());
        dlg.setWidth(0.0f);
        // Size changes by the same w both ways, so the window shrinks back to width 0 before it is
        // removed.
        dlg.addAction(Actions.sequence(Actions.sizeBy(w, 0.0f, 0.5f), Actions.delay(2.0f), Actions.sizeBy(-w, 0.0f, 0.5f), Actions.removeActor()));
        dlg.setModal(false);
        dlg.setMovable(false);
        parent.addActor(dlg);
    }

    /**
     * Replaces any shown popin with a new one centred horizontally at the top. Its y is the
     * parent's height minus 0.9 of its height, so 10% of the window lies above the top edge.
     */
    public void addPowerupPopin(final String type, final int time) {
        if(powerupWin != null)
            removePowerupDialog();
        powerupWin = new Window("", parent.assetMan.getSmallWindowStyle(cfg.smallWindowFont, cfg.smallWindowFontColor));
        String txt = powerupString(type, time);
        Label label = new Label(txt, parent.assetMan.getLabelStyle(cfg.popinFont, cfg.popinColor));
        powerupWin.add(label);
        powerupWin.setBounds(parent.getWidth() / 2.0f - label.getWidth() * 1.2f / 2.0f, parent.getHeight() - label.getHeight() * 1.5f * 0.9f, label.getWidth() * 1.2f, label.getHeight() * 1.5f);
        powerupWin.setModal(false);
        powerupWin.setMovable(false);
        parent.addActor(powerupWin);
    }

    /**
     * powerupWin must already be set by addPowerupPopin. Every Label child gets the new "<name>:
     * m:ss" text.
     */
    public void updatePowerupDialog(final String type, final int time) {
        for(Actor actor : powerupWin.getChildren()) {
            if(actor instanceof Label) {
                String txt = powerupString(type, time);
                ((Label)actor).setText(txt);
            }
        }
    }

    /**
     * Expects a popin to exist, because powerupWin is dereferenced before being cleared.
     */
    public void removePowerupDialog() {
        powerupWin.remove();
        powerupWin = null;
    }

    /**
     * Opens a modal options window with sound and notification checkboxes. Each click flips the
     * setting at once, so the save button only closes the window. The sound box starts from
     * getSfx() and each click inverts that flag, keeping the box and the flag in step.
     */
    public void showOptions() {
        final Window options = new Window(parent.machineData.getString("options_title"), parent.assetMan.getSmallWindowStyle(cfg.smallWindowFont, cfg.smallWindowFontColor));
        final CheckBox sound = new CheckBox(parent.machineData.getString("options_sfx"), parent.assetMan.getCheckboxStyle(cfg.powerupFont, cfg.powerupFontColor));
        options.add(sound).align(Align.left);
        sound.setChecked(parent.getSfx());
        sound.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                parent.setSfx(!parent.getSfx());
            }
        });
        options.row();
        final CheckBox notify = new CheckBox(parent.machineData.getString("options_notifications"), parent.assetMan.getCheckboxStyle(cfg.powerupFont, cfg.powerupFontColor));
        notify.setChecked(parent.creditManager.playerData.notifications);
        notify.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                parent.creditManager.playerData.notifications = !parent.creditManager.playerData.notifications;
            }
        });
        options.add(notify).align(Align.left);
        options.row();

        final TextButton textButton = new TextButton(parent.machineData.getString("options_save"), parent.assetMan.getLargeTextbuttonStyle(cfg.powerupFont, cfg.powerupFontColor));
        options.add(textButton);
        options.setModal(true);
        options.setResizable(false);
        options.setSize(parent.getWidth() * 0.8f, parent.getHeight() * 0.2f);
        options.setPosition(parent.getWidth() / 2.0f - options.getWidth() / 2.0f, parent.getHeight() / 2.0f - options.getHeight() / 2.0f);
        textButton.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                options.remove();
            }
        });
        parent.addActor(options);
    }

    /**
     * Fades the welcome image in over 1 s. A click, even during the fade, removes it and continues
     * with parent.nextEffect().
     */
    public void doFirstRunDialog() {
        final Image opened = new Image(parent.assetMan.getDrawable("common/effect/welcome"));
        opened.setPosition(parent.getWidth() / 2.0f - opened.getWidth() / 2.0f, parent.getHeight() / 2.0f - opened.getHeight() / 2.0f);
        opened.setVisible(true);
        opened.setColor(1.0f, 1.0f, 1.0f, 0.0f);
        opened.addAction(Actions.alpha(1.0f, 1.0f));
        parent.addActor(opened);

        opened.addListener(new ClickListener() {
            @Override
            public void clicked (InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                opened.remove();
                parent.nextEffect();
            }
        });
    }

    /**
     * Shows for 1 s and then removes itself. It makes no nextEffect call, so it does not hold up
     * the effect chain.
     */
    public void showBetChangePic() {
        final Image img = new Image(parent.assetMan.getDrawable("common/effect/more-diamonds"));
        img.setName("betChange");
        img.setPosition(parent.getWidth() / 2.0f - img.getWidth() / 2.0f, parent.getHeight() / 2.0f - img.getHeight() / 2.0f);
        parent.addActor(img);
        img.addAction(Actions.sequence(Actions.delay(1.0f), Actions.removeActor()));
    }

    /**
     * Places the free-spin particles at a fixed point. The name "freespinparticles" is how other
     * code can find and remove them, since nothing here does.
     */
    public void addFreeSpinsParticles() {
        ParticleEffectActor pea = new ParticleEffectActor(new ParticleEffect(freeSpinsEffect));
        pea.setName("freespinparticles");
        pea.setPosition(10, 470);
        pea.setZIndex(1000);
        parent.addActor(pea);
    }

    /**
     * Formats seconds as minutes:seconds with a two-digit seconds field, for example 125 gives
     * "2:05". An unknown type yields just the time with no prefix.
     */
    private String powerupString(final String type, final int time) {
        String txt = "";
        if(type.equals("credits"))
            txt = parent.machineData.getString("powerup_credits") + ": ";
        else if(type.equals("minigame"))
            txt = parent.machineData.getString("powerup_minigame") + ": ";
        return txt + String.format("%d:%02d", time / 60, time % 60);
    }

    /**
     * Stores the close time in milliseconds and whether a powerup was taken before removing the
     * dialog and moving to the next effect.
     */
    private void powerUpClose(Dialog dlg, boolean accepted) {
        parent.creditManager.playerData.lastPowerupTime = System.currentTimeMillis();
        parent.creditManager.playerData.lastPowerupAccepted = accepted;
        dlg.remove();
        parent.nextEffect();
    }

    /**
     * Each bonus is a centred label plus an icon from "common/level-up/<icon>", both put in
     * toremove so the level-up OK button removes them together.
     */
    private void addLevelupBonus(final String txt, final float labelX, final float labelY, final float imgX, final float imgY, final Actor bg, final ArrayList<Actor> toremove, final String icon) {
        Label label = new Label(txt, parent.assetMan.getLabelStyle(cfg.levelupLabelFont, cfg.levelupLabelFontColor));
        label.setAlignment(Align.center);
        label.setPosition(labelX, labelY);
        parent.addActor(label);
        toremove.add(label);

        Image img = new Image(parent.assetMan.getDrawable("common/level-up/" + icon));
        img.setPosition(imgX, imgY);
        parent.addActor(img);
        toremove.add(img);
    }

    /**
     * Covers the parent's current size with the tinted pixel and adds it right away, so actors
     * added afterwards draw above it.
     */
    private Actor addBackDim() {
        final Image backDim = new Image(parent.assetMan.getDrawable("drawing/pixel"));
        backDim.setColor(backDimColor);
        backDim.setBounds(0, 0, parent.getWidth(), parent.getHeight());

        parent.addActor(backDim);
        return backDim;
    }

    /**
     * Uses the actor's current size, so the actor must be sized before this is called.
     */
    private void centerInParent(final Actor actor) {
        actor.setPosition(parent.getWidth() / 2.0f - actor.getWidth() / 2.0f, parent.getHeight() / 2.0f - actor.getHeight() / 2.0f);
    }

    /**
     * Spaces cnt spotlights evenly across the width, with step = width / cnt. Rotating 180 degrees
     * about the default origin (0,0) makes each image extend left and down from its position.
     * Adding one spot width to x therefore puts its left edge at i * step, and the y of 1.1 times
     * the height with a length of 1.2 times the height makes it run from above the top edge to
     * just below the bottom.
     */
    private Actor[] addSpots(final int cnt) {
        Image[] spots = new Image[cnt];
        float step = parent.getWidth() / cnt;
        for(int i = 0; i < spots.length; i++) {
            spots[i] = new Image(light);
            spots[i].setPosition(i * step + spots[0].getWidth(), parent.getHeight() * 1.1f);
            spots[i].setHeight(parent.getHeight() * 1.2f);
            spots[i].setRotation(180.0f);
            // Alpha moves between 0.4 and 0.8 each second. Even spots sway -10 degrees and back
            // and odd spots +10 and back, over 2 s, so neighbours swing in opposite directions.
            spots[i].addAction(Actions.repeat(RepeatAction.FOREVER, Actions.parallel(
                    Actions.sequence(Actions.alpha(0.4f, 0.5f), Actions.alpha(0.8f, 0.5f)),
                    Actions.sequence(Actions.rotateBy(i % 2 == 0 ? -10 : 10, 1.0f, Interpolation.fade), Actions.rotateBy(i % 2 == 0 ? 10 : -10, 1.0f, Interpolation.fade))
            )));
            parent.addActor(spots[i]);
        }
        return spots;
    }

    /**
     * Bar width is the share of diamonds earned since the previous level. For example, barWidth
     * 300, previous level at 100, next at 200 and 150 diamonds now gives 300 * 50 / 100 = 150.
     */
    private void updateLevelBar(Image bar) {
        float w = cfg.diamondConfig.barWidth * (parent.creditManager.getDiamonds() - parent.creditManager.playerData.prevLevelDiamonds) /
                (parent.creditManager.getNextLevelDiamonds() - parent.creditManager.playerData.prevLevelDiamonds);
        bar.setBounds(cfg.diamondConfig.barX, cfg.diamondConfig.barY, w, cfg.diamondConfig.barHeight);
    }
}
