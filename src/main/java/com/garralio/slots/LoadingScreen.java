/*
 * Drives asset loading one step per frame. Once the font it needs has loaded, it shows a "Loading"
 * label with growing dots and an image. When loading finishes, it hands control back to the
 * SlotsGame and disposes itself.
 */
package com.garralio.slots;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.garralio.slots.util.AssetMan;

public class LoadingScreen extends Stage implements Screen {

	/**
	 * Stays null until the font is ready, and gates both the one-time setup and the dot animation.
	 */
	Label label;
	SpriteBatch batch = new SpriteBatch();
	/**
	 * Kept so that dispose can free the image texture, which the stage doesn't own.
	 */
	Texture texture;
	int cnt = 0;
	SlotsGame parent;
	AssetMan assetMan;

	public LoadingScreen(SlotsGame parent, AssetMan assetMan) {
		super(new StretchViewport(MachineScreen.viewPortBaseSize.x,
				MachineScreen.viewPortBaseSize.y));
		this.parent = parent;
		this.assetMan = assetMan;
	}

	@Override
	public void show() {
	}

	@Override
	public void render(float delta) {

		// update() loads a step and returns true when the queue is empty; the game is then told to
		// move on, and this disposed screen draws no more.
		if (assetMan.assetManager.update()) {
			parent.assetsLoaded();
			dispose();
			return;
		}

		// Runs once, because label is set inside and later frames skip this block.
		if (label == null && assetMan.assetManager.isLoaded(assetMan.getAssetFolder()
				+ "skin/haunted-house-64" + AssetMan.skinPostfix + ".fnt", BitmapFont.class)) {
			label = new Label("Loading", assetMan.getLabelStyle("haunted-house-64", "FF0000"));
			Image img = new Image(texture = new Texture(Gdx.files.internal(assetMan.getAssetFolder()
					+ "loading.png")));
			label.setPosition(getWidth() * 0.5f - label.getWidth() * 0.5f,
					getHeight() * 0.5f - label.getHeight() * 0.5f);
			addActor(label);
			// Centers the image horizontally, just above the label.
			img.setPosition(getWidth() * 0.5f - img.getWidth() * 0.5f, getHeight() * 0.5f
					+ label.getHeight() * 0.5f);
			addActor(img);
		}

		// cnt only advances once the label exists. Every 30th frame adds a dot, e.g. frames 0, 30
		// and 60 give "Loading.", "Loading.." and "Loading...". The label is recentered each time
		// because its width grows.
		if (label != null && cnt++ % 30 == 0) {
			label.setText(label.getText() + ".");
			label.setPosition(getWidth() * 0.5f - label.getWidth() * 0.5f,
					getHeight() * 0.5f - label.getHeight() * 0.5f);
		}

		Gdx.gl.glClearColor(0.05f, 0.05f, 0.05f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		super.act();

		batch.begin();

		super.draw();

		batch.end();
	}

	@Override
	public void resize(int width, int height) {
		StretchViewport vp = (StretchViewport) super.getViewport();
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

	@Override
	public void dispose() {
		super.dispose();
		batch.dispose();
		// null when loading ended before the font, and so the image, was there
		if (texture != null) texture.dispose();
	}
}
