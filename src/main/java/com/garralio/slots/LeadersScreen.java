/*
 * Shows a modal leaderboard. Each show() rebuilds the stage from scratch and lays out one
 * four-cell table row per entry of main.leaderboards inside a scroll pane. The player's own row
 * uses a highlight colour and is placed at main.lastRank, or appended at the end. A close button
 * and the BACK key both report to listener.close(), so whoever set the listener decides what
 * happens next. render() draws a dimmed background under the stage actors.
 */
package com.garralio.slots;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.garralio.slots.util.SecondScreen;

import java.text.DecimalFormat;

public class LeadersScreen extends SecondScreen implements Screen {

	public interface Events {
		public void close();

	}

	/**
	 * Groups thousands with commas, e.g. 1234567 becomes "1,234,567".
	 */
	private DecimalFormat formatter = new DecimalFormat("#,###");

	MachineScreen main;
	/**
	 * Receives close requests from the button and the BACK key; while it is null, both are
	 * ignored.
	 */
	public Events listener;

	private final SpriteBatch batch;

	public LeadersScreen(MachineScreen main) {
		super(new StretchViewport(MachineScreen.viewPortBaseSize.x,
				MachineScreen.viewPortBaseSize.y));

		batch = new SpriteBatch();

		this.main = main;
		// show() clears the stage and adds a new background, so this one only serves until the
		// first show().
		Image back = new Image(main.assetMan.getDrawable("modal_background"));
		back.setBounds(0, 0, getWidth(), getHeight());
		addActor(back);
	}

	@Override
	public boolean keyUp(int keyCode) {
		// BACK is consumed by calling the listener, yet false is returned; every other key goes to
		// the stage's own handling.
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
		// Removes all earlier actors so that repeated show() calls don't stack duplicate rows and
		// buttons.
		clear();

		Image back = new Image(main.assetMan.getDrawable("modal_background"));
		back.setBounds(0, 0, getWidth(), getHeight());
		addActor(back);

		Drawable close = main.assetMan.getDrawable("common/buttons/close");

		ImageButton.ImageButtonStyle ibs = new ImageButton.ImageButtonStyle();
		ibs.imageDown = close;
		ibs.imageUp = close;
		ImageButton button = new ImageButton(ibs);
		// Top-right corner with a 10-unit margin.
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

		Table table = new Table();
		
		// cnt is the rank printed on the next row, and added records whether the player's row has
		// been placed yet.
		int cnt = 1;
		boolean added = false;
		if (main.leaderboards != null) {
			// Each record holds the name at [0], the score as a long string at [1] and the avatar
			// index at [2].
			for (String[] pd : main.leaderboards) {
				
				// Integer.valueOf throws NumberFormatException on a non-numeric field. Indexes
				// outside 0..maxAvatars fall back to avatar 0, e.g. 12 with maxAvatars 8 gives 0.
				int avatar = Integer.valueOf(pd[2]);
				if (avatar < 0 || avatar > main.machineData.machineConfig.maxAvatars) {
					avatar = 0;
				}
				
				// the player's own entry takes the place of the row at their rank
				if (!added && cnt == main.lastRank) {
					// Example: with five records and lastRank 3, rows 1 and 2 come from records,
					// row 3 is the player and record 3 is not shown; records 4 and 5 then keep
					// ranks 4 and 5.
					addPlayerInfo(table, 
							main.assetMan.getLabelStyle(main.machineData.machineConfig.leadersFont, main.machineData.machineConfig.leadersPlayerFontColor),
							main.lastRank,
							main.assetMan.getDrawable("common/avatars/" + String.valueOf(main.creditManager.playerData.avatar)),
							 main.creditManager.playerData.name,  main.creditManager.playerData.credits);
					added = true;
					cnt++;
				} else {
					addPlayerInfo(table, 
							main.assetMan.getLabelStyle(main.machineData.machineConfig.leadersFont, main.machineData.machineConfig.leadersFontColor),
							cnt++, 
							main.assetMan.getDrawable("common/avatars/" + String.valueOf(avatar)),
							pd[0], Long.valueOf(pd[1]));
				}
				table.row();
				
			}
		}
		
		// Runs when lastRank is below 1 or beyond the list, or when there is no list at all,
		// adding the player as the final row with its own rank.
		if (!added) {
			addPlayerInfo(table, 
					main.assetMan.getLabelStyle(main.machineData.machineConfig.leadersFont, main.machineData.machineConfig.leadersPlayerFontColor),
					main.lastRank,
					main.assetMan.getDrawable("common/avatars/" + String.valueOf(main.creditManager.playerData.avatar)),
					 main.creditManager.playerData.name,  main.creditManager.playerData.credits);
		}

		ScrollPane scrollPane = new ScrollPane(table);
		
		// Leaves two button heights free at the bottom and one button width on the right, so the
		// pane never covers the close button.
		scrollPane.setBounds(0, button.getHeight() * 2, getWidth() - button.getWidth(), getHeight() - button.getHeight() * 2);
		addActor(scrollPane);
		// Takes input each time the screen is shown, and catches BACK so that keyUp sees it
		// instead of the platform.
		Gdx.input.setInputProcessor(this);
		Gdx.input.setCatchBackKey(true);
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0.1f, 0.2f, 0.1f, 0.9f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		super.act();
		batch.begin();
		if (background != null) {
			background.setColor(0.3f, 0.3f, 0.3f, 1f);
			background.draw(batch);
		}
		// Flushes the background before the stage draws so it stays underneath the actors.
		batch.flush();
		super.draw();
		batch.end();
	}

	@Override
	public void resize(int width, int height) {
		StretchViewport vp = (StretchViewport) super.getViewport();
		vp.setWorldSize(MachineScreen.viewPortBaseSize.x, MachineScreen.viewPortBaseSize.y);
		// Resets to the base world size and centers the camera, stretching the view to any window
		// shape.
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
	}

	
	/**
	 * Adds four cells to the current row: the rank with ". ", the avatar, the name, and the score
	 * right-aligned with a leading space. The caller ends the row.
	 */
	private void addPlayerInfo(Table table, Label.LabelStyle labelStyle, int ind, Drawable avatar, String name, long score) {
		Label label = new Label(String.valueOf(ind) + ". ", labelStyle);
		label.setAlignment(Align.left);
		table.add(label).fill();
		
		Image img = new Image(avatar);
		table.add(img);

		label = new Label(name, labelStyle);
		label.setAlignment(Align.left);
		table.add(label).fill();

		label = new Label(" " + formatter.format(score), labelStyle);
		label.setAlignment(Align.right);
		table.add(label).fill();
	}

	
}
