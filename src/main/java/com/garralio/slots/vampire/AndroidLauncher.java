/*
 * Hosts the slots game in an Android activity and links its events to analytics, ads, a rating
 * prompt and daily bonus notifications. onCreate takes any notification prize from the launching
 * intent and builds SlotsGame with it. It then wires the game's listener and places the game view
 * in a layout under a bottom banner. Last, it schedules the next notification alarm. Default
 * shared preferences carry the state shared with NotificationService and between launches: "runs",
 * "lastPrize", "lastinter", "lastnoti", "notiEnabled", "bigwin" and "nonag".
 */
package com.garralio.slots.vampire;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.Json;
import com.facebook.device.yearclass.YearClass;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.garralio.slots.SlotsGame;
import com.garralio.slots.machine.config.PlayerData;
import com.vungle.publisher.VunglePub;

import java.util.HashMap;

public class AndroidLauncher extends AndroidApplication {

	/**
	 * 84,600,000 ms is 23.5 hours; alarmSetup uses it both as the minimum time since the last
	 * scheduling and as the delay of the new alarm.
	 */
	private static final long NOTIFICATION_INTERVAL = 84600000L;
	private static final boolean ENABLE_ADS = true;

	private SharedPreferences pref;
	private InterstitialAd inter;
	private View gameView;
	private Handler handler = new Handler();
	private VunglePub vunglePub;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("DeviceYear", "" + YearClass.get(getApplicationContext()));

		pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		// "runs" stays true while the activity exists, and onDestroy clears it;
		// NotificationService reads it and posts no prize while it is true, so it is committed
		// synchronously.
		editor.putBoolean("runs", true);
		editor.commit();

		Tracker t = ((SlotsApplication) getApplication()).getTracker();
		t.enableAdvertisingIdCollection(true);
		t.setScreenName(getPackageName() + ".AndroidLauncher");
		t.send(new HitBuilders.AppViewBuilder().build());

		AndroidApplicationConfiguration cfg = new AndroidApplicationConfiguration();
		String bonus = "";
		Intent intent = getIntent();
		if (intent != null) {
			String what = intent.getStringExtra("what");
			long when = intent.getLongExtra("when", 1);

			// A prize counts only once per "when" timestamp: if the same intent is delivered
			// again, "when" equals the stored "lastPrize" and the bonus is skipped; a missing
			// "when" reads as 1, which differs from the default "lastPrize" of 0.
			if (what != null && when != pref.getLong("lastPrize", 0)) {
				((SlotsApplication) getApplication()).getTracker().send(
						new HitBuilders.EventBuilder()
								.setCategory("game")
								.setAction("notification_prize_accept")
								.setLabel(what).build());

				bonus = what;
				// Dropping "what" from the held intent means a later getIntent on this activity no
				// longer sees the prize.
				intent.removeExtra("what");
				editor.putLong("lastPrize", when);
				editor.commit();
			}
		}
		SlotsGame slotsGame = new SlotsGame(bonus);
		slotsGame.listener = new SlotsGame.GameEvent() {
			@Override
			public void adTriggered(boolean sound) {
				// A Vungle ad plays only when the SDK was initialised in onCreate and reports an
				// ad ready; the game decides whether it has sound.
				if (ENABLE_ADS && vunglePub != null && vunglePub.isAdPlayable()) {
					vunglePub.getGlobalAdConfig().setSoundEnabled(sound);
					vunglePub.playAd();
					((SlotsApplication) getApplication()).getTracker().send(
							new HitBuilders.EventBuilder().setCategory("ad")
									.setAction("vungle").build());
				}
			}

			@Override
			public void updateStrings(HashMap<String, String> strings) {
				// Each value is replaced by the Android string resource whose name equals its key,
				// if one exists, and any APP_NAME placeholder is then filled with the app name;
				// only values of existing keys are put, so iterating keySet meanwhile is allowed.
				for (String key : strings.keySet()) {
					int id = getResources().getIdentifier(key, "string",
							getPackageName());
					// getIdentifier returns 0 when no such resource exists, so the game's own
					// value is kept.
					if (id > 0) {
						Log.i("strings", "Found string for " + key);
						strings.put(key, getString(id));
					}

					if (strings.get(key).contains("APP_NAME")) {
						strings.put(
								key,
								strings.get(key).replace("APP_NAME",
										getString(R.string.app_name)));
					}
				}
			}

			@Override
			public void gameEvent(String what) {
				((SlotsApplication) getApplication()).getTracker().send(
						new HitBuilders.EventBuilder().setCategory("game")
								.setAction(what).build());

				if (what.equals("bigwin") || what.equals("megawin") || what.equals("megabigwin")) {
					// Posting to handler, created with the activity on its main thread, runs the
					// counter update, dialog and interstitial on that thread rather than the
					// caller's.
					handler.post(new Runnable() {
						@Override
						public void run() {
							int bigwins = pref.getInt("bigwin", 0) + 1;
							SharedPreferences.Editor editor = pref.edit();
							editor.putInt("bigwin", bigwins);
							editor.apply();
							Gdx.app.log("bigwin", String.valueOf(bigwins));
							// The rating dialog is offered on the 20th, 25th, 30th and later
							// multiples of five big wins; wins 1 to 15 never trigger it.
							if (bigwins > 15 && bigwins % 5 == 0) {
								commentNagger();
							}
							if (ENABLE_ADS) {
								showInter();
							}
						}
					});
				}
			}
		};
		// initializeForView returns the game view instead of making it the content view, so it can
		// share a layout with the banner.
		gameView = initializeForView(slotsGame, cfg);

