/*
 * Queues every font, sound, music file and the texture atlas on a libGDX AssetManager at
 * construction, then serves lazily built, cached views of them once loading has finished. The
 * caller must let assetManager finish loading, then call setTexAtlas, before any drawable, region,
 * sprite, style or particle lookup, because those read objectskin or texAtlas. Fonts, label
 * styles, drawables and regions are memoized in hash maps keyed by name. The four widget styles
 * are built on their first call, and the arguments of later calls are ignored. Every path is built
 * from the static ASSET_FOLDER and skinPostfix.
 */
package com.garralio.slots.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.ParticleEffect;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.CheckBox.CheckBoxStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton.TextButtonStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Window;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.util.HashMap;

public class AssetMan {
	/**
	 * Read when paths are queued and again when getFont builds its lookup path, so changing it
	 * after construction makes lookups point at files that were never queued.
	 */
	public static String ASSET_FOLDER="vampire/";
	public static String skinPostfix = "";

	/**
	 * Each name is queued as ASSET_FOLDER + "skin/" + name + skinPostfix + ".fnt", for example
	 * "vampire/skin/lm-mono-10.fnt" when skinPostfix is empty; a name missing here is not queued
	 * by the constructor.
	 */
	private String[] fontList = {
			"haunted-house-64",
			"afcamberwell-64",
			"haunted-house-48",
			"lm-mono-10",
			"ophelia-128",
			"arial-narrow-bold-30"
	};
	private Skin objectskin;
	private TextButtonStyle bigButtonStyle;
	private TextButtonStyle powerupStyle;
	private Window.WindowStyle windowStyle;
	private CheckBoxStyle checkBoxStyle;
	private TextureAtlas texAtlas;


	/**
	 * Keyed by the font name, or by name + "mark" for the markup variant.
	 */
	private final HashMap<String, BitmapFont> fonts = new HashMap<String, BitmapFont>();
	/**
	 * Keyed by the plain concatenation font + color, for example "lm-mono-10ffffff".
	 */
	private final HashMap<String, LabelStyle> labelStyles = new HashMap<String, LabelStyle>();
	/**
	 * A name the skin lacks is stored with a null value, so the miss is not looked up again.
	 */
	private final HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();
	private final HashMap<String, TextureRegion> textureCache = new HashMap<String, TextureRegion>();
	
	public AssetManager assetManager;


	public AssetMan() {
		assetManager = new AssetManager();
		for (String fnt : fontList) {
			// Fonts are queued and fetched with skinPostfix, so it must be set before the first
			// AssetMan is constructed.
			assetManager.load(ASSET_FOLDER + "skin/" +fnt+AssetMan.skinPostfix+".fnt", BitmapFont.class);
		}
		
		// load sound effects and looping music
		FileHandle[] files = Gdx.files.internal(getAssetFolder() + "sound/").list();
		for (FileHandle file: files) {
			if (file.name().endsWith(".mp3") == false)
				continue;
			// The key is the name up to the first ".mp3", for example "spin_loop.mp3" gives
			// "spin_loop"; here it is only logged.
			String key = file.name().substring(0, file.name().indexOf(".mp3"));
			// Any name containing "loop" is queued as streamed Music and every other mp3 as Sound;
			// SFXManager.playSound picks its branch by the same naming.
			if (file.name().contains("loop") == false) {
				Gdx.app.log("sound", key);
				assetManager.load(getAssetFolder() + "sound/"+ file.name(), Sound.class);
			} else {
				Gdx.app.log("music", key);				
				assetManager.load(getAssetFolder() + "sound/" + file.name(), Music.class);
			}
		}
		
		assetManager.load(ASSET_FOLDER + "skin/slotpack.atlas", TextureAtlas.class);
	}

	public String getAssetFolder() {
		return AssetMan.ASSET_FOLDER;
	}

	
	/**
	 * AssetManager.get throws unless the atlas has finished loading, so this must run after
	 * loading completes; the Skin built here backs every drawable, region and sprite lookup.
	 */
	public void setTexAtlas() {
		texAtlas = assetManager.get(ASSET_FOLDER + "skin/slotpack.atlas", TextureAtlas.class);
		objectskin = new Skin(texAtlas);		
	}

