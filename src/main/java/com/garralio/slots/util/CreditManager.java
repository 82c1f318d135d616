/*
 * Scores a spin against the paylines read from windata.json and tracks diamond-based player levels
 * in PlayerData. A reel grid indexed [reel][row] is mapped once to 1-based payline positions;
 * checkPayline counts matching symbols from each line's start with wild substitution, and
 * winningCombos turns counts of three or more into WinInfo entries and adds the payout to
 * playerData.lastwon. incDiamonds and fixDiamondsForLevel share one threshold growth formula. The
 * constructor reads parent.assetMan, so the screen's asset manager must exist first.
 */
package com.garralio.slots.util;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.utils.Json;
import com.garralio.slots.MachineScreen;
import com.garralio.slots.machine.config.PlayerData;
import com.garralio.slots.machine.config.WinConfig;

import java.util.ArrayList;
import java.util.HashMap;

public class CreditManager {
	
	public static class WinInfo {
		/**
		 * Grid coordinates {reel, row} for every position of the line.
		 */
		public int[][] payline;
		/**
		 * Grid coordinates of the matched run only, one per counted symbol.
		 */
		public int[][] reelcoords;
		public int multiplier;
		public Color color = Color.RED;
	}

	/**
	 * Built from the first grid passed to winningCombos and reused afterwards, so the grid's
	 * dimensions must not change later.
	 */
	private HashMap<Integer,int[]> paylinePosToReelPos;
	
	private MachineScreen parent;

	public WinConfig winConfig;

	public PlayerData playerData = new PlayerData();
	
	public int creditMul = 1;

	private final Json json = new Json();
	
	
	public CreditManager(MachineScreen screen) {
		parent = screen;
		winConfig = json.fromJson(WinConfig.class, Gdx.files.internal(parent.assetMan.getAssetFolder() + "data/windata.json"));

	}
	
	public WinInfo[] winningCombos(int[][] reeldata) {			
		ArrayList<WinInfo> ret = new ArrayList<WinInfo>();
		if (paylinePosToReelPos == null)
			paylinePosToReelPos = generateMapping(reeldata);
		
		int i = 0;
		// Reset on each evaluation, then summed over all winning lines.
		playerData.lastwon = 0;
		for (int[] payline: winConfig.paylines) {
			int cnt = checkPayline(payline, reeldata);
			// A count of 3 or more starting at the line's first position wins; special symbols
			// come back as 1 and never win here.
			if (cnt > 2) {
				WinInfo winInfo = new WinInfo();
				winInfo.payline = new int[payline.length][]; 
				for (int j = 0; j < payline.length; j++) {
					winInfo.payline[j] = paylinePosToReelPos.get(payline[j]);
				}
				winInfo.reelcoords = new int[cnt][];
				for (int j = 0; j < cnt; j++) {
					winInfo.reelcoords[j] = paylinePosToReelPos.get(payline[j]);
					// The multiplier comes from the symbol in the line's first cell:
					// winMultipliers[symbol][cnt-1]. For example, bet 10, multiplier 5 and
					// creditMul 2 add 100 to lastwon.
					if (j == 0) {
						int x = winInfo.reelcoords[j][0];
						int y = winInfo.reelcoords[j][1];
						winInfo.multiplier = winConfig.winMultipliers[reeldata[x][y]][cnt-1];
						playerData.lastwon += playerData.bet * winInfo.multiplier * creditMul;
					}
				}
				// i counts every payline, not only winners, so a given line keeps the same color
				// on every spin.
				winInfo.color = WinConfig.COLORS[i % WinConfig.COLORS.length];
				ret.add(winInfo);
			}
			i++;
		}
		
		return ret.toArray(new WinInfo[ret.size()]);
	}
	
	public long getDiamonds() {
		return playerData.diamonds;
	}
	
	public long getNextLevelDiamonds() {
		return playerData.nextLevelDiamonds;
	}
	
