/*
 * Runs one slot machine screen on a libGDX Stage: it builds the background, buttons, labels,
 * avatar and reels from MachineData, turns button presses into spins and bet changes, and scores
 * each roll that ReelManager reports as stopped through CreditManager. The effects a roll earns
 * (win popups, free spins, diamonds, minigames, level-up, prize and powerup dialogs) are queued in
 * nextModes and played one at a time by nextEffect, which moves the queue on by one entry each
 * time it is called. The mode field decides which buttons act, and won, freeSpinCount and
 * wonCredited together decide when winnings reach credits. Player data is loaded once in the
 * constructor and saved as reversed Base64 JSON to a local file after spins, settings changes and
 * on hide or pause. Rendering runs on demand, driven by requestRendering calls and a half-second
 * timer.
 */
package com.garralio.slots;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.FPSLogger;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Rectangle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonWriter;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.StretchViewport;
import com.garralio.slots.actor.ReelManager;
import com.garralio.slots.machine.MachineData;
import com.garralio.slots.machine.config.ButtonData;
import com.garralio.slots.machine.config.LabelData;
import com.garralio.slots.machine.config.PlayerData;
import com.garralio.slots.util.AssetMan;
import com.garralio.slots.util.CreditManager;
import com.garralio.slots.util.LeaderboardManager;
import com.garralio.slots.util.Positioner;
import com.garralio.slots.util.SFXManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Random;

/**
 * Acts both as the scene2d Stage that holds every actor and as the Screen the game switches to, so
 * render, resize and input all go through this one object.
 */
public class MachineScreen extends Stage implements Screen {

	/**
	 * Callbacks to the host application; most calls check listener for null first, so a screen can
	 * run without one except where minigames are launched or ads triggered.
	 */
	public interface ScreenEvent {

		/**
		 * Called on various events
		 * @param eventName
		 */
		public void event(String eventName);
		
		/**
		 * Called when a minigame gets launched
		 * @param minigameName
		 * @param machineScreen
		 */
		public void launchMinigame(String minigameName, MachineScreen machineScreen);
		
		/**
		 * Called to show an ad
		 * @param sfxOn true if sound effects are on
		 */
		public void adTriggered(boolean sfxOn);

		/**
		 * Called to show the paylines
		 */
		public void showPaylines();


		/**
		 * Called to show listed leaders
		 */
		public void showLeaders();

		/**
		 * Called to show the profile
		 */
		public void showProfile();		
	}
	
	//Some config vars
	public static final Vector2 viewPortBaseSize = new Vector2(720, 1280);
	/**
	 * Milliseconds between unforced leaderboard submissions; sendLeaderboards compares it against
	 * System.currentTimeMillis.
	 */
	public static final int LEADERBOARDS_SEND_INTERVAL = 30000;
	/**
	 * When true the save file holds the JSON Base64-encoded and then reversed; loadState must undo
	 * both steps in the opposite order.
	 */
	public static final boolean ENCODE_SAVE = true;	
	
  	/**
  	 * Mode values kept in the mode field and in the nextModes queue; MODE_NORMAL and
  	 * MODE_FREE_SPIN are the only modes in which the spin button acts.
  	 */
  	public static final int MODE_NORMAL = 1;
  	public static final int MODE_FREE_SPIN = 2;
  	public static final int MODE_LEVELUP_DIALOG = 3;
  	public static final int MODE_PRIZE_DIALOG = 4;
  	public static final int MODE_POWERUP_DIALOG = 5;
  	public static final int MODE_BIGWIN_EFFECT = 6;
  	public static final int MODE_MEGAWIN_EFFECT = 7;
  	public static final int MODE_MEGABIGWIN_EFFECT = 8;
  	public static final int MODE_5OF_A_KIND_EFFECT = 9;
  	public static final int MODE_FREE_SPINS_EFFECT = 10;
  	public static final int MODE_DIAMOND_FLY = 11;
  	public static final int MODE_MINIGAME = 12;
  	public static final int MODE_FIRSTRUN = 13;
  	
	
	/**
	 * Fields shared with Positioner, ReelManager and CreditManager, which receive this screen in
	 * their constructors.
	 */
	public final AssetMan assetMan;
	public final MachineData machineData;
	public final CreditManager creditManager;
	public ReelManager reelManager;
	public final SFXManager sfxMan;	
	private final SpriteBatch batch;
	/**
	 * Symbol indexes of the last stopped roll as [i][j], each one indexing
	 * machineData.reelConfig.reelIcons; it stays null until the first roll stops, and the special
	 * checks return false or 0 while it is null.
	 */
	private int[][] lastResult;
	private final Positioner positioner;
	/**
	 * Scale for the diamonds a paid spin awards: (getMaxBetInd()+1)*diamondMul.
	 */
	private final int diamondMul = 1;
	/**
	 * Set to plain JSON output in the constructor, so save data and leaderboard data are written
	 * with standard quoting.
	 */
	private final Json json = new Json();
	
 	//1: normal, 2: free spins, 3: levelup diag, 
	//4: prize diag, 5: powerup diag, 6:bigwineffect, 7: megawineffect, 8: bigbigwineffect, 
	//9: 5 of a kind effect, 10: free spins effect, 11: diamondfly
	private int mode = MODE_NORMAL; 
	/**
	 * Free spins still owed; scatters, level-up prizes and "fs-" bonuses add to it, and
	 * allWinPaylinesShown takes one off per automatic spin.
	 */
	public int freeSpinCount = 0;
	

	/**
	 * Current inst avatar
	 */
	public final int lastAvatar = 0;
	
	/**
	 * Current leaderboards
	 */
	public String[][] leaderboards;
	/**
	 * Current inst leaderboard rank
	 */
	public int lastRank = 0;
	
	/**
	 * Next effect modes stack
	 */
	private final ArrayList<Integer> nextModes = new ArrayList<Integer>();	
	
	/**
	 * Its listener is replaced on every sendLeaderboards call, so only the newest callbacks update
	 * lastRank and leaderboards.
	 */
	private final LeaderboardManager leaderboardManager;
	
	private final Random rand = new Random();
	
	/**
	 * Prizes offered by the open level-up or prize dialog; handleLevelupPrizes pays out whatever
	 * is in it when nextEffect leaves either dialog.
	 */
	private final ArrayList<String> lastLevelupPrizes = new ArrayList<String>();
	
	private final ScreenEvent listener;
	
	//Some tmp vars
	private boolean levelUpped = false;
	/**
	 * Number of free spins most recently granted, shown by the free spins effect.
	 */
	private int lastFreeSpinAdded = 0;
	private CreditManager.WinInfo[] winInfos;
	/**
	 * Powerup seconds left; render lowers it by whole seconds and ends the powerup when it reaches
	 * 0.
	 */
	private int powerupTimeout = 0;
	/**
	 * Epoch second of the previous frame, so render can tell when a new second has started.
	 */
	private long lastSec = 0;
	private String powerupType = "";
	/**
	 * Ad reward code handled once by procBonus and then cleared.
	 */
	private String bonus = "";
	// True while everything in won has also been added to credits; false once free spins have
	// begun, until the last one stops and pays their total.
	private boolean wonCredited = true;
	

