package com.garralio.slots.machine.config;

/**
 * Represents a player.
 * The data is JSON-bound so the whole object can be easily saved.
 */
public class PlayerData {
    public String id;
    public long credits = 1000;
    public int bet = 1;
    public int won = 0;
    public int lastwon = 0;
    public int level = 1;
    /**
     * A fresh random suffix from 0 to 100000 is drawn every time a PlayerData is constructed, even
     * when saved JSON later overwrites the name.
     */
    public String name = "Player "+String.valueOf(Math.round(Math.random()*100000));
    public long diamonds = 0;
    public long nextLevelDiamonds = 100;
    public long prevLevelDiamonds = 0;
    public int avatar = 0;
    public int totalSpins = 0;
    public int totalFreeSpins = 0;
    public long lastPrizeTime = 0;
    public long lastPowerupTime = 0;
    public boolean lastPowerupAccepted = true;

    public boolean sfx = true;
    public boolean notifications = true;
}
