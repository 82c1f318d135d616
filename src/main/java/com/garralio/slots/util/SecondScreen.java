/*
 * Scene2d stage whose background TransitionScreen sets to the captured outgoing-screen sprite.
 */
package com.garralio.slots.util;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.Viewport;

public class SecondScreen extends Stage {
	
	public Sprite background;

	protected SecondScreen(Viewport vp) {
		super(vp);
	}

}
