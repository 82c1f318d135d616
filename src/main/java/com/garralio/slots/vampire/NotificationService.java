/*
 * Posts a bonus-prize notification when woken by the alarm AndroidLauncher schedules, then stops
 * itself. All work runs in onCreate, and binding is refused. It reads the prize list from
 * machine.json and checks "notiEnabled" and "runs". It picks a random prize and attaches it, with
 * a timestamp, to an intent that relaunches AndroidLauncher. AndroidLauncher redeems each
 * timestamp once.
 */
package com.garralio.slots.vampire;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.badlogic.gdx.utils.Json;
import com.garralio.slots.machine.config.MachineConfig;
import com.garralio.slots.util.AssetMan;

import java.io.IOException;
import java.util.Random;

public class NotificationService extends Service {

	private final Random random = new Random();
	private final Json json = new Json();

	public NotificationService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		try {
			// An IOException here skips the notification, but the final stopSelf still runs.
			final MachineConfig machineConfig = json.fromJson(MachineConfig.class, getAssets().open(AssetMan.ASSET_FOLDER + "data/machine.json"));

			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			Log.i("noti", "notifications service started");
			if (pref.getBoolean("notiEnabled", true)) {
				// No prize is posted while the game activity is alive.
				if (pref.getBoolean("runs", false)) {
					Log.i("noti","activity alive, not running notification bonus");
					stopSelf();
					return;
				} else {
					Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

					NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

					Intent intent = new Intent(this.getApplicationContext(), AndroidLauncher.class);

					// Each prize is equally likely; an empty notificationPrizes array makes
					// nextInt throw.
					final String chosen = machineConfig.notificationPrizes[random.nextInt(machineConfig.notificationPrizes.length)];


					intent.putExtra("what", chosen);
					// "when" is the timestamp AndroidLauncher compares with "lastPrize" to accept
					// each prize once.
					intent.putExtra("when", System.currentTimeMillis());

					intent.setAction(getPackageName() + ".AndroidLauncher");

					// FLAG_UPDATE_CURRENT puts this prize's extras into an intent that an earlier,
					// untapped notification still holds.
					PendingIntent pIntent = PendingIntent.getActivity(this, 0,
							intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

					String text = "Bonus!";

					// For a prize such as "fs-10", the text after the first dash is parsed as 10
					// and formatted into noti_fs; other prize names keep "Bonus!".
					if (chosen.equals("minigame")) {
						text = getString(R.string.noti_minigame);
					} else if (chosen.equals("gift")) {
						text = getString(R.string.noti_gift);
					} else if (chosen.startsWith("fs-")) {
						text = String.format(getString(R.string.noti_fs),
								Integer.valueOf(chosen.substring(chosen.indexOf("-") + 1)));
					}

					Notification n = new NotificationCompat.Builder(this)
							.setContentTitle(getString(R.string.app_name))
							.setContentText(text)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentIntent(pIntent).setAutoCancel(true)
							.setSound(sound).build();

					// The fixed id 1 makes each new prize notification replace the previous one.
					notificationManager.notify(1, n);
				}
			} else {
				Log.i("noti", "notifications disabled");
				stopSelf();
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		stopSelf();
	}
}
