/*
 * Animates and draws a set of slot-machine reels as a scene2d actor, with each reel held as a
 * column of icon indices. The constructor fills every column with weighted-random icons. startRoll
 * sets all reels moving, and act feeds the frame time to moverFunc. moverFunc scrolls each reel
 * and, once stopRoll has been called (or twice spinLength has passed), brakes reels one at a time
 * from left to right. When the last reel settles, the visible rows go to the screen's rollStopped;
 * setShowData then has act cycle through the wins while draw shades and outlines each one.
 */
package com.garralio.slots.actor;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.ScissorStack;
import com.garralio.slots.MachineScreen;
import com.garralio.slots.machine.config.ReelConfig;
import com.garralio.slots.util.CreditManager;

import java.util.Random;

public class ReelManager extends Actor {
	/**
	 * Flow is STOPPED to ROLLING to STOPPING and back to STOPPED; setShowData switches to SHOWING,
	 * and startRoll accepts either STOPPED or SHOWING.
	 */
	public static final int STATE_STOPPED = 0;
	public static final int STATE_ROLLING = 1;
	public static final int STATE_STOPPING = 2;
	public static final int STATE_SHOWING = 3;

	private final boolean WEIGHTED_RANDOM = true;
	/**
	 * Speed is pixels per 17 ms frame: a 34 ms frame moves 120 px. While braking, speed is divided
	 * by 1.2 each frame, so 60 becomes 50, then about 41.7.
	 */
	private final int ROLL_SPEED = 60;
	private final float ROLL_DECELERATE = 1.2f;
	private final float ASSUMED_FRAME_TIME = 17;
	
	private final MachineScreen parent;
	private final ReelConfig reelConfig;
	private final Drawable[] reelDrawables;
	private final TextureRegion rectTexture;
	
	// per reel: a buffer of maxIconHeight rows, the visible rows, then another buffer of maxIconHeight rows
	private final int[][] reels;
	private int maxIconHeight = 1;
	
	/**
	 * rollOffset runs from 0 down to minus one icon width and shifts a reel's drawing downward;
	 * rollMove is that reel's current speed.
	 */
	private final float[] rollOffset, rollMove;
	private final Random random = new Random();
	
	/**
	 * Multiplies the odds of icons whose specialType is "minigame" whenever chooseNextIcon sums or
	 * walks the odds.
	 */
	public float minigameOddsMod = 1;

	private long rollStart;
	private long stopStart;
	
	private CreditManager.WinInfo[] showData;
	private int showDataInd = 0;
	private int state = STATE_STOPPED;
	private int stopReel = 0;
	
	private long lastFrameTime = 0;
	private long showingTime = 0;
	private final Rectangle tmprect = new Rectangle(), tmprect2 = new Rectangle();
	Color shade = new Color(0.2f, 0.2f, 0.2f, 0.8f);
	Color freeSpinBg = new Color(0.8f,0.8f,0.8f,0.5f);
	
	Rectangle scissors;
	Rectangle clipBounds;
	Runnable playKnock;
	int[][] returningReels;
	
