/*
 * Renders the outgoing and incoming screens into two screen-sized frame buffers, then slides the
 * incoming image in from the right over one second before handing control to the incoming screen.
 * init must supply both screens and the Game before show runs, because show renders both and the
 * completion callback calls game.setScreen(next). render advances the TweenManager and draws both
 * sprites. The nested SpriteTween accessor lets the tween engine read and write sprite position,
 * scale, rotation, opacity and tint. A SecondScreen as next receives the outgoing-screen sprite as
 * its background.
 */
package com.garralio.slots.util;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenAccessor;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;

public class TransitionScreen implements Screen {

	/**
	 * Read once when the class loads, so the buffers keep this size after a window resize, and
	 * Gdx.graphics must already exist at that point.
	 */
	private static final float screenWidth = Gdx.graphics.getWidth();
	private static final float screenHeight = Gdx.graphics.getHeight();

	private SpriteBatch spriteBatch;
	private TweenManager manager;
	private FrameBuffer currentBuffer;
	private FrameBuffer nextBuffer;
	private Sprite nextScreenSprite;
	private Sprite currentScreenSprite;
	private TweenCallback backgroundAnimationTweenComplete;

	private Screen next;
	private Screen current;
	private Game game;
	private Pixmap curPM;

	public TransitionScreen() {
	        spriteBatch = new SpriteBatch();
	        manager = new TweenManager();

	        nextBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, (int)screenWidth, (int)screenHeight, false);
	        currentBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, (int)screenWidth, (int)screenHeight, false);

	        nextScreenSprite = new Sprite(nextBuffer.getColorBufferTexture());
	        // Frame buffer textures are stored upside down relative to sprite coordinates, so both
	        // sprites are flipped vertically.
	        nextScreenSprite.flip(false, true);
	        currentScreenSprite = new Sprite(currentBuffer.getColorBufferTexture());
	        currentScreenSprite.flip(false, true);

	        // registerAccessor is static in the tween engine, so each new instance registers
	        // Sprite again.
	        Tween.registerAccessor(Sprite.class, new SpriteTween());

	        // Fires only on COMPLETE, as set by setCallbackTriggers in show, so the screen
	        // switches once the slide has finished.
	        backgroundAnimationTweenComplete = new TweenCallback() {
	            @Override
	            public void onEvent(int eventType, BaseTween<?> source) {
	        		if (next instanceof SecondScreen) {
	        			((SecondScreen) next).background = currentScreenSprite;
	        			Gdx.app.log("transitionscreen", "Done, set bk");
	        		}
	                game.setScreen(next);
	            }
	        };

	}
	
	public void init(Screen current, Screen next, Game game) {
		this.current = current;
		this.next = next;
		this.game = game;
	}
	
	@Override
	public void render(float delta) {		
		   // Feeding real delta seconds makes the tween duration of 1 last one second.
		   manager.update(Gdx.graphics.getDeltaTime());
			
	       spriteBatch.begin();
	        // current is drawn first, so the incoming sprite covers it as it slides over.
	        currentScreenSprite.draw(spriteBatch);
	        nextScreenSprite.draw(spriteBatch);
	        spriteBatch.end();	
	}

	@Override
	public void resize(int width, int height) {
		
	}

	@Override
	public void pause() {
	}

	@Override
	public void show() {
		Gdx.app.log("transitionscreen", "show");
		
        // next is rendered once into the buffer, so the slide shows a still snapshot of it, not
        // live animation.
        nextBuffer.begin();
        next.render(Gdx.graphics.getDeltaTime());
        nextBuffer.end();
        nextScreenSprite.setTexture(nextBuffer.getColorBufferTexture());
        // x = screenWidth places the incoming image fully off the right edge.
        nextScreenSprite.setPosition(screenWidth, 0);

        currentBuffer.begin();
        current.render(Gdx.graphics.getDeltaTime());
        currentBuffer.end();
        currentScreenSprite.setPosition(0, 0);
        // slide the next screen in from the right
        Tween.to(nextScreenSprite, SpriteTween.POS_XY, 1).target(0,  0).setCallback(backgroundAnimationTweenComplete).setCallbackTriggers(TweenCallback.COMPLETE).start(manager);
	}

	@Override
	public void resume() {
	}

	@Override
	public void hide() {
		Gdx.app.log("transitionscreen", "hide");
		
	}

	@Override
	public void dispose() {
        // Only this class's GL resources are freed; current and next are not disposed here.
        spriteBatch.dispose();
        nextBuffer.dispose();
        currentBuffer.dispose();
	}
	
    public class SpriteTween implements TweenAccessor<Sprite> {

        // Tween types for the sprite properties that can be animated.
        public static final int POS_XY = 1;
        public static final int CPOS_XY = 2;
        public static final int SCALE_XY = 3;
        public static final int ROTATION = 4;
        public static final int OPACITY = 5;
        public static final int TINT = 6;

        /*
         * Writes the current values of the target Sprite for the given tween type into
         * returnValues and returns how many values were written.
         */
        @Override
        public int getValues(Sprite target, int tweenType, float[] returnValues) {
            switch (tweenType) {
                case POS_XY:
                    returnValues[0] = target.getX();
                    returnValues[1] = target.getY();
                    return 2;
                case CPOS_XY:
                    // Works on the center: a sprite at (10, 20) sized 100x50 reports (60, 45), and
                    // setValues subtracts the half sizes back.
                    returnValues[0] = target.getX() + target.getWidth() / 2;
                    returnValues[1] = target.getY() + target.getHeight() / 2;
                    return 2;
                case SCALE_XY:
                    returnValues[0] = target.getScaleX();
                    returnValues[1] = target.getScaleY();
                    return 2;
                case ROTATION:
                    returnValues[0] = target.getRotation();
                    return 1;
                case OPACITY:
                    returnValues[0] = target.getColor().a;
                    return 1;
                case TINT:
                	returnValues[0] = target.getColor().r;
                	returnValues[1] = target.getColor().g;
                	returnValues[2] = target.getColor().b;
                	return 3;
                default:
                    // With assertions off, an unknown type returns -1.
                    assert false;
                    return -1;
            }
        }

        /*
         * The reverse of getValues(): applies newValues to the target Sprite
         * according to the tween type.
         */
        @Override
        public void setValues(Sprite target, int tweenType, float[] newValues) {
            switch (tweenType) {
                case POS_XY:
                    target.setPosition(newValues[0], newValues[1]);
                    break;
                case CPOS_XY:
                    target.setPosition(newValues[0] - target.getWidth() / 2, newValues[1] - target.getHeight() / 2);
                    break;
                case SCALE_XY:
                    target.setScale(newValues[0], newValues[1]);
                    break;
                case ROTATION:
                    target.setRotation(newValues[0]);
                    break;
                case OPACITY:{
                	// Only alpha changes; the color object is edited in place and set back.
                	Color c = target.getColor();
                	c.set(c.r, c.g, c.b, newValues[0]);
                    target.setColor(c);
                    break;
                }
                case TINT:{
                	Color c = target.getColor();
                    c.set(newValues[0], newValues[1], newValues[2], c.a);
                    target.setColor(c);
                    break;
                }
                default:
                    assert false;
                    break;
            }
        }
    }
}