	/**
	 * Constructor
	 * @param assetMan
	 * @param machineData
	 * @param bonus
	 * @param listener
	 */
	public MachineScreen(final AssetMan assetMan,  
			MachineData machineData,  
			String bonus, final ScreenEvent listener) {
		// A StretchViewport keeps a fixed 720x1280 world and stretches it to any window, so all
		// positions are in world units.
		super(new StretchViewport(viewPortBaseSize.x, viewPortBaseSize.y));	   

		// Order matters below: state is loaded before fixDiamondsForLevel and initObjects, because
		// both read playerData (sfx and avatar are used when building actors).
		json.setOutputType(JsonWriter.OutputType.json);
		
		this.listener = listener;
		this.assetMan = assetMan;
		this.creditManager = new CreditManager(this);
		this.machineData = machineData;
		batch = new SpriteBatch();
		positioner = new Positioner(this);		
		// initObjects creates reelManager, so nothing may touch it before this point.
		leaderboardManager = new LeaderboardManager();			
		
		//Load state
		loadState();
		
		//Diamond config fix
		creditManager.fixDiamondsForLevel();
		
		//Initialize objects
		initObjects();		
		
		//Some init vars
		creditManager.playerData.won = 0;
		
		//If not registered yet...
		if (creditManager.playerData.id == null) {
			// A first run is detected by a missing id; the id is the MD5 of the current time as 32
			// uppercase hex characters, and won and lastwon start at the starting credits.
			try {
				creditManager.playerData.id = bytesToHex(MessageDigest.getInstance("MD5").digest(String.valueOf(System.currentTimeMillis()).getBytes()));
				creditManager.playerData.lastwon = creditManager.playerData.won = (int)creditManager.playerData.credits;
				// The first-run dialog is queued and played right away; sfxMan is only assigned
				// after this block.
				nextModes.add(MODE_FIRSTRUN);
				effectCheck();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}								
		}
		
		//Sfx man
		sfxMan = new SFXManager(creditManager.playerData, this.assetMan);		
		
		//Update labels
		positioner.updateLabels();
		
		//ad bonus flag
		this.bonus = bonus;
		
		   //Refresher task
        Timer.schedule(cycleTask, 0.5f, 0.5f);        
	}
	
	/**
	 * Time of the previous sleep call, used to pace frames.
	 */
	private long start = System.currentTimeMillis(), diff;
	
	//FPS logger
	FPSLogger fpsLogger = new FPSLogger();
	
	/**
	 * Caps the frame rate by sleeping off whatever is left of the frame budget: at 30 fps the
	 * budget is 1000/30 = 33 ms, so if 10 ms have passed since the last call it sleeps 23 ms; fps
	 * of 0 or less does nothing.
	 */
	public void sleep(int fps) {
		if(fps>0){
		  diff = System.currentTimeMillis()-start;
		  long targetDelay = 1000/fps;
		  if (diff < targetDelay) {
		     try{
		         Thread.sleep(targetDelay-diff);
		     } catch (InterruptedException e) { }
		   }
		start = System.currentTimeMillis();
		}
	}
	