	public ReelManager(MachineScreen screen) {
		parent = screen;
		reelConfig = parent.machineData.reelConfig;
		
		reelDrawables = new Drawable[reelConfig.reelIcons.length];
		rectTexture = parent.assetMan.getRegion("drawing/pixel");
		rectTexture.getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		int index = 0;
		for (ReelConfig.ReelIcon icon : reelConfig.reelIcons) {
			reelDrawables[index++] = parent.assetMan.getDrawable("reels/" + icon.name);
		}
		
		parent.addActor(this);
		
		for (ReelConfig.ReelIcon icon : reelConfig.reelIcons) {
			if (icon.rowsTall > maxIconHeight) maxIconHeight = icon.rowsTall;
		}
		// With 3 rows and a tallest icon of 2 rows, each reel has 7 cells and the visible rows are
		// indices 2 to 4.
		reels = new int[reelConfig.reelData.length][reelConfig.rows + maxIconHeight*2];
		rollOffset = new float[reels.length];
		rollMove = new float[reels.length];
		for (int x = 0; x < reels.length; x++) {
			rollOffset[x] = 0;
			rollMove[x] = 0;
			int limit = reelConfig.reelData[x].iconNameLimit;
			if (limit > reelConfig.reelIcons.length) limit = reelConfig.reelIcons.length;
			// y advances by the rowsTall of the icon just stored, so a tall icon fills consecutive
			// cells; the bound check lets the final one be cut short at the top.
			for (int y = 0; y < reels[x].length; y += reelConfig.reelIcons[reels[x][y]].rowsTall) {
				int icon = chooseNextIcon(limit-1);
				// As in newOnTop, a tall icon never follows a copy of itself, so no run exceeds rowsTall.
				while (y > 0 && reelConfig.reelIcons[icon].rowsTall > 1 && icon == reels[x][y-1]) icon = chooseNextIcon(limit-1);
				for (int yy = 0; yy < reelConfig.reelIcons[icon].rowsTall; yy++) {
					if (reels[x].length > y + yy) reels[x][y+yy] = icon;
				}	
			}
		}
		
		scissors = new Rectangle();
		// Icons are square, so the clip is rows icon widths tall from startY; buffer rows above
		// and below are drawn but clipped away.
		clipBounds = new Rectangle(reelConfig.reelData[0].x, reelConfig.startY, reelConfig.reelData[reelConfig.reelData.length-1].x+reelConfig.width, reelConfig.width * reelConfig.rows);
		playKnock = new Runnable() {
			@Override
			public void run() {
				parent.sfxMan.playSound("knock", false);
			}
		};
		// One buffer is reused on every stop, so the array passed to rollStopped is overwritten by
		// the next stop.
		returningReels = new int[reels.length][reelConfig.rows];
	}

	public void startRoll() {
		if (state != STATE_STOPPED && state != STATE_SHOWING) return;
		Gdx.app.log("reels", "startRoll");
		rollStart = System.currentTimeMillis();
		state = STATE_ROLLING;
		showData = null;
		for (int x = 0; x < reels.length; x++) {
			rollMove[x] = ROLL_SPEED;
		}
	}
	
	public void stopRoll() {
		// A repeated stopRoll while stopping moves the braking front one reel further, if instant
		// stop is allowed, but never past the last reel. This check comes before the ROLLING
		// check, so the call that starts stopping does not also skip a reel.
		if (state == STATE_STOPPING && stopReel < reels.length-1) {
			if (parent.machineData.machineConfig.allowInstantStop) {
				stopReel++;
			}
		} 
		if (state == STATE_ROLLING) {
			state = STATE_STOPPING;
			stopReel = 0;
			stopStart = System.currentTimeMillis();
		}
	}
	
	public int getState() {
		return state;
	}
	
	public void getReelIconPos(int x, int y, Rectangle rect) {
		// Visible row 0 is the bottom row, since getReelPos places higher indices higher on
		// screen.
		getReelPos(x, maxIconHeight + y, rect);
	}
	
	public void setShowData(CreditManager.WinInfo[] winInfos) {
		showData = winInfos;
		state = STATE_SHOWING;
		showDataInd = 0;
		// With an empty array showingTime is not reset; act then calls allWinPaylinesShown on
		// every frame for as long as the state stays SHOWING.
		if (winInfos.length > 0) showingTime = System.currentTimeMillis();
	}
	
	@Override
	public void act(float delta) {
		super.act(delta);
		if (state == STATE_SHOWING && showData != null) {
			if (showData.length > 0 && showData.length > showDataInd) {
				// Each win shows for 700 ms. After the last one the index wraps to 0 and the
				// screen is told, so the cycle repeats until startRoll.
				if (System.currentTimeMillis() - showingTime > 700) {
					showDataInd++;
					if (showDataInd >= showData.length) {
						showDataInd = 0;
						parent.allWinPaylinesShown();
					}
					showingTime = System.currentTimeMillis();
				}
			} else if (showData.length == 0) {
				parent.allWinPaylinesShown();
			}
		}
		// Converts seconds to whole milliseconds: a delta of 0.0166 gives 16.
		moverFunc((int) (1000*(delta)));
	}
	
