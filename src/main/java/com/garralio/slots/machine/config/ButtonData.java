package com.garralio.slots.machine.config;

/*
 * JSON-bound POJO for storing button configuration data.
 * Buttons are placed on and managed by the slot screen based on this data.
 */
public class ButtonData {
    public String name;
    public float x, y;
    public String text;
    public String normalImage;
    public String pushedImage;
    /**
     * Width and height stay 0 when buttons.json leaves them out.
     */
    public float width = 0;
    public float height = 0;
}
