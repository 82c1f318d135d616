/*
 * Shows the machine's pay table in two modes, switched by a pair of buttons. Reel mode shows each
 * symbol's payouts and the special symbols' rules as stage actors. Payline mode hides those and
 * draws every payline on small reel grids with a ShapeRenderer in render(). The constructor builds
 * all actors once; toReelMode flips both the reelMode flag that render checks and the visibility
 * of actors whose names start with "reel". Closing goes through listener, from the close button or
 * the BACK key.
 */
package com.garralio.slots;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.garralio.slots.machine.config.WinConfig;
import com.garralio.slots.util.CreditManager;
import com.garralio.slots.util.SecondScreen;

import java.util.HashMap;

public class PaylineScreen extends SecondScreen implements Screen {

	/**
	 * Side of each square grid in world units; drawBlock also uses 160 as the grid's height.
	 */
	private final float BLOCK_WIDTH = 160;
	private final float BLOCK_HEIGHT = 160;

	
	public interface Events {
		public void close();
	}

	public Events listener;

	private final ShapeRenderer shapeRenderer;
	/**
	 * Read by render each frame: true shows symbol payouts, false draws the payline grids.
	 */
	private boolean reelMode = true;
	
	private final MachineScreen main;
	private SpriteBatch batch;
	private Label paylinesTitle;
	private Label reelsTitle;
	private Button backButton;
	private Button nextButton;

	/**
	 * Maps a payline position value to a {reel, row} pair, which drawBlock uses to find cell
	 * centers.
	 */
	private HashMap<Integer, int[]> paylinePosToReelPos;