	@Override
	public void draw(Batch batch, float parentAlpha) {
		super.draw(batch, parentAlpha);
		
		long curFrameTime = System.currentTimeMillis();
		if (lastFrameTime == 0) {
			lastFrameTime = curFrameTime;			
		}
		
		// Flushing before the push keeps earlier draws unclipped; the flush before the pop makes
		// sure reel draws are clipped.
		ScissorStack.calculateScissors(getStage().getCamera(), batch.getTransformMatrix(), clipBounds, scissors);
		batch.flush();
		ScissorStack.pushScissors(scissors);
		for (int i = 0; i < reels.length; i++) {
			// free spin mode
			if (parent.getMode() == MachineScreen.MODE_FREE_SPIN) {
				batch.setColor(freeSpinBg);
				batch.draw(rectTexture, reelConfig.reelData[i].x, reelConfig.startY, reelConfig.width,  reelConfig.height);
				batch.setColor(Color.WHITE);
			}
			// Walks each reel from its top cell down; drawIcon returns how many cells it used, so
			// a tall icon is drawn only once.
			for (int j = reels[i].length-1; j >= 0; j -= drawIcon(batch, i, j)) {
			}
		}
		
		if (state == STATE_SHOWING && showData != null && showData.length > 0 && showData.length > showDataInd) {
			drawShow(batch, showData[showDataInd].reelcoords, showData[showDataInd].payline, showData[showDataInd].color);
		}
		batch.flush();
		ScissorStack.popScissors();
		
		lastFrameTime = curFrameTime;
	}
	
	/**Returns the current return-ready state of the on-screen reels.
	 * @return A (Number of Reels) by 4 array representing the current state of the spin reels.
	 */
	public int[][] getShowingReels() {
		// Also logs each visible row, left reel first.
		int[][] ret = new int[reels.length][reelConfig.rows];
		String dbg;
		for (int j = 0; j < reelConfig.rows; j++) {
			dbg = "";
			for (int i = 0; i < reels.length; i++) {
				ret[i][j] = reels[i][maxIconHeight+j];
				dbg += ret[i][j] + " ";
			}
			Gdx.app.log("out", dbg);
		}
		return ret;
	}
	
	/**
	 * Called with j at the top cell of a run and counts matching cells below it. Example with
	 * rowsTall 2 and a run at j=5 and 4: the rectangle starts at cell 4, is two widths high, is
	 * drawn, and 2 is returned. A run cut short at index 0 is shorter than rowsTall, so it is
	 * skipped and 1 is returned.
	 */
	private int drawIcon(Batch batch, int i, int j) {
		int ind = reels[i][j];
		getReelPos(i, j, tmprect);
		int tallness = reelConfig.reelIcons[ind].rowsTall;
		if (tallness > 1) {
			int realtallness = 1;
			for (int k = j-1; k >= 0; k--) {
				if (ind != reels[i][k]) break;
				realtallness++;
			}
			tallness = realtallness;
		}
		tmprect.height *= tallness;
		tmprect.y -= reelConfig.width * (tallness-1);
		if (tallness > reelConfig.reelIcons[ind].rowsTall) {
			tallness = reelConfig.reelIcons[ind].rowsTall;
		}
		if (tallness == reelConfig.reelIcons[ind].rowsTall) {
			reelDrawables[ind].draw(batch, tmprect.x, tmprect.y, tmprect.width, tmprect.height);
		}
		return tallness;
	}
	
