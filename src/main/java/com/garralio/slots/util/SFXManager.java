/*
 * Plays and stops the sounds AssetMan queued, addressed by file name without ".mp3", and only
 * while playerData.sfx is on. Short sounds play fire-and-forget; started Music is kept in musics
 * until stopSound or stopAll stops and forgets it.
 */
package com.garralio.slots.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.garralio.slots.machine.config.PlayerData;

import java.util.ArrayList;
import java.util.HashMap;

public class SFXManager {

	private final HashMap<String, Music> musics = new HashMap<String,Music>();

	private AssetMan assetMan;
	private PlayerData playerData;
	
	public SFXManager(PlayerData pld, AssetMan assetMan) {
		this.assetMan = assetMan;
		playerData = pld;
	}
	
	public void playSound(String key, boolean loop) {
		if (playerData.sfx) {
			Gdx.app.log("sound", "play: "+key);
			String fname = assetMan.getAssetFolder() + "sound/"+ key + ".mp3";
			// A key without "_loop" plays as a Sound if loaded; otherwise untracked Music is
			// rewound and started, and tracked Music is resumed.
			if (key.contains("_loop") == false && assetMan.assetManager.isLoaded(fname, Sound.class)) {
				assetMan.assetManager.get(fname, Sound.class).play();
			} else  if (assetMan.assetManager.isLoaded(fname, Music.class) && musics.containsKey(key) == false) {
				Music tmp = assetMan.assetManager.get(fname, Music.class);
				tmp.setLooping(loop);
				tmp.setPosition(0);
				tmp.play();				
				musics.put(key, tmp);				
			} else
				if (musics.containsKey(key) == true)
					musics.get(key).play();
		}
	}

	/**
	 * Removing the entry makes the next playSound restart from position 0; unknown keys and Sound
	 * keys do nothing.
	 */
	public void stopSound(String key) {
		Gdx.app.log("sound", "stop: "+key);
		if (musics.containsKey(key)) {
			musics.get(key).stop();
			musics.remove(key);
		}
	}

	public void stopAll() {
		// iterate over a copy, stopSound removes entries from the map
		for (String m : new ArrayList<String>(musics.keySet())) {
			stopSound(m);
		}
	}
}
