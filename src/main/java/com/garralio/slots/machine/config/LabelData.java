package com.garralio.slots.machine.config;

/*
 * JSON-bound POJO for storing labels configuration data.
 * Labels are the text displays on the slot screen for example the score or initially the button texts.
 */
public class LabelData {
    public String name;
    public String font;
    public String color;
    public float x, y;
    public float width;
    /**
     * This holds a string key until MachineData.applyStrings replaces it with the looked-up text.
     */
    public String defaultText;
    public String align;
}