	/**
	 * Shades every visible cell outside boxes and outlines the boxed cells 5 px thick. It then
	 * joins consecutive payline points centre to centre, skips segments between two boxed cells,
	 * and starts a segment leaving a box at the box's right edge: top if the next row is higher,
	 * middle if level, bottom if lower.
	 */
	private void drawShow(Batch batch, int[][] boxes, int[][] lines, Color color) {
		int i, j;
		batch.setColor(shade);
		for (i = 0; i < reels.length; i++) {
			for (j = 0; j < reelConfig.rows; j++) {
				if (!findInBoxes(i, j, boxes)) {
					getReelPos(i, maxIconHeight + j, tmprect);
					batch.draw(rectTexture, tmprect.x, tmprect.y, tmprect.width, tmprect.height);
				}
			}
		}
		batch.setColor(Color.WHITE);
		for (i = 0; i < boxes.length; i++) {
			getReelPos(boxes[i][0], boxes[i][1] + maxIconHeight, tmprect);
			drawRect(batch, tmprect.x, tmprect.y, tmprect.width, tmprect.height, 5, color);
		}
		
		for (i = 0; i < lines.length-1; i++) {
			getReelPos(lines[i][0], lines[i][1]+maxIconHeight, tmprect);
			getReelPos(lines[i+1][0], lines[i+1][1]+maxIconHeight, tmprect2);
			if (findInBoxes(lines[i][0], lines[i][1], boxes)) {
				if (findInBoxes(lines[i+1][0], lines[i+1][1], boxes)) continue;
				float y = tmprect.y;
				if (lines[i][1] < lines[i+1][1]) {
					y += tmprect.height;
				} else if (lines[i][1] == lines[i+1][1]) {
					y += tmprect.height/2;
				}
				drawLine(batch, tmprect.x+tmprect.width, y, tmprect2.x+tmprect2.width/2, tmprect2.y+tmprect2.height/2, parent.machineData.machineConfig.paylineStrokeWidth, color);
			} else {
				drawLine(batch, tmprect.x+tmprect.width/2, tmprect.y+tmprect.height/2, tmprect2.x+tmprect2.width/2, tmprect2.y+tmprect2.height/2, parent.machineData.machineConfig.paylineStrokeWidth, color);					
			}
		}
	}
	
	private void shiftReels(int x) {
		// arraycopy drops the bottom cell and leaves the last cell duplicated, so newOnTop can
		// compare against the icon that was on top.
		System.arraycopy(reels[x], 1, reels[x], 0, reels[x].length-1);
		int limit = reelConfig.reelData[x].iconNameLimit-1;
		if (limit > reelConfig.reelIcons.length) limit = reelConfig.reelIcons.length;
		newOnTop(reels[x], limit);
	}
	/**
	 * When the cell below the top belongs to a tall icon, the run ending there is counted up to
	 * rowsTall. For rowsTall 3, a run of 2 is extended by copying, and a run of 3 gets a new icon
	 * that differs from it.
	 */
	private void newOnTop(int[] reel, int limit) {
		int icon = chooseNextIcon(limit);
		if (reelConfig.reelIcons[reel[reel.length-2]].rowsTall > 1) {
			int cnt = 0, rt = reelConfig.reelIcons[reel[reel.length-2]].rowsTall;
			for (int i = 2; cnt < rt && reel[reel.length-2] == reel[reel.length-i]; i++) {
				cnt++;
			}
			if (cnt == rt) {
				while (icon == reel[reel.length-1]) {
					icon = chooseNextIcon(limit);
				}
				reel[reel.length-1] = icon;
			} else {
				reel[reel.length-1] = reel[reel.length-2];
			}
		} else {
			reel[reel.length-1] = icon;
		}
	}
	
	/**
	 * Weighted pick: rand falls in 0 up to the total, and each icon's odds are subtracted until
	 * rand goes negative. With odds 5, 3 and 2 and rand 6.5, the rest is 1.5 and then -1.5, so
	 * index 1 is chosen. total is an int, so the running sum drops fractions after each addition.
	 */
	private int chooseNextIcon(int limit) {
		int i, total = 0;
		for (i = 0; i < reelConfig.reelIcons.length && i <= limit; i++) {
			if (reelConfig.reelIcons[i].specialType.equals("minigame")) total += reelConfig.reelIcons[i].odds * minigameOddsMod;
			else total += reelConfig.reelIcons[i].odds;
		}
		float rand = random.nextFloat() * total;
		for (i = 0; i < reelConfig.reelIcons.length && reelConfig.reelIcons[i].name <= limit+1; i++) {
			if (reelConfig.reelIcons[i].specialType.equals("minigame")) rand -= reelConfig.reelIcons[i].odds * minigameOddsMod;
			else rand -= reelConfig.reelIcons[i].odds;
			if (rand < 0) return i;
		}
		return reelConfig.reelIcons[limit-1].name-1;
	}
	