		final RelativeLayout layout = new RelativeLayout(this);

		RelativeLayout.LayoutParams vParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layout.addView(gameView, vParams);

		if (ENABLE_ADS) {
			// The first interstitial is requested here so showInter has a loaded ad later.
			loadInter();
			vunglePub = VunglePub.getInstance();
			vunglePub.init(this, getString(R.string.vungle_ad_unit_id));

			final AdView adView = new AdView(this);
			adView.setAdUnitId(getString(R.string.banner_ad_unit_id));
			adView.setAdSize(AdSize.BANNER);

			AdRequest.Builder builder = new AdRequest.Builder();

			// Devices listed in the test_devices array get test ads.
			for (String s : getResources().getStringArray(R.array.test_devices)) {
				builder.addTestDevice(s);
			}

			final AdRequest adRequest = builder.build();

			adView.setAdListener(new AdListener() {
				@Override
				public void onAdOpened() {
					super.onAdOpened();
					((SlotsApplication) getApplication()).getTracker().send(
							new HitBuilders.EventBuilder().setCategory("ad")
									.setAction("banner").build());
				}

				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);

					adParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					adParams.addRule(RelativeLayout.CENTER_HORIZONTAL,
							RelativeLayout.TRUE);

					// onAdLoaded can fire again on each banner refresh; adding a view that already
					// has a parent would throw, so it is added only once.
					if (adView.getParent() == null) {
						layout.addView(adView, adParams);
					}
				}
			});
			adView.loadAd(adRequest);

			SharedPreferences.Editor ed = PreferenceManager
					.getDefaultSharedPreferences(this).edit();
			// Backdating "lastinter" by one minute against showInter's two-minute gap lets the
			// first interstitial show one minute after launch at the earliest.
			ed.putLong("lastinter", System.currentTimeMillis() - 60000);
			ed.commit();
		}

		setContentView(layout);

		alarmSetup();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (vunglePub != null) {
			vunglePub.onPause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The notification setting from the game's save file is copied to "notiEnabled", which
		// alarmSetup and NotificationService read; a missing or unreadable save leaves the old
		// value.
		final PlayerData playerData = loadState();

		if (playerData != null) {
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("notiEnabled", playerData.notifications);
			editor.apply();
		}

		if (vunglePub != null) {
			vunglePub.onResume();
		}
	}

	void alarmSetup() {
		long lastnoti = pref.getLong("lastnoti", 0);

		// Example: with "lastnoti" 0 (never set) the alarm is scheduled; if it was set 10 hours
		// ago, 36,000,000 ms is below the interval and nothing is scheduled.
		if (pref.getBoolean("notiEnabled", true) && (System.currentTimeMillis() - lastnoti) > NOTIFICATION_INTERVAL) {
			Intent myIntent = new Intent(this, NotificationService.class);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Request code 0 and no flags give the same PendingIntent on every call, so set
			// replaces any pending alarm rather than adding another.
			PendingIntent pendingIntent = PendingIntent.getService(this, 0,
					myIntent, 0);
			alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
					+ NOTIFICATION_INTERVAL, pendingIntent);

			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("lastnoti", System.currentTimeMillis());
			editor.apply();

			Log.i("noti", "Setting notification: "
					+ (String.valueOf(System.currentTimeMillis()
							+ NOTIFICATION_INTERVAL)));
		} else {
			Log.i("noti",
					"Last notification was set within range, not setting: "
							+ (System.currentTimeMillis() - lastnoti));
		}
	}

	private PlayerData loadState() {
		try {
			final Json json = new Json();
			if (Gdx.files.local("save.dat").exists()) {
				try {
					final FileHandle fileHandle = Gdx.files.local("save.dat");
					// The save holds reversed Base64 text; reversing and decoding it yields the
					// JSON for PlayerData, and any read or parse error ends in null.
					final String data = Base64Coder.decodeString(new StringBuilder(fileHandle.readString()).reverse().toString());
					final PlayerData playerData = json.fromJson(PlayerData.class, data);
					if (playerData != null) {
						return playerData;
					} else {
						Gdx.app.log("loadedstate",data);
					}
				} catch (final Exception exception) {
					exception.printStackTrace();
				}
			}
		} catch (final Exception exception) {
			exception.printStackTrace();

		}

		return null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.i("noti", "destroyed");

		// Clearing "runs" lets NotificationService post prizes once the activity is gone.
		final SharedPreferences.Editor editor =pref.edit();
		editor.putBoolean("runs", false);
		editor.commit();
	}

	/**
	 * A new InterstitialAd is built on each call; showInter calls this right after showing one so
	 * the next is preloading.
	 */
	private void loadInter() {
		inter = new InterstitialAd(this);

		inter.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();
				((SlotsApplication) getApplication()).getTracker().send(
						new HitBuilders.EventBuilder().setCategory("ad")
								.setAction("inter_closed").build());
			}

			@Override
			public void onAdOpened() {
				((SlotsApplication) getApplication()).getTracker().send(
						new HitBuilders.EventBuilder().setCategory("ad")
								.setAction("inter_opened").build());
				super.onAdOpened();
			}
		});

		inter.setAdUnitId(getResources().getString(R.string.interstitial_ad_unit_id));

		AdRequest.Builder builder = new AdRequest.Builder();

		for (String s : getResources().getStringArray(R.array.test_devices)) {
			builder.addTestDevice(s);
		}

		final AdRequest adRequest = builder.build();

		inter.loadAd(adRequest);
	}

	public void showInter() {
		if (inter != null && inter.isLoaded()) {
			long now = System.currentTimeMillis();
			Log.i("showInter", "Loaded");
			// Interstitials are at least two minutes apart: shown at time t, the next needs now
			// above t + 120,000 ms, and "lastinter" is then moved to now.
			if (now > PreferenceManager.getDefaultSharedPreferences(this)
					.getLong("lastinter", 0) + 2 * 60 * 1000) {
				inter.show();
				loadInter();

				SharedPreferences.Editor ed = PreferenceManager
						.getDefaultSharedPreferences(this).edit();
				ed.putLong("lastinter", now);
				ed.commit();
			} else {
				Log.i("showInter", "Out of threshold");
			}
		} else {
			Log.i("showInter", "Not Loaded");
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			// Back closes the activity on key release.
			finish();

		}

		return super.onKeyUp(keyCode, event);
	}

	private void commentNagger() {
		// Yes opens the store page and stops future prompts, Never only stops them, and Later
		// changes nothing, so the dialog returns at the next qualifying big win.
		if (!pref.getBoolean("nonag", false)) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.rate_us_title))
					.setMessage(getString(R.string.rate_us_message))
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									Intent goToMarket = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("market://details?id=" + getPackageName()));
									getContext().startActivity(goToMarket);

									turnOffNag();
								}
							}).setNeutralButton("Later", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					}).setNegativeButton("Never", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							turnOffNag();
						}
					}).show();
		}
	}

	private void turnOffNag() {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("nonag", true);
		editor.apply();
	}
}