	public Drawable getDrawable(String name) {
		Drawable ret;
		// containsKey rather than a null check lets a cached null count as a hit.
		if (drawableCache.containsKey(name))
			ret = drawableCache.get(name);
		else {
			ret = null;
			try {
				// The skin throws GdxRuntimeException for an unknown name; it is swallowed, so
				// callers must handle a null drawable.
				ret = objectskin.getDrawable(name);
			}
			catch (GdxRuntimeException ge) {
				// missing drawables are cached as null
			}
			drawableCache.put(name, ret);
		}
		
		return ret;
	}

	public Sprite getSprite(String name) {
		// Not cached, and a missing name is not caught here.
		return objectskin.getSprite(name);
	}

	public TextureRegion getRegion(String name) {
		TextureRegion ret;
		if (textureCache.containsKey(name))
			ret = textureCache.get(name);
		else {
			ret = null;
			try {
				ret = objectskin.getRegion(name);
			}
			catch (GdxRuntimeException ge) {
				// missing regions are cached as null
			}
			textureCache.put(name, ret);
		}
		
		return ret;
	}

	public LabelStyle getLabelStyle(String font, String color) {
		if (labelStyles.containsKey(font+color) == false) {
			// Label styles always use the markup-enabled font entry.
			BitmapFont bmf = getFont(font, true);

			LabelStyle labelStyle = new LabelStyle(bmf, Color.valueOf(color));
			labelStyles.put(font + color, labelStyle);
		}
		return labelStyles.get(font + color);
	}

	public BitmapFont getFont(String name) {
		return getFont(name, false);
	}
	
	public BitmapFont getFont(String name, boolean useMarkup) {
		String key = name;
		if (useMarkup) {
			key = key + "mark";
		}
		// Both the plain and the "mark" key fetch the same object from assetManager, so
		// markupEnabled, filter and color set through either key apply to both.
		if (fonts.containsKey(key) == false) {
			BitmapFont font = assetManager.get(ASSET_FOLDER + "skin/" + name + AssetMan.skinPostfix + ".fnt", BitmapFont.class);
			if (useMarkup) {
				font.getData().markupEnabled = true;
			}
			font.setUseIntegerPositions(false);
			// Linear filtering keeps glyphs smooth when the font is scaled.
			font.getRegion().getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
			fonts.put(key, font);
		}
		return fonts.get(key);
	}

	public Window.WindowStyle getSmallWindowStyle(String font, String color) {
		// Only the first call's font and color are used; later calls return this same style.
		if (windowStyle == null)
			windowStyle = new Window.WindowStyle(getFont(font), Color.valueOf(color), getDrawable("drawing/window"));
		return windowStyle;
	}

	public TextButtonStyle getPowerupTextbuttonStyle(String fontname, String color) {
		if (powerupStyle == null) {
			BitmapFont font = getFont(fontname, false);
			// setColor changes the shared font object, so every other user of that font sees the
			// new color.
			font.setColor(Color.valueOf(color));
			powerupStyle = new TextButtonStyle(getDrawable("drawing/button"), getDrawable("drawing/button_pushed"), null, font) ; 
		}
		return powerupStyle;
	}
	
	public TextButtonStyle getLargeTextbuttonStyle(String fontname, String color) {
		if (bigButtonStyle == null) {
			BitmapFont font = getFont(fontname);
			font.setColor(Color.valueOf(color));
			// This turns markup on for the shared font, including users that asked for
			// getFont(name, false).
			font.getData().markupEnabled = true;
			bigButtonStyle = new TextButtonStyle(getDrawable("drawing/button"), getDrawable("drawing/button_pushed"), null, font);
		}
		return bigButtonStyle;
	}
	
	public CheckBoxStyle getCheckboxStyle(String fontname, String color) {
		if (checkBoxStyle == null) {
			BitmapFont font = getFont(fontname);
			font.setColor(Color.valueOf(color));
			checkBoxStyle = new CheckBoxStyle(getDrawable("common/buttons/checkbox_off"), getDrawable("common/buttons/checkbox_on"), font, Color.WHITE);
		}
		return checkBoxStyle;
	}

	public void loadParticleEffect(ParticleEffect effect, String filename) {
			// Particle images are resolved from texAtlas, which stays null until setTexAtlas has
			// run.
			effect.load(Gdx.files.internal(ASSET_FOLDER + "particles/" + filename), texAtlas);
	}

	

}