	private void moverFunc(long dt) {
	    // Ends the spin automatically once twice spinLength has passed since startRoll.
	    if (state == STATE_ROLLING && System.currentTimeMillis() > rollStart + parent.machineData.machineConfig.spinLength*2) {
	    	stopRoll();
	    }
		for (int i = 0; i < reels.length; i++) {
			// Reels up to stopReel brake. Once their speed is at or below 1 it is set to 0, and
			// the remaining offset is eased toward 0 and snapped there.
			if (state == STATE_STOPPING && i <= stopReel) {
				if (rollMove[i] > 1) {
					rollMove[i] /= ROLL_DECELERATE;
				} else {
					rollMove[i] = 0;
					if (rollOffset[i] < -0.01f) {
						rollOffset[i] /= ROLL_DECELERATE;
					} else {
						rollOffset[i] = 0;
					}
				}
				// Every spinLength ms the next reel starts braking and a knock sound is queued on
				// the render thread.
				if (System.currentTimeMillis() > stopStart + parent.machineData.machineConfig.spinLength) {
					if (stopReel++ < reels.length)
						Gdx.app.postRunnable(playKnock);
					stopStart = System.currentTimeMillis();
				}
			}
			// Once a reel has moved a full icon width, it jumps back to 0 and the array shifts one
			// cell down, so scrolling looks continuous.
			rollOffset[i] -= rollMove[i] * (dt/ASSUMED_FRAME_TIME);
			if (rollOffset[i] < -reelConfig.width) {
				rollOffset[i] = 0;
				shiftReels(i);
			}
		}
		// Only the last reel is checked because it is the last to start braking. The final visible
		// rows are then copied out by row for rollStopped.
		if (state == STATE_STOPPING && stopReel >= reels.length && rollMove[rollOffset.length-1] < 1 && Math.abs(rollOffset[rollOffset.length-1]) < 0.1f) {
			for (int i = 0; i < reels.length; i++) {
				rollMove[i] = 0;
				rollOffset[i] = 0;
			}
			stopReel = 0;
			state = STATE_STOPPED;
			for (int j = 0; j < reelConfig.rows; j++) {
				for (int i = 0; i < reels.length; i++) {
					returningReels[i][j] = reels[i][maxIconHeight+j];
				}
			}
			parent.rollStopped(returningReels);
		}
	}
	
	/**
	 * Draws four strips inside the given bounds and restores the batch colour afterwards.
	 */
	private void drawRect(Batch batch, float x, float y, float width, float height, float thickness, Color color) {
		Color oldcolor = batch.getColor();
		batch.setColor(color);
		batch.draw(rectTexture, x, y, width, thickness);
		batch.draw(rectTexture, x, y, thickness, height);
		batch.draw(rectTexture, x, y+height-thickness, width, thickness);
		batch.draw(rectTexture, x+width-thickness, y, thickness, height);
		batch.setColor(oldcolor);
	}
	
	/**
	 * A stretched pixel is rotated about its start point (origin 0,0), so the line begins exactly
	 * at x1,y1 and its thickness lies to one side.
	 */
	private void drawLine(Batch batch, float x1, float y1, float x2, float y2, float thickness, Color color) {
		float dx = x2 - x1;
		float dy = y2 - y1;
		float dist = (float) Math.sqrt(dx*dx + dy*dy);
		float rad = (float) Math.atan2(dy, dx);
		
		Color oldcolor = batch.getColor();
		batch.setColor(color);
		batch.draw(rectTexture, x1, y1, 0, 0, dist, thickness, 1, 1, (float) Math.toDegrees(rad));
		batch.setColor(oldcolor);
	}
	
	/**Find onscreen location from reel array location
	 * @param x Column of reel.
	 * @param y Row of icon on reels. Offset for buffer usually needed (y + maxHeight).
	 * @param rect Return Rectangle containing location (buffer not included).
	 */
	private void getReelPos(int x, int y, Rectangle rect) {
		// Array row maxIconHeight lands at startY, and the reel's rollOffset shifts every cell
		// down while it scrolls.
		rect.set(reelConfig.reelData[x].x, reelConfig.startY + (y-maxIconHeight)*reelConfig.width + rollOffset[x], reelConfig.width, reelConfig.width);
	}

	/**
	 * Takes visible-row coordinates, not array indices, and checks the boxes by linear scan.
	 */
	private boolean findInBoxes(int i, int j, int[][] boxes) {
		for (int[] box : boxes) {
			if (box[0] == i && box[1] == j) return true;
		}
		return false;
	}
}