	@Override
	public synchronized void render(float delta) {
		Gdx.gl.glClearColor(0.1f, 0.5f, 0.1f, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		//Draw GUI
		super.act();
		// Stage.draw uses the stage's own batch; this batch only wraps the call.
		batch.begin();		
			super.draw();	 
		batch.end();	
		
		//Actions on rthe screen
		long sec = System.currentTimeMillis() / 1000;
		// Runs once per new wall-clock second; sdiff is the number of whole seconds since the last
		// frame, so a long gap between frames takes all of its seconds off the powerup at once.
		if (sec!=lastSec) {
			long sdiff = sec - lastSec;
			if (powerupTimeout > 0 || !powerupType.equals("")) {			
				powerupTimeout -= sdiff;	
				positioner.updatePowerupDialog(powerupType, powerupTimeout);
				
				// When the powerup runs out, the multiplier that startPowerup raised is set back
				// to its base value.
				if (powerupTimeout<=0) {
					positioner.removePowerupDialog();
					
					if (powerupType.equals("credits")) creditManager.creditMul = 1;
					else if (powerupType.equals("minigame")) reelManager.minigameOddsMod = 1f;
					
					powerupType = "";
					powerupTimeout = 0;
				}
			}			
		}
		
		lastSec = sec;
		
		//Keep rendering while reels roll, free spins run or animations play
		boolean noanim = allAnimationsStopped();
		               
		int rmState = reelManager.getState();
		// With continuous rendering off, frames only come when requested, so a new one is asked
		// for while reels move, free spins run or any actor still has actions.
		if ((rmState != ReelManager.STATE_STOPPED && rmState != ReelManager.STATE_SHOWING) || mode == MODE_FREE_SPIN || !noanim) {
		    Gdx.graphics.requestRendering();
		}
       
		//FPS
		if (rmState == ReelManager.STATE_ROLLING || rmState == ReelManager.STATE_STOPPING) {}
		else this.sleep(30);             
	}
	
	@Override
	public void resize(int width, int height) {
		// Resets the fixed world size and recentres the camera on every resize.
		StretchViewport vp = (StretchViewport) super.getViewport();
		vp.setWorldSize(viewPortBaseSize.x, viewPortBaseSize.y);
		vp.update(width, height, true);
	}
	
	@Override
	public void show() {
		Gdx.input.setInputProcessor(this);	
		
		Gdx.graphics.requestRendering();
		// Back key is not caught here, so the platform handles it.
		Gdx.input.setCatchBackKey(false);
		
		// Unforced, so it only submits if the interval has passed since the last send.
		sendLeaderboards(false);	
		
		positioner.updateLabels();
		
		// Plays any ad bonus when the screen is shown, after labels are current.
		procBonus();
		
		// From here on, frames come only from requestRendering, whether from render, cycleTask or
		// resume.
		Gdx.graphics.setContinuousRendering(false);
	}

	@Override
	public void hide() {		
		// Saving on hide and pause keeps credits from being lost when the app goes to the
		// background.
		saveState();
	}

	@Override
	public void pause() {	
		saveState();
	}

	@Override
	public void resume() {
		Gdx.graphics.requestRendering();
	}

	@Override
	public void dispose() {
		super.dispose();
		batch.dispose();
		// Stops the half-second refresh timer, which would otherwise keep asking for frames.
		cycleTask.cancel();
	}
	
	public int getMode() { return mode; }
	
	/**
	 * Called when a button is pressed
	 * @param name
	 */
	public void buttonPressed(String name) {
		// Dispatches on the actor name that was pressed; names with no matching branch are
		// ignored.
		Gdx.app.log("button pressed", name);
		
		// Spin is taken only in normal or free spin mode; while a dialog or effect mode is active
		// the press does nothing.
		if (name.equals("spin") && (mode==MODE_NORMAL || mode==MODE_FREE_SPIN)) {
			Gdx.app.log("in spin", "reelManager state="+reelManager.getState());
			if(listener!=null) listener.event("spin");
			// A press on idle reels starts a roll, and a press on moving reels asks them to stop
			// early.
			if (reelManager.getState() == ReelManager.STATE_STOPPED || reelManager.getState() == ReelManager.STATE_SHOWING) {
				reelManager.startRoll();
				sfxMan.playSound("spin", false);
				
				if (mode != MODE_FREE_SPIN) sfxMan.playSound("reel_loop2", true);
				
				positioner.removeReelEffects();
				
				// Only a paid spin costs the bet, clears won and awards diamonds; for example,
				// with a max bet index of 2 it adds 3 diamonds, and levelUpped is ORed so a
				// level-up still pending is kept.
				if (mode==MODE_NORMAL) {
					creditManager.playerData.credits -= creditManager.playerData.bet;
					creditManager.playerData.won = 0;
					
					int diamonds = (getMaxBetInd()+1)*diamondMul;
					levelUpped = (creditManager.incDiamonds(diamonds) || levelUpped);
					
					Actor b = this.actorByName("spin");					
					Actor ad = this.actorByName("smalldiamond");
					// Removes the previous small diamond actor before new diamonds fly from the
					// top of the spin button.
					if (ad!=null) ad.remove();
					
					positioner.flyDiamonds(b.getX(), b.getY()+b.getHeight(), diamonds, false);
					
					creditManager.playerData.totalSpins++;
				} else {
					creditManager.playerData.totalFreeSpins++;
				}
					
				
				positioner.updateLabels();			
			}
			else reelManager.stopRoll();				
			
			// Saved after every spin press, so the bet already taken is stored before the roll
			// ends.
			saveState();
		}		
		else if (name.equals("betUp")) {
			incBet();
			if(listener!=null) listener.event("betup");
		}			
		else if (name.equals("betDown")) {
			decBet();
			if(listener!=null) listener.event("betdown");
		}			
		else if (name.equals("mute")) {
			setSfx(false);
		}
		else if (name.equals("unmute")) {
			setSfx(true);
		}
		else if (name.equals("paylines")) {
			// Paylines, leaders and options only notify the listener in normal mode; leaders also
			// forces a leaderboard submission first.
			if (mode == MODE_NORMAL && listener!=null) listener.showPaylines();
		}
		else if (name.equals("leaders")) {
			if (mode == MODE_NORMAL && listener!=null) {
				sendLeaderboards(true);
				listener.showLeaders();
			}
		}
		else if (name.equals("options")) {			
			positioner.showOptions();
			if (mode == MODE_NORMAL && listener!=null) listener.event("options");
		}
		
		//Effect test triggers
		
		else if (name.equals("effect1")) {
			// Test triggers that play effects directly with fixed amounts, skipping the nextModes
			// queue.
			doBigCreditWinEffect(assetMan.getDrawable("common/effect/bigwin"), 123456, 2);
		}
		else if (name.equals("effect2")) {
			doBigCreditWinEffect(assetMan.getDrawable("common/effect/megawin"), 123456, 4);
		}
		else if (name.equals("effect3")) {
			doBigCreditWinEffect(assetMan.getDrawable("common/effect/megabigwin"), 123456, 6);
		}
		else if (name.equals("effect5oak")) {
			do5OfAKind();
		}
		else if (name.equals("effectSpins")) {
			doFreeSpinsEffect();
		}
		else if (name.equals("effectLevelup")) {
			mode = MODE_LEVELUP_DIALOG;		
			doLevelupDialog();
		}
		else if (name.equals("effectPrize")) {		
			mode = MODE_PRIZE_DIALOG;
			
			doPrizeDialog();
		}
		else if (name.equals("effectPowerup")) {
			mode = MODE_POWERUP_DIALOG;		
			doPowerupDialog();
		}
		else if (name.equals("effectFirstRun")) {			
			nextModes.add(MODE_FIRSTRUN);
			nextEffect();
		}
		else if (name.equals("minigame1")) {
			listener.launchMinigame("boxes", this);
		}
		else if (name.equals("minigame2")) {
			listener.launchMinigame("wheel", this);
		}
		else if (name.equals("minigame3")) {
			listener.launchMinigame("cards", this);
		}
		else if (name.equals("minigame4")) {
			listener.launchMinigame("falling", this);
		}
		
	}
	
	/**
	 * Called when the reels stop with the symbol grid; it marks special symbols, scores the grid,
	 * adds the win to won, queues effects and saves state.
	 */
	public void rollStopped(int[][] results) {
		lastResult = results;
		
		boolean wildfound = false;
		for (int i=0; i<results.length; i++)
			for (int j=0; j<results[i].length; j++) {
				// Each cell can get more than one reel effect if its icon is both wild and
				// special.
				if (machineData.reelConfig.reelIcons[results[i][j]].wild) {
					putReelEffect(i, j, assetMan.getDrawable("common/reeleffect/wild"), "wild");
					wildfound = true;
				}					
				if (machineData.reelConfig.reelIcons[results[i][j]].specialType.equals("scatter")) {
					putReelEffect(i, j, assetMan.getDrawable("common/reeleffect/scatter"), "scatter");
				}	
				
				if (machineData.reelConfig.reelIcons[results[i][j]].specialType.equals("double")) {
					// Double icons reuse the reel image of that symbol, whose file name is its
					// index plus one.
					putReelEffect(i, j, assetMan.getDrawable("reels/"+String.valueOf(results[i][j]+1)), "double");
				}
			}
		
		// winningCombos also sets playerData.lastwon, which is read just below.
		winInfos = creditManager.winningCombos(results);
		if (winInfos!=null && winInfos.length>0) sfxMan.playSound("win", false);
		
		//only playing wild sound here
		if (wildfound) sfxMan.playSound("wild", false);
		
		reelManager.setShowData(winInfos);
		
		//Increase won
		creditManager.playerData.won += creditManager.playerData.lastwon*(doubleCheck()?2:1);
		Gdx.app.log("rollStopped", "Increasing won to "+creditManager.playerData.won);
		
		// During free spins won keeps accumulating; it is reset on a paid spin and when free spins
		// begin. The whole sum is credited when the spin that brings freeSpinCount to 0 stops.
		if (freeSpinCount == 0) {	
			int credit = creditManager.playerData.won;
			
			creditManager.playerData.credits += credit;
			wonCredited = true;
			Gdx.app.log("rollStopped", "Adding credit "+credit);
			
			// The reel loop sound only stops once no free spins are left; during free spins it
			// keeps playing from spin to spin.
			sfxMan.stopSound("reel_loop2");
		}
		
		// effectCheck may start nextEffect and change mode, so the powerup and prize check below
		// only runs if the mode is still normal and nothing was won.
		effectCheck();
		
		if (mode==MODE_NORMAL && (winInfos==null || winInfos.length==0)) {
			powerupAndPrizeCheck();
		}
		
		positioner.updateLabels();		
		
		saveState();
	}	

	/**
	 * Called when all winning paylines are shown
	 */
	public void allWinPaylinesShown() {			
				
		// Runs each free spin without input: one spin is used, the next spin starts, and when the
		// count hits 0 normal mode returns and the particles go.
		if (freeSpinCount>0 && mode==MODE_FREE_SPIN) {
			freeSpinCount--;
			buttonPressed("spin");
			
			if (freeSpinCount == 0) {
				mode = MODE_NORMAL;
				
				//Remove particles					
				actorByName("freespinparticles").remove();
			}
		}
		else if (mode==MODE_NORMAL) {
			if (actorByName("freespinparticles")!=null) actorByName("freespinparticles").remove();
		}
	}
	
	/**
	 * Shows the next effect in the stack
	 */
	public void nextEffect() {
		//Check handle levelup/prize
		int oldmode = mode;
		
		if (oldmode==MODE_LEVELUP_DIALOG || oldmode==MODE_PRIZE_DIALOG)
			handleLevelupPrizes();
		
		if (nextModes.size() > 0) {
			// nextModes works as a queue: the oldest entry is taken first.
			mode = nextModes.remove(0);

			switch(mode) {
			case MODE_BIGWIN_EFFECT:			
				// The big-win popup is skipped, and the queue moves on, when a minigame, level-up
				// or free spins effect is still queued or free spins remain; minigameWin and
				// handleLevelupPrizes check the win effect again later with the larger total. The
				// listener event is sent either way.
				if (!nextModes.contains(MODE_MINIGAME) && !nextModes.contains(MODE_LEVELUP_DIALOG) 
							&& !nextModes.contains(MODE_FREE_SPINS_EFFECT) && freeSpinCount==0)
					doBigCreditWinEffect(assetMan.getDrawable("common/effect/bigwin"), 
							creditManager.playerData.won, 2);
				else nextEffect();			
					
				if(listener!=null) listener.event("bigwin");	
				
				Gdx.app.log("nextEffect", "Big win effect");
						
				break;
			case MODE_MEGAWIN_EFFECT:			
				if (!nextModes.contains(MODE_MINIGAME) && !nextModes.contains(MODE_LEVELUP_DIALOG) 
						&& !nextModes.contains(MODE_FREE_SPINS_EFFECT) && freeSpinCount==0)
					doBigCreditWinEffect(assetMan.getDrawable("common/effect/megawin"), 
							creditManager.playerData.won, 4);
				else nextEffect();											
				
				if(listener!=null) listener.event("megawin");	
				
				Gdx.app.log("nextEffect", "Mega win effect");
				
				break;
			case MODE_MEGABIGWIN_EFFECT:			
				if (!nextModes.contains(MODE_MINIGAME) && !nextModes.contains(MODE_LEVELUP_DIALOG) 
						&& !nextModes.contains(MODE_FREE_SPINS_EFFECT) && freeSpinCount==0)
					doBigCreditWinEffect(assetMan.getDrawable("common/effect/megabigwin"), 
						creditManager.playerData.won, 6);
				else nextEffect();				
				
				if(listener!=null) listener.event("megabigwin");	
				
				Gdx.app.log("nextEffect", "Mega big win effect");
				
				break;
			case MODE_5OF_A_KIND_EFFECT:			
				do5OfAKind();
				
				if(listener!=null) listener.event("5oak");
				
				Gdx.app.log("nextEffect", "5 of a kind effect");
				
				break;
			case MODE_FREE_SPINS_EFFECT:			
				doFreeSpinsEffect();
				
				if(listener!=null) listener.event("free spins");
				
				Gdx.app.log("nextEffect", "Free spins effect");
				
				break;
			case MODE_DIAMOND_FLY:			
				doDiamondsOnReelEffect();
				
				if(listener!=null) listener.event("diamonds");
				
				Gdx.app.log("nextEffect", "Diamond effect");
				
				break;			
			case MODE_LEVELUP_DIALOG:				
				//Level up popup
				doLevelupDialog();
				
				Gdx.app.log("nextEffect", "Level up dialog");
				
				if(listener!=null) listener.event("level up");	
				
				break;
			case MODE_PRIZE_DIALOG:
				Gdx.app.log("nextEffect", "Prize");
				
				if(listener!=null) listener.event("prize");
				
				doPrizeDialog();
				
				break;
			case MODE_POWERUP_DIALOG:
				Gdx.app.log("nextEffect", "Powerup");
				
				if(listener!=null) listener.event("powerup_question");
				
				doPowerupDialog();
				
				break;
			case MODE_MINIGAME:
				Gdx.app.log("nextEffect", "Minigame");
				
				// Picks one of the configured minigames at random; the host calls minigameWin when
				// it ends.
				listener.launchMinigame(machineData.machineConfig.minigames
						[rand.nextInt(machineData.machineConfig.minigames.length)], this);
		
				if(listener!=null) listener.event("minigame");
				
				break;	
			case MODE_FIRSTRUN:
				doFirstRunEffect();
					
				if(listener!=null) listener.event("first run");	
				
				Gdx.app.log("nextEffect", "First run");
				
				break;
			}
		} else if (freeSpinCount == 0) {
			mode = MODE_NORMAL;			
			
			Gdx.app.log("nextEffect", "Back to normal mode");
			
			if (actorByName("freespinparticles")!=null) actorByName("freespinparticles").remove();
			
			//Force garbage collection
			System.gc();
			
			saveState();
		}
		else //Freespins
			if (reelManager.getState() == ReelManager.STATE_SHOWING || reelManager.getState() == ReelManager.STATE_STOPPED) {	

				Gdx.app.log("nextEffect", "Free spin mode: "+freeSpinCount);
				
				if (mode != MODE_FREE_SPIN) sfxMan.playSound("reel_loop2", true);
				
				// Free spins begin: won so far is already in credits, so they count from zero.
				if (wonCredited) creditManager.playerData.won = 0;
				wonCredited = false;
				
				mode = MODE_FREE_SPIN;
				
				//Add particles
				
				if (actorByName("freespinparticles") == null) {
					positioner.addFreeSpinsParticles();
				}
				
				// Starts the first free spin through the same path each later one takes.
				allWinPaylinesShown();
			}				
		
		positioner.updateLabels();
		
	}	
	
	/**
	 * Gets maxbet index
	 * @return
	 */
	public int getMaxBetInd() {
		// Higher levels unlock higher bets: with level 12, betAmountStepLevel 5 and
		// betAmountsStart 1 the index is 12/5+1 = 3, clamped to the last index if betAmounts is
		// shorter.
		int max = creditManager.playerData.level/machineData.machineConfig.betAmountStepLevel+machineData.machineConfig.betAmountsStart;			
		
		if (max >= machineData.machineConfig.betAmounts.length)
			max = machineData.machineConfig.betAmounts.length - 1;
		
		return  max;
	}	
	
	/**
	 * Add minigame to effectstack
	 */
	public void addMinigameToEffectstack() {
		nextModes.add(MODE_MINIGAME);
		Gdx.app.log("machine", "Add minigame mode to stack");
	}
	
	/**
	 * Gets levelup free spin count
	 */
	public int getLevelupFreeSpinCount() {
		return machineData.machineConfig.freeSpinsFromLevelup;
	}
	
	/**
	 * Gets levelup bonus credit
	 */
	public int getLevelupBonusCredit() {
		// Example: a max bet index of 3 gives (3+2)*50 = 250 credits.
		return (getMaxBetInd()+2)*50;
	}
	
	/**
	 * Called on minigame win
	 */
	public void minigameWin(int pts) {
		// Points are scaled by creditMul (2 while a credits powerup runs): 100 points add 200 to
		// won.
		creditManager.playerData.won += creditManager.creditMul*pts;
		// Won during free spins, the points are credited with their total.
		if (wonCredited) creditManager.playerData.credits += creditManager.creditMul*pts;
		
		// Once nothing that would add to won is still queued, the win effect is worked out again
		// from the total and replaces any win effect already queued.
		if (!nextModes.contains(MODE_MINIGAME) && !nextModes.contains(MODE_LEVELUP_DIALOG) 
				&& !nextModes.contains(MODE_FREE_SPINS_EFFECT) && freeSpinCount==0) {
				
			int winMode = winEffectCheck();
			if (winMode>0) {
				if (nextModes.contains(MODE_BIGWIN_EFFECT)) nextModes.remove((Object)MODE_BIGWIN_EFFECT);
				if (nextModes.contains(MODE_MEGAWIN_EFFECT)) nextModes.remove((Object)MODE_MEGAWIN_EFFECT);
				if (nextModes.contains(MODE_MEGABIGWIN_EFFECT)) nextModes.remove((Object)MODE_MEGABIGWIN_EFFECT);
				
				nextModes.add(winMode);
				Gdx.app.log("machine", "Add win mode to stack: "+winMode);
			}					
		}	
		
		// The minigame mode is finished, so the queue moves on.
		nextEffect();		
	}
	
	/**
	 * Starting a powerup
	 * @param type
	 */
	public void startPowerup(String type) {
		// The timeout is in seconds, counted down by render, which resets the multiplier set here.
		powerupType = type;
		
		powerupTimeout = machineData.machineConfig.powerupDuration;		
		
		positioner.addPowerupPopin(type, powerupTimeout);		
		
		if(listener!=null) listener.event("powerup start");			
		
		if (type.equals("credits")) creditManager.creditMul = 2;
		else if (type.equals("minigame")) reelManager.minigameOddsMod = 2f;
	}
	
	/**
	 * Sets sfx enabled
	 * @param set
	 */
	public void setSfx(boolean set) {
		creditManager.playerData.sfx = set;		
		
		// Only one of the mute and unmute buttons is visible at a time; it matches the current
		// sound setting.
		if (actorByName("mute")!=null) actorByName("mute").setVisible(set);
		if (actorByName("unmute")!=null) actorByName("unmute").setVisible(!set);			

		saveState();
		
		if (!set)
			sfxMan.stopAll();
	}
	
	/**
	 * Gets sfx enabled
	 * @return
	 */
	public boolean getSfx() {
		return creditManager.playerData.sfx;
	}
	
	/**
	 * Trigger ad
	 */
	public void triggerAd() {
		listener.adTriggered(creditManager.playerData.sfx);
	}
	
	/**
	 * Checks for double on last result
	 * @return
	 */
	public boolean doubleCheck() {		
		
		// Scans the whole grid and stops at the first double icon.
		if (lastResult == null) return false;		
		
		for (int[] row : lastResult) {
			for (int icon: row) {
				if (machineData.reelConfig.reelIcons[icon].specialType.equals("double")) {
					Gdx.app.log("doubleCheck", "DOUBLE PRESENT!");
					return true;
				}					
			}
		}
		
		return false;
	}
	
	/**
	 * Checks for powerup and prize
	 */
	private void powerupAndPrizeCheck() {	
		// Milliseconds since the last powerup; when lastPowerupTime is still 0 this equals the
		// current time.
		long pudiff = System.currentTimeMillis() - creditManager.playerData.lastPowerupTime;
		
		// A zero time is seeded with a random offset of up to 60 s (powerup) or 120 s (prize) plus
		// pudiff; in the call that seeds lastPrizeTime no powerup or prize is checked.
		if (creditManager.playerData.lastPowerupTime==0)
			creditManager.playerData.lastPowerupTime = ((int)(rand.nextFloat()*60000))+pudiff;
		
		if (creditManager.playerData.lastPrizeTime==0)
			creditManager.playerData.lastPrizeTime = ((int)(rand.nextFloat()*120000))+pudiff;
		else {
		
			// A powerup that is due takes priority; the prize is only checked when no powerup
			// fires in the same call.
			if (pudiff > machineData.machineConfig.powerupInterval) {
				Gdx.app.log("powerup", "NOW");
				creditManager.playerData.lastPowerupTime = System.currentTimeMillis();
				
				nextModes.add(MODE_POWERUP_DIALOG);
			} else {
				long prizediff = System.currentTimeMillis() - creditManager.playerData.lastPrizeTime;
				if (prizediff > machineData.machineConfig.prizeInterval) {
					Gdx.app.log("prize", "NOW");
					creditManager.playerData.lastPrizeTime = System.currentTimeMillis();
					
					
					nextModes.add(MODE_PRIZE_DIALOG);
				}
			}			
			
			if (nextModes.size()>0) {
				nextEffect();
			}
		}
	}
	
	/**
	 * Effect check
	 */
	private void effectCheck() {
		// Queues effects in a fixed order, so they play as diamonds, five of a kind, win popup,
		// free spins, minigame, then level-up.
		Gdx.app.log("machine", "EffectCheck");
		
		//Diamond count
		if (specialCheck("diamonds")) {
			nextModes.add(MODE_DIAMOND_FLY);
			Gdx.app.log("machine", "Add diamond mode to stack");
		}
		
		//5 of a kind win?		
		if (fiveOfAKindEffectCheck()) {
			nextModes.add(MODE_5OF_A_KIND_EFFECT);
			Gdx.app.log("machine", "Add 5OAK mode to stack");
		}
		
		//Win effect
		int winMode = winEffectCheck();
		// Win popups are not queued during free spins, since won is still adding up there.
		if (freeSpinCount==0 && winMode>0) {
			nextModes.add(winMode);
			Gdx.app.log("machine", "Add win mode to stack: "+winMode);
		}
		
		//Scatter
		if (scatterCheck()) {
			nextModes.add(MODE_FREE_SPINS_EFFECT);
			Gdx.app.log("machine", "Add freespins effect mode to stack");
		}
		
		//Minigame?
		if (specialCheck("minigame")) {
			nextModes.add(MODE_MINIGAME);
			Gdx.app.log("machine", "Add minigame mode to stack");
		}
			
		//Level up?
		if (levelUpped) {
			levelUpped = false;				
			nextModes.add(MODE_LEVELUP_DIALOG);
			Gdx.app.log("machine", "Add levelup mode to stack");
		}	
		
		if (nextModes.size()>0) {
			nextEffect();
		}
	}
	
	/**
	 * Scatter effect check
	 * @return
	 */
	private boolean scatterCheck() {
		// Adds free spins as a side effect: with scatterIconsNeeded 3 and three scatters on the
		// grid, freeSpinsFromScatters is added to freeSpinCount.
		if (countScatters() >= machineData.machineConfig.scatterIconsNeeded) {
			freeSpinCount += machineData.machineConfig.freeSpinsFromScatters;
			lastFreeSpinAdded = machineData.machineConfig.freeSpinsFromScatters;
					
			Gdx.app.log("scatter", "Earned free spins, free spins now: "+freeSpinCount);
			return true;
		}
		else return false;
	}
	
	/**
	 * win effect 0: no win
	 * @return win effect
	 */
	private int winEffectCheck() {
		// Integer multiple of the bet won, so bet must not be 0: bet 10 with won 450 gives 45 (big
		// win), 1000 gives 100 (mega win), 2500 gives 250 (mega big win), and below 30 nothing.
		int mult = creditManager.playerData.won/creditManager.playerData.bet;			
		Gdx.app.log("wineffectcheck", "Won mult="+mult);
		
		if (mult >= 30 && mult <= 50) return MODE_BIGWIN_EFFECT;
		else if (mult >50 && mult <= 200) return MODE_MEGAWIN_EFFECT;
		else if (mult >200) return MODE_MEGABIGWIN_EFFECT;
		else return 0;
	}
	
	/**
	 * Check for 5 of a kind
	 * @return 5 of a kind winning
	 */
	private boolean fiveOfAKindEffectCheck() {
		
		if (winInfos == null)
			return false;
		
		for (CreditManager.WinInfo winInfo : winInfos) {
			// A line with five reel coordinates counts as five of a kind.
			if (winInfo.reelcoords.length==5)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Gets if at least one special present
	 * @param type specialType
	 * @return true if found
	 */
	private boolean specialCheck(String type) {
		
		if (lastResult == null)
			return false;		
		
		for (int[] row : lastResult) {
			for (int icon: row) {
				if (machineData.reelConfig.reelIcons[icon].specialType.equals(type))
					return true;				
			}
		}
		
		return false;
	}
	
	/**
	 * Counts scatters on last reel result
	 * @return scatter count
	 */
	private int countScatters() {
		
		if (lastResult == null)
			return 0;
		
		int scatterCount = 0;
		for (int[] aLastResult : lastResult) {
			for (int icon = 0; icon < aLastResult.length; icon++) {
				if (machineData.reelConfig.reelIcons[aLastResult[icon]].specialType.equals("scatter"))
					scatterCount++;
			}
		}
		
		return scatterCount;
	}
	
	/***********************REEL HANDLING**************************/	
	
	Rectangle rectangle = new Rectangle();
	/**
	 * Every diamonds icon on the grid awards its own random amount and sends diamonds flying from
	 * it; only the first sets first to true.
	 */
	private void doDiamondsOnReelEffect() {
		boolean first = true;
		for (int i=0; i<lastResult.length; i++)
			for (int j=0; j<lastResult[i].length; j++) {
				if (machineData.reelConfig.reelIcons[lastResult[i][j]].specialType.equals("diamonds")) {
					// binarySearch needs betAmounts sorted ascending with the current bet in it.
					int curInd = Arrays.binarySearch(machineData.machineConfig.betAmounts, creditManager.playerData.bet);
					// Amount is a multiple of 10 from 10 up to (level+curInd)*10; with level 4 and
					// bet index 1 it is 10 to 50.
					int amount = (rand.nextInt(creditManager.playerData.level+curInd)+1)*10;					
					
					if (amount==0) amount = 10;
					else if (amount>10000) amount = 9990;
					
					reelManager.getReelIconPos(i, j, rectangle);
					
					Label amountLabel = new Label(String.valueOf(amount), assetMan.getLabelStyle(
							machineData.machineConfig.reelEffectFont, machineData.machineConfig.reelEffectColor));				
					// Centres the label on the icon's rectangle before it is added.
					rectangle.x += rectangle.getWidth()/2-amountLabel.getWidth()/2;
					rectangle.y += rectangle.getHeight()/2-amountLabel.getHeight()/2;
					amountLabel.setPosition(rectangle.x, rectangle.y);			
					amountLabel.setName("reeleffect-amount");
					addActor(amountLabel);					
					
					// A double on the grid doubles the diamonds, and a level-up reached here is
					// queued at once.
					levelUpped = (creditManager.incDiamonds((doubleCheck()?2:1)*amount) || levelUpped);
					
					if (levelUpped) {
						levelUpped = false;				
						nextModes.add(MODE_LEVELUP_DIALOG);
						Gdx.app.log("machine", "Add levelup mode to stack");
					}	
					
					positioner.flyDiamonds(rectangle.x, rectangle.y, amount, first);						
					first = false;
				}
						
			}
	}
	
	/**
	 * spotcnt is passed on to Positioner with the popup and a label that starts at "0".
	 */
	private void doBigCreditWinEffect(Drawable popup, int amount, int spotcnt) {
		Image img = new Image(popup);
		
		Label points = new Label("0", assetMan.getLabelStyle(
				machineData.machineConfig.bigWinFont, machineData.machineConfig.bigWinFontColor));
		
		positioner.posAndAddBigWinEffect(img, points, amount, spotcnt);
	}
	
	private void do5OfAKind() {
		Image img = new Image(assetMan.getDrawable("common/effect/5ofakind"));
				
		positioner.posAndAdd5OfAKindEffect(img);
		
		sfxMan.playSound("5oak", false);
	}
	
	private void doFreeSpinsEffect() {				
				
		positioner.posAndAddFreeSpinsEffect(lastFreeSpinAdded);
		
		sfxMan.playSound("free_spins", false);
	}
	
	private void doLevelupDialog() {
		// Reset so the level-up credit alone decides the win effect afterwards; during free spins
		// won still holds their uncredited total.
		if (wonCredited) creditManager.playerData.won = 0;
		
		lastLevelupPrizes.clear();
		lastLevelupPrizes.add("credit");
		lastLevelupPrizes.add("freespins");
		
		// Two prizes in random order; every betAmountStepLevel levels the first is swapped for
		// "maxbet", so one of credit or freespins stays beside it.
		shuffle(lastLevelupPrizes, rand);
		
		if (creditManager.playerData.level%machineData.machineConfig.betAmountStepLevel==0) {
			lastLevelupPrizes.remove(0);
			lastLevelupPrizes.add("maxbet");
		}
		
		positioner.posAndAddLevelupDialog(lastLevelupPrizes);
	}
	
	/**
	 * A prize dialog offers exactly one random prize, stored in the same list so nextEffect pays
	 * it the same way as level-up prizes.
	 */
	private void doPrizeDialog() {
		lastLevelupPrizes.clear();
		
		String[] prizes = {"credit", "freespins", "minigame"};
		lastLevelupPrizes.add(prizes[rand.nextInt(prizes.length)]);
		
		positioner.doPrizeDialog(lastLevelupPrizes.get(0));
	}

	private void doFirstRunEffect() {
		positioner.doFirstRunDialog();
	}
	
	private void doPowerupDialog() {
		Gdx.app.log("powerup", "doPowerupDialog");
		
		positioner.powerupDialog();	
	}
	
	/**
	 * Handles stored levelup prizes
	 */
	private void handleLevelupPrizes() {
		Gdx.app.log("machine", "Handle levelup prizes");
		
		// Pays each stored prize: credit goes to won (and to credits unless free spins are adding
		// up), and free spins or a minigame are queued.
		for(String prize: lastLevelupPrizes) {
			if (prize.equals("credit")) {
				creditManager.playerData.won += getLevelupBonusCredit();
				if (wonCredited) creditManager.playerData.credits += getLevelupBonusCredit();
			} else if (prize.equals("freespins")) {
				freeSpinCount += getLevelupFreeSpinCount();
				lastFreeSpinAdded = getLevelupFreeSpinCount();
				
				nextModes.add(MODE_FREE_SPINS_EFFECT);
				Gdx.app.log("machine", "Add freespins effect mode to stack");
				
			} else if (prize.equals("minigame")) {
				addMinigameToEffectstack();
			}
		}
		
		//Win effect
		if (!nextModes.contains(MODE_FREE_SPINS_EFFECT) 
				&& !nextModes.contains(MODE_MINIGAME)) {
		
			int winMode = winEffectCheck();
			if (winMode>0) {
				if (nextModes.contains(MODE_BIGWIN_EFFECT)) nextModes.remove((Object)MODE_BIGWIN_EFFECT);
				if (nextModes.contains(MODE_MEGAWIN_EFFECT)) nextModes.remove((Object)MODE_MEGAWIN_EFFECT);
				if (nextModes.contains(MODE_MEGABIGWIN_EFFECT)) nextModes.remove((Object)MODE_MEGABIGWIN_EFFECT);
				
				nextModes.add(winMode);
				Gdx.app.log("machine", "Add win mode to stack: "+winMode);
			}					
		}	
	}
	
	/*****************STATE HANDLING AND UTILS*****************/
	
	private void initObjects() {
	   // One listener shared by the player name label and the avatar, both opening the profile.
	   ClickListener profileClick = new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				super.clicked(event, x, y);
				
				if (listener!=null) listener.showProfile();
			}
		};
		
		//Background
		Image background = new Image(assetMan.getDrawable("background"));	
		
		//Draw elements from machine config
		addActor(positioner.posBackground(background));
		
		//Add_buttons
		for (ButtonData buttonData : machineData.buttons) {
			Button button;
			
			// Buttons without text are image buttons; a missing pushed image falls back to the
			// normal one.
			if (buttonData.text == null) {
				Drawable normal = assetMan.getDrawable("buttons/"+buttonData.normalImage);
				Drawable pushed = assetMan.getDrawable("buttons/"+buttonData.pushedImage);
				
				if (pushed==null) pushed = normal;
				
				button = new Button(normal, pushed);
				button = positioner.posButton(button, buttonData);
			} else {
				button = new TextButton(buttonData.text, 
						assetMan.getPowerupTextbuttonStyle(
								machineData.machineConfig.powerupFont, 
								machineData.machineConfig.powerupFontColor));
				button = positioner.posButton(button, buttonData);
			}
			
			addActor(button);			
			
			// Mute and unmute start with visibility that matches the saved sound setting.
			if (button.getName().equals("mute")) button.setVisible(creditManager.playerData.sfx);
			else if (button.getName().equals("unmute")) button.setVisible(!creditManager.playerData.sfx);			
		}				
		
		//Add effectcontainer
		Image tmpBar = new Image(assetMan.getRegion("drawing/diamonds_bar"));		
		positioner.posAndAddLevelBar(tmpBar);
		
		//Add labels
		for (LabelData labelData : machineData.labels) {
			Label label = new Label(labelData.defaultText, assetMan.getLabelStyle(labelData.font, labelData.color));
			
			addActor(positioner.posLabel(label, labelData));	

			if (label.getName().equals("playerName")) {
				label.addListener(profileClick);
			}
		}
		
		//Add reels
		reelManager = new ReelManager(this);
		
		//Adds inst avatar
		Image avatar = new Image(assetMan.getDrawable("common/avatars/"+creditManager.playerData.avatar));
		avatar = positioner.posAvatar(avatar);		
		addActor(avatar);
		avatar.addListener(profileClick);
	}
	
	private void putReelEffect(int i, int j, Drawable img, String type) {
		positioner.posAndAddReelEffect(img, i, j, type);
	}
	
    private String saveState() {    	    	
        try {        	
        	// Serialises playerData to JSON, then, if ENCODE_SAVE is set, Base64-encodes it and
        	// reverses the string.
        	String encoded = json.toJson(creditManager.playerData);
        	if (ENCODE_SAVE) encoded = new StringBuilder(Base64Coder.encodeString(encoded)).reverse().toString();
        
        	// Also submits leaderboards, limited to once per interval.
        	sendLeaderboards(false);
        	
			// Writes only where local storage is available; the encoded string is returned on
			// success and null otherwise.
			if (Gdx.files.isLocalStorageAvailable()) {
				Gdx.files.local("save.dat").writeString(encoded, false);	
				return encoded;
			}
        } catch (Exception e) {
			e.printStackTrace();
		}
        
    	return null;            
    }     

    private void loadState() {
    	try {
			// Any read or parse failure is logged and the defaults in creditManager are kept.
			if (Gdx.files.local("save.dat").exists()) {
				try {
					FileHandle fileHandle = Gdx.files.local("save.dat");
					String encoded = fileHandle.readString();
					// Reverses first and then decodes, undoing saveState's steps in the opposite
					// order.
					if (ENCODE_SAVE) encoded = Base64Coder.decodeString(new StringBuilder(encoded).reverse().toString());
					
					PlayerData pd = json.fromJson(PlayerData.class, encoded);
					
					if (pd != null)
						creditManager.playerData = pd;
				} catch (Exception e) { e.printStackTrace(); }
	        }
		} catch (Exception e) {
			e.printStackTrace();
		}
    }    
    
    /**
     * Increases bet value
     */
    private void incBet() {    	    	
    	// Bets change only in normal mode with idle reels, and only up to getMaxBetInd, so the bet
    	// stays at the highest unlocked amount.
    	if ((mode==MODE_NORMAL) && (reelManager.getState() == ReelManager.STATE_STOPPED || reelManager.getState() == ReelManager.STATE_SHOWING)) {
	    	int maxInd = getMaxBetInd();
	    	int curInd = Arrays.binarySearch(machineData.machineConfig.betAmounts, creditManager.playerData.bet);
	    	
	    	Gdx.app.log("bet", "Max bet: "+machineData.machineConfig.betAmounts[maxInd]+" cur ind: "+curInd);
	    	
	    	if (curInd < maxInd) curInd++;
	    	
	    	creditManager.playerData.bet = machineData.machineConfig.betAmounts[curInd];
	    	
	    	positioner.updateLabels();
	    	
	    	if (actorByName("betChange")==null) positioner.showBetChangePic();	    	
    	}
    }
    
    /**
     * Decreases bet value
     */
    private void decBet() {
    	if ((mode==MODE_NORMAL) && (reelManager.getState() == ReelManager.STATE_STOPPED || reelManager.getState() == ReelManager.STATE_SHOWING)) {
    		int curInd = Arrays.binarySearch(machineData.machineConfig.betAmounts, creditManager.playerData.bet);
	    	
	    	// Stops at index 0, the lowest bet.
	    	if (curInd > 0) curInd--;
	    	
	    	creditManager.playerData.bet = machineData.machineConfig.betAmounts[curInd];
	    	
	    	positioner.updateLabels();
	    	
	    	if (actorByName("betChange")==null) positioner.showBetChangePic();	    	
    	}
    }   

    //Leaderboards
    private long lastLeaderboardSend = 0;
    
    /**
     * Send leaderboards
     */
    private void sendLeaderboards(boolean force) {				
		
		// Unless forced, at most one submission per 30000 ms.
		if (!force && lastLeaderboardSend + LEADERBOARDS_SEND_INTERVAL > System.currentTimeMillis()) return;
		
		lastLeaderboardSend = System.currentTimeMillis();
		
		String encoded = json.toJson(creditManager.playerData);							
		// Always encoded the same way as the save file, whatever ENCODE_SAVE says.
		encoded = new StringBuilder(Base64Coder.encodeString(encoded)).reverse().toString();
		
		leaderboardManager.listener = new LeaderboardManager.LeaderboardEvent() {
			@Override
			public void gotNewRank(int rank) {				
				// A new rank is shown only when no rank popup is on screen; lastRank is updated
				// only then, so a rank missed while a popup shows is reported again later.
				if (rank != lastRank) { 
					if (actorByName("rankWin") == null) {
						positioner.currentRankPopin(rank);	
						lastRank = rank;
					
						//Load leaders off screen
						leaderboardManager.loadLeaders();
					}
				}
			}

			@Override
			public void gotLeaderboard(String jso) {	
				leaderboards = json.fromJson(String[][].class, jso);
				Gdx.app.log("leaders", jso);
			}			
		};
		
		leaderboardManager.submitData(encoded);
	}  
        
    /**
     * Process bonus
     */
    private void procBonus() {
    	// Each bonus queues its effect and then starts the queue; "fs-10", for example, adds 10
    	// free spins, and text after the dash that is not a number throws NumberFormatException.
    	if (bonus!=null && !bonus.equals("")) {
    		if (bonus.equals("minigame")) 
    			nextModes.add(MODE_MINIGAME);
    		else if (bonus.equals("gift")) 
    			nextModes.add(MODE_PRIZE_DIALOG);
    		else if (bonus.startsWith("fs-")) {
    			nextModes.add(MODE_FREE_SPINS_EFFECT);
    			int fs = Integer.valueOf(bonus.substring(bonus.indexOf("-")+1)); 
    			freeSpinCount += fs;
    			lastFreeSpinAdded = fs;
    		} 
    		
    		// Cleared so the bonus is handled only once.
    		bonus = "";
    		
    		nextEffect();    		
    	}
    }
    
    /**
     * Gets actor by name if found
     * @param name
     * @return
     */
    private Actor actorByName(String name) {
    	// Returns the first top-level actor with that name, or null; nested actors are not
    	// searched.
    	Actor a = null;
    	
    	for (Actor actor : this.getActors())
    		if (actor.getName() != null && actor.getName().equals(name)) { a = actor; break; }
    	
    	return a;
    }
    
    /**
     * checks if all animations stopped
     * @return
     */
    public boolean allAnimationsStopped() {    	
    	// Only the root's actions and top-level actors are checked, and the loop stops at the
    	// first busy actor.
    	boolean ok = this.getRoot().getActions().size == 0;    	
    	
    	if (ok) for (Actor actor: this.getActors()) {
    		if (actor.getActions().size > 0) ok = false;    			
    		
    		//Early out
    		if (!ok) break;
    	}
    	    	
    	return ok;
    }
    
    private static String bytesToHex(byte[] bytes) {
    	final char[] hexArray = "0123456789ABCDEF".toCharArray();
	    char[] hexChars = new char[bytes.length * 2];
	    for ( int j = 0; j < bytes.length; j++ ) {
	        // Masking with 0xFF keeps negative bytes in 0..255; each byte becomes two uppercase
	        // hex digits, so 0x3F gives "3F" and a 16-byte digest gives 32 characters.
	        int v = bytes[j] & 0xFF;
	        hexChars[j*2] = hexArray[v >>> 4];
	        hexChars[j*2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
    }    
    
    /**
     * Shuffle helper
     * @param list
     * @param rnd
     */
    private static void shuffle(List<?> list, Random rnd) {
        // Fisher-Yates shuffle on a copy of the list; each position from the end is swapped with a
        // random one at or before it, and the result is written back through a ListIterator.
        int size = list.size();
        Object[] arr = list.toArray();
        
        // Shuffle array
        for (int i=size; i>1; i--)
            swap(arr, i-1, rnd.nextInt(i));
        
        // Dump array back into list
        ListIterator<?> it = list.listIterator();
        for (int i=0; i<arr.length; i++) {
            it.next();
            ((ListIterator) it).set(arr[i]);
        }
    }

    /**
     * Swapper helper
     * @param array
     * @param indexA
     * @param indexB
     */
    private static void swap(Object[] array, int indexA, int indexB) {
        Object t = array[indexA];
        array[indexA] = array[indexB];
        array[indexB] = t;
    }    

    /**
     * Cycle task     
     */
    protected final Timer.Task cycleTask = new Timer.Task () {
        @Override
        public void run () {
        	// Every half second, asks for a frame when continuous rendering is off, so the
        	// per-second powerup countdown in render keeps running while the screen is idle.
        	if (!Gdx.graphics.isContinuousRendering()) Gdx.graphics.requestRendering();        	
        }
    };
}