	public PaylineScreen(MachineScreen main) {
		super(new StretchViewport(MachineScreen.viewPortBaseSize.x,
				MachineScreen.viewPortBaseSize.y));

		shapeRenderer = new ShapeRenderer();

		this.main = main;

		batch = new SpriteBatch();

		Image back = new Image(main.assetMan.getDrawable("modal_background"));
		back.setBounds(0, 0, getWidth(), getHeight());
		addActor(back);

		Drawable close = main.assetMan.getDrawable("common/buttons/close");

		ImageButton.ImageButtonStyle ibs = new ImageButton.ImageButtonStyle();
		ibs.imageDown = close;
		ibs.imageUp = close;
		ImageButton button = new ImageButton(ibs);
		button.setPosition(getWidth()- button.getWidth() - 10, getHeight()- button.getHeight() - 10);

		button.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				super.clicked(event, x, y);
				if (listener != null) {
					listener.close();
				}
			}
		});

		addActor(button);

		paylinesTitle = new Label(main.machineData.getString("paylines_paylines"), main.assetMan.getLabelStyle(
				main.machineData.machineConfig.paylinesFont,
				main.machineData.machineConfig.paylinesFontColor));
		paylinesTitle.setPosition(getWidth() / 2 - paylinesTitle.getWidth() / 2, getHeight()
				- paylinesTitle.getHeight() * 1.5f);
		addActor(paylinesTitle);

		reelsTitle = new Label(main.machineData.getString("paylines_combos"), main.assetMan.getLabelStyle(
				main.machineData.machineConfig.paylinesFont,
				main.machineData.machineConfig.paylinesFontColor));
		reelsTitle.setPosition(getWidth() / 2 - reelsTitle.getWidth() / 2, getHeight()
				- reelsTitle.getHeight() * 1.5f);
		addActor(reelsTitle);
		// Hidden for now; toReelMode below sets both titles to match the starting mode.
		reelsTitle.setVisible(false);
		
		// Both buttons share one spot and toReelMode shows only one. backButton is visible in
		// payline mode and returns to reels; nextButton is visible in reel mode and opens paylines.
		backButton = new Button(main.assetMan.getDrawable("common/buttons/back-button"));
		backButton.setPosition(backButton.getWidth() * 0.3f, getHeight()- backButton.getHeight() * 1.3f);
		
		nextButton = new Button(main.assetMan.getDrawable("common/buttons/next-button"));
		nextButton.setPosition(backButton.getWidth() * 0.3f, getHeight()- backButton.getHeight() * 1.3f);
		
		backButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				super.clicked(event, x, y);
				toReelMode(true);
			}
		});

		nextButton.addListener(new ClickListener() {
			public void clicked(InputEvent event, float x, float y) {
				super.clicked(event, x, y);
				toReelMode(false);
			}
		});

		nextButton.setVisible(false);
		addActor(backButton);
		addActor(nextButton);
		// Must come before toReelMode so that the "reel" actors it adds are included in the first
		// visibility pass.
		addReelStuff();
		toReelMode(reelMode);
		
		// each reel shows 4 rows
		this.paylinePosToReelPos = CreditManager.generateMapping(new int[main.machineData.reelConfig.reelData.length][main.machineData.reelConfig.rows]);
	}

	
	@Override
	public boolean keyUp(int keyCode) {
		// BACK goes to the listener and returns false; all other keys go to the stage.
		if (keyCode == Input.Keys.BACK) {
			if (listener != null) {
				listener.close();
			}
		} else {
			return super.keyUp(keyCode);
		}
		return false;
	}

	@Override
	public void show() {
		// Only input is set here, since all actors persist from the constructor.
		Gdx.input.setInputProcessor(this);
		Gdx.input.setCatchBackKey(true);
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0.3f, 0.3f, 0.3f, 0.9f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		super.act();

		batch.begin();
		if (background != null) {
			background.setColor(0.3f, 0.3f, 0.3f, 1f);
			background.draw(batch);
		}
		batch.flush();
		super.draw();
		batch.end();

		// Shapes use the stage camera, so the grids land in the same world units as the actors.
		shapeRenderer.setProjectionMatrix(getCamera().combined);

		if (!reelMode) {
			// Auto shape type lets drawBlock switch between filled and line shapes inside this one
			// begin/end.
			shapeRenderer.setAutoShapeType(true);
			shapeRenderer.begin();

			int i = 0;
			float padding = 25;
			// Each block holds two paylines, i and i+1. Blocks fill columns of up to five from the
			// bottom, with at most four columns, so at most 40 paylines fit. Block (x, y) sits at
			// x·170 + 25, y·170 + 175; e.g. the second block of the first column is at (25, 345).
			for (int x = 0; x < 4 && i < main.creditManager.winConfig.paylines.length - 1; ++x) {
				for (int y = 0; y < 5; ++y) {
					drawBlock(x * (BLOCK_WIDTH + 10) + padding, BLOCK_HEIGHT - 10 + padding + y * (BLOCK_HEIGHT + 10),
							new int[] { i, i + 1});

					i += 2;

					// Ends this column once the next pair's second index, i + 1, would reach past
					// the last payline; the outer loop then stops too.
					if (i >= main.creditManager.winConfig.paylines.length - 1) {
						// Example: with 10 paylines, pairs (0,1) through (8,9) are drawn and i
						// reaches 10, which stops both loops.
						break;
					}
				}
			}

			shapeRenderer.end();
		}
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

	private void drawBlock(float x, float y, int[] ind) {

		shapeRenderer.set(ShapeRenderer.ShapeType.Filled);
		// White background square of 160 by 160, with all four corner colors equal.
		shapeRenderer.rect(x, y, BLOCK_WIDTH, BLOCK_HEIGHT, Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE);
		// Width of one reel column, e.g. 32 with five reels.
		float xoffs = BLOCK_WIDTH / main.machineData.reelConfig.reelData.length;
		
		shapeRenderer.setColor(Color.LIGHT_GRAY);
		shapeRenderer.set(ShapeRenderer.ShapeType.Line);
		for (int i = 0; i < main.machineData.reelConfig.reelData.length; ++i) {
			// Vertical dividers start at the block's left edge, one per reel.
			shapeRenderer.line(i * xoffs + x, y, i * xoffs + x, BLOCK_WIDTH + y);
		}
		// each reel shows 4 rows
		float yoffs = BLOCK_WIDTH / main.machineData.reelConfig.rows;
		for (int i = 0; i < main.machineData.reelConfig.reelData.length; ++i) {
			shapeRenderer.line(x, i * yoffs + y, BLOCK_WIDTH + x, i * yoffs + y);
		}

		// ind holds this block's two payline indexes. Each gets a color from WinConfig.COLORS,
		// wrapping by modulo once an index passes the table's length.
		for (int i : ind) {
			shapeRenderer.setColor(WinConfig.COLORS[i % WinConfig.COLORS.length]);
			int[] p1, p2;
			for (int j = 0; j < main.creditManager.winConfig.paylines[i].length - 1; ++j) {
				p1 = paylinePosToReelPos.get(main.creditManager.winConfig.paylines[i][j]);
				p2 = paylinePosToReelPos.get(main.creditManager.winConfig.paylines[i][j + 1]);
				
				// Joins the centers of consecutive cells on the payline; the three lines offset by
				// -1, 0 and +1 give a stroke about three units thick.
				shapeRenderer.line(p1[0] * xoffs + x + xoffs / 2,
						p1[1] * yoffs + y + yoffs / 2 - 1, p2[0] * xoffs + x
								+ xoffs / 2, p2[1] * yoffs + y + yoffs / 2 - 1);
				shapeRenderer.line(p1[0] * xoffs + x + xoffs / 2,
						p1[1] * yoffs + y + yoffs / 2, p2[0] * xoffs + x + xoffs
								/ 2, p2[1] * yoffs + y + yoffs / 2);
				shapeRenderer.line(p1[0] * xoffs + x + xoffs / 2,
						p1[1] * yoffs + y + yoffs / 2 + 1, p2[0] * xoffs + x
								+ xoffs / 2, p2[1] * yoffs + y + yoffs / 2 + 1);
			}
		}
	}

	@Override
	public void dispose() {
		super.dispose();
		shapeRenderer.dispose();
		batch.dispose();
	}

	private void addReelStuff() {
		int ind = 0;
		Image img0 = null;
		// Regular icons are read from the front of reelIcons up to the first one whose specialType
		// is not empty. ind is left at that point for the special loop.
		for (;main.machineData.reelConfig.reelIcons[ind].specialType.equals("");++ind) {
			Image img = new Image(main.assetMan.getDrawable("reels/" + String.valueOf(main.machineData.reelConfig.reelIcons[ind].name)));
			if (img0 == null) {
				img0 = img;
			}
			img.setScale(0.7f);
			// Three icons per row: column ind % 3 sits a third of the width apart, and row ind / 3
			// steps down by 0.9 of the unscaled icon height.
			float x = img.getWidth() * 0.05f + (ind % 3) * getWidth() / 3;
			float y = getHeight() - img.getHeight() * 1.5f - (ind / 3) * img.getHeight() * 0.9f;
			img.setPosition(x, y);
			img.setName("reel-" + String.valueOf(ind));
			addActor(img);
			
			// i indexes winMultipliers[ind] for 3, 4 and 5 of a kind, e.g. i = 2 gives "3×=bet×"
			// followed by winMultipliers[ind][2]. The 3-of-a-kind label sits highest, at y plus
			// two label heights, and the 5-of-a-kind label sits at y.
			for (int i = 2; i < 5; ++i) {
				String payout = String.valueOf(i + 1) + "\u00d7=bet\u00d7" + String.valueOf(main.creditManager.winConfig.winMultipliers[ind][i]);
				Label label = new Label(payout, main.assetMan.getLabelStyle("arial-narrow-bold-30", "FFFFFF"));
				label.setPosition(img.getWidth() * 0.8f + x, label.getHeight() + y + label.getHeight() *(3 - i) );
				label.setName("reel-label-" + String.valueOf(ind) + "-" + String.valueOf(i));
				addActor(label);
			}
		}
		float x = 0;
		float y = 0;
		// Special icons start one grid row below the last regular row; e.g. seven regular icons
		// end at row 2, so the special icons begin at row 3.
		if (img0 != null) {
			x = img0.getWidth() * 0.05f;
			y = getHeight() - img0.getHeight() * 1.5f - (ind / 3 + 1) * img0.getHeight() * 0.9f;
		}
		for (;ind < main.machineData.reelConfig.reelIcons.length;++ind) {
			Image img = new Image(main.assetMan.getDrawable("reels/" + String.valueOf(main.machineData.reelConfig.reelIcons[ind].name)));
			// Dividing by rowsTall shrinks multi-row icons back toward the size of one row.
			img.setScale(0.7f / main.machineData.reelConfig.reelIcons[ind].rowsTall);
			img.setPosition(x, y);
			img.setName("reel-" + String.valueOf(ind));
			addActor(img);
			// Fills the placeholder words in the icon's text with values from the machine config.
			String txt = main.machineData.reelConfig.reelIcons[ind].specialText.replace("SCATTER_ICONS_NEEDED", String.valueOf(main.machineData.machineConfig.scatterIconsNeeded));
			txt = txt.replace("FREE_SPINS_FOR_SCATTER", String.valueOf(main.machineData.machineConfig.freeSpinsFromScatters));
			
			Label label = new Label(txt, main.assetMan.getLabelStyle("arial-narrow-bold-30", "FFFFFF"));
			label.setWrap(true);
			label.setPosition(img.getWidth() * 0.8f + x, img0.getHeight() * 0.35f + y );
			// Sets the width to the screen's right edge so that wrapped text stays on screen.
			label.setWidth(getWidth() - label.getX());
			label.setName("reel-label-" + String.valueOf(ind));
			addActor(label);
			// Each special icon takes one line, placed 0.9 of the first regular icon's height
			// below the previous one.
			y -= img0.getHeight() * 0.9f; 
		}
	}

	private void toReelMode(boolean reels) {
		reelMode = reels;
		backButton.setVisible(!reels);
		nextButton.setVisible(reels);
		reelsTitle.setVisible(reels);
		paylinesTitle.setVisible(!reels);
		
		// Any actor whose name starts with "reel" matches, so the icons and both kinds of labels
		// toggle together.
		for (Actor actor : getActors()) {
			if (actor.getName() != null && actor.getName().startsWith("reel")) {
				actor.setVisible(reels);
			}
		}
	}
}