	public boolean incDiamonds(int amount) {
		playerData.diamonds += amount;
		boolean leveledUp;
		// At most one level is gained per call, even if the amount crosses several thresholds.
		if (playerData.diamonds >= playerData.nextLevelDiamonds) {
			playerData.level++;			
			long prevlev = playerData.prevLevelDiamonds;
			playerData.prevLevelDiamonds = playerData.nextLevelDiamonds;
			playerData.nextLevelDiamonds = getNextLevelDiamonds(playerData.nextLevelDiamonds, prevlev);
			Gdx.app.log("level", "New: "+String.valueOf(playerData.level)+"; next level at: "+String.valueOf(playerData.nextLevelDiamonds));
			
			leveledUp = true;
		} else
			leveledUp = false;
		
		return leveledUp;
	}
	
	public long getNextLevelDiamonds(long cur, long prev) {
		// The next gap is the previous gap grown by 20% and rounded: (100, 0) gives 220, then
		// (220, 100) gives 220 + 144 = 364.
		return Math.round( (cur - prev) * 1.2f) + cur;
	}
	
	/**
	 * Recomputes level and thresholds from the diamond count, starting from a level 2 range of 100
	 * to 220. For example, 150 diamonds gives level 2 with prev 100 and next 220. The comparisons
	 * are strict, so a count exactly on a threshold matches no level and nothing changes; level-1
	 * players are skipped.
	 */
	public void fixDiamondsForLevel() {
		if (playerData.level == 1)
			return;
		long cur = 100;
		long prev = 0;
		Gdx.app.log("Levelfix", "running");
		for (int i = 2; i < 1000; i++) {
			long pp = prev;
			prev = cur;			
			cur = getNextLevelDiamonds(cur, pp);
			if (playerData.diamonds > prev && playerData.diamonds < cur) {
				if (playerData.level != i) {
					Gdx.app.log("Level should be: ", String.valueOf(i)+" instead of "+String.valueOf(playerData.level));
					playerData.level = i;
					playerData.nextLevelDiamonds = cur;
					playerData.prevLevelDiamonds = prev;
				} 
				break;
			}
		}		
		
	}
	
	private int checkPayline(int[] line, int[][] reeldata) {
		int ret = 1;
		
		// The first symbol sets the target; when a wild meets a non-wild, the target becomes that
		// non-wild. For example, W A A B counts 3, and A W B counts 2.
		int first = reelData(line[0], reeldata);
		
		for (int i = 1; i < line.length; i++) {
			int cur = reelData(line[i], reeldata);
			if (cur == first) {
				ret++;
			}
			else {
				// see if wild
				if (parent.machineData.reelConfig.reelIcons[first].wild || parent.machineData.reelConfig.reelIcons[cur].wild) {
					ret++;
					if (parent.machineData.reelConfig.reelIcons[cur].wild == false)
						first = cur;
				} else {					
					break;
				}				
			}
		}
		
		// return 1 if special reel symbol
		if (parent.machineData.reelConfig.reelIcons[first].specialType.equals(""))
			return ret;
		else	
			return 1;
	}
	

	
	private int reelData(int paylinepos, int[][] reeldata) {
		int[] pos = paylinePosToReelPos.get(paylinepos);
		return reeldata[pos[0]][pos[1]];
	}
		
	private static int reelPosToPaylinePos(int i, int j, int[][] reeldata) {
		// With R reels and C rows, row C-1 maps to positions 1..R and row 0 to the highest ones;
		// for a 5x3 grid, (0,2) gives 1 and (4,0) gives 15.
		return (reeldata.length * (reeldata[0].length-1)) - (reeldata.length * j) + 1 + i;
	}
	
	public static HashMap<Integer,int[]> generateMapping(int[][] reeldata) {
		HashMap<Integer,int[]> ret = new HashMap<Integer,int[]>();
		
		for (int i = 0; i < reeldata.length; i++) {
			for (int j = 0; j < reeldata[i].length; j++) {
				int p = reelPosToPaylinePos(i, j, reeldata);
				ret.put(p, new int[]{i, j});
			}
		}
		
		return ret;
	}
	
}
