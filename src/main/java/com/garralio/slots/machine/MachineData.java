package com.garralio.slots.machine;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Json;
import com.garralio.slots.machine.config.ButtonData;
import com.garralio.slots.machine.config.LabelData;
import com.garralio.slots.machine.config.MachineConfig;
import com.garralio.slots.machine.config.ReelConfig;
import com.garralio.slots.util.AssetMan;

import java.util.HashMap;

/*
 * Container for various slot configuration and cataloging data.
 */
public class MachineData {

    public HashMap<String, String> strings = new HashMap<>();

    public final ButtonData[] buttons;
    public final LabelData[] labels;
    public final ReelConfig reelConfig;
    public final MachineConfig machineConfig;


    /**
     * Constructs the slot data by loading and parsing the JSON configuration files.
     * @param assetMan Asset manager to access the asset directory
     */
    public MachineData(AssetMan assetMan) {
        //Load and parse configurations
        Json json = new Json();

        // strings starts as an empty HashMap so that strings.getClass() can tell the parser which
        // type to build. The parsed map then replaces that empty one.
        strings = json.fromJson(strings.getClass(), Gdx.files.internal(assetMan.getAssetFolder()+"data/strings.json"));
        buttons = json.fromJson(ButtonData[].class, Gdx.files.internal(assetMan.getAssetFolder()+"data/buttons.json"));
        labels = json.fromJson(LabelData[].class, Gdx.files.internal(assetMan.getAssetFolder()+"data/labels.json"));
        reelConfig = json.fromJson(ReelConfig.class, Gdx.files.internal(assetMan.getAssetFolder()+"data/reels.json"));
        machineConfig = json.fromJson(MachineConfig.class, Gdx.files.internal(assetMan.getAssetFolder()+"data/machine.json"));
    }


    /**
     * Retrieves a string by its identifier and return whatever text we have
     * @param name Key for the required text
     * @return Text if found, or whatever was sent in if not found
     */
    public String getString(String name) {
        // An unknown key falls back to the key itself, so literal text in the config files shows
        // up unchanged.
        String ret = name;

        if(strings.containsKey(name)) {
            ret = strings.get(name);
        }

        return ret;
    }


    /**
     * Looks up and sets strings for every data point that needs it
     */
    public void applyStrings() {
        // This replaces keys with text in place. A second call would look up the already
        // translated text, and that only changes it if the text is itself a key.
        for(ButtonData buttonData: buttons) {
            buttonData.text = getString(buttonData.text);
        }

        for(LabelData labelData: labels) {
            labelData.defaultText = getString(labelData.defaultText);
        }

        for(ReelConfig.ReelIcon reelIcon: reelConfig.reelIcons) {
            reelIcon.specialText = getString(reelIcon.specialText);
        }
    }
}
