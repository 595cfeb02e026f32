/*
 * Downloads audio files on background threads and keeps an Android foreground service alive while
 * any download is running. Each call to the static startDownload starts a thread that marks its
 * name as working in threadsWork and looks up a song id through Accessor. The thread then shows a
 * notification under that id, copies the URL's bytes into a file under the "path" preference, and
 * records "finished" or "error" through Accessor. onStartCommand posts the foreground notification
 * and starts a watcher that stops the service when no entry in threadsWork is true. The context,
 * the notification manager and the map are static, so the service and every download thread share
 * them.
 */
package services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.privoza.cafarov.Accessor;
import com.privoza.cafarov.MusicAdapter;
import com.kamranito.muz.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadService extends Service {

	public final static String MY_ACTION = "MY_ACTION";

	static NotificationManager nMgr;

	final String LOG_TAG = "Level";
	private int progress = 0;

	private static String name;
	String path = "";
	private static String file_url;
	int duration = 0;
	boolean connect = false;
	int id = 0;

	static int number_treads = 0;

	public static ArrayList<Integer> downloads = null;

	Notification notification;

	String last_name;

	NotificationManager notificationManager;

	static Activity context;
	static String title = "";
	static String artist = "";

	/**
	 * Keys are thread names, and a value is true while that thread's download runs. A concurrent
	 * map is used because download threads write to it while the watcher thread reads it.
	 */
	static Map<String, Boolean> threadsWork = new ConcurrentHashMap<String, Boolean>();

	// Once a message arrives, keeps re-posting itself every second
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DownloadService.this.handler.sendEmptyMessageDelayed(1, 1000);
		}
	};

	/**
	 * Checks "<path>/<name_>.mp3", where path is the instance field with "" as its default. If
	 * that file exists, the method retries with "(1)" appended. For example, if song.mp3 exists
	 * and song(1).mp3 does not, it returns "vk_song(1).mp3". The i counter is local to each call,
	 * so a third try becomes song(1)(1).
	 */
	String isExist(String name_) {
		Log.d(LOG_TAG, name_);
		String result = "";
		int i = 0;
		File f = new File(path + "/" + name_ + ".mp3");
		if (f.exists()) {
			result = isExist(name_ + "(" + ++i + ")");
		} else {
			result = "vk_" + name_ + ".mp3";
		}
		return result;
	}

	/**
	 * Records the index of every apostrophe, then overwrites each one with a space. Each
	 * replacement has the same length, so the recorded indexes stay valid, and "rock'n'roll"
	 * becomes "rock n roll". Empty text returns "".
	 */
	public String checkString(String text) {
		String check = "'";
		List<Integer> pos = new ArrayList<Integer>();
		for (int i = 0; i < text.length(); i++) {
			String help = text.charAt(i) + "";
			if (check.equals(help)) {
				pos.add(i);
			}
		}
		StringBuilder s = new StringBuilder();
		s.append(text);
		for (int i = 0; i < pos.size(); i++) {
			s.replace(pos.get(i), pos.get(i) + 1, " ");
		}
		return s.toString();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(LOG_TAG, "onCreate  DownloadService");

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(LOG_TAG, "onDestroy ServiceDownload");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "onStartCommand");

		try {

			// Falls back to the adapter's context only when no startDownload call has set one.
			if (context == null) {
				context = MusicAdapter.context;
			}

			Notification.Builder builder = new Notification.Builder(context)
					.setSmallIcon(R.drawable.vk_note)
					.setContentTitle("[Процесс загрузки аудио]");
			builder.setAutoCancel(true);
			nMgr = (NotificationManager) context
					.getSystemService(context.NOTIFICATION_SERVICE);

			// Android requires a notification for a foreground service, and this one uses id 1.
			startForeground(1, builder.build());

			new Thread(new Runnable() {
				@Override
				public void run() {
					checkThreads();

				}

				// Stops the service once no download thread is running
				private void checkThreads() {
					// This loop spins without sleeping. An empty map counts as idle, so the
					// service stops at once if no download thread has registered yet.
					while (true) {
						Collection<Boolean> all = threadsWork.values();
						if (!all.contains(true)) {
							stopForeground(true);
							stopSelf();
							return;
						}
					}
				}
			}).start();
		} catch (Exception e) {
			// Without its notification and watcher the service would only idle, so it stops.
			e.printStackTrace();
			stopSelf();
		}

		// Asks the system to recreate the service if it is killed.
		return START_STICKY;
	}

	public Activity getContext() {
		return null;
	}

	public static void startDownload(final String file_url,
			final String title, final String artist, final String duration,
			final Activity context, final String last_name) {
		// This overwrites the static context that all running downloads and the service use.
		DownloadService.context = context;

		new Thread(new Runnable() {
			@Override
			public void run() {
				String currentThreadName = Thread.currentThread().getName();
				threadsWork.put(currentThreadName, true);
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(context);
				// Files go under the "path" preference, or "/" when it is not set.
				String path = sp.getString("path", "/");

				int id_song = 0;
				// If the lookup fails, id_song stays 0 and the thread marks itself not working,
				// but it still goes on with the download.
				try {
					Accessor accessor = Accessor.getInstance();
					id_song = accessor.getId(title, artist,
							String.valueOf(duration));
				} catch (Exception e1) {
					threadsWork.put(currentThreadName, false);
					e1.printStackTrace();
				}

				Notification.Builder builder = new Notification.Builder(context)
						.setSmallIcon(R.drawable.vk_note)
						.setContentTitle("Идет скачивание")
						.setContentText(artist + " - " + title);
				builder.setAutoCancel(true);
				nMgr = (NotificationManager) context
						.getSystemService(context.NOTIFICATION_SERVICE);
				// The notification id is the song id, so the cancel at the end removes only this
				// song's notification.
				nMgr.notify(id_song, builder.build());

				Log.d("Level", "title = " + title + " artist = " + artist
						+ " duration = " + duration + " id_song = " + id_song);

				URL url = null;
				int fileLength = 0;
				// A failure here records "error" but does not return. fileLength stays 0, and url
				// may still be null.
				try {

					url = new URL(file_url);

					URLConnection connection;
					connection = url.openConnection();
					connection.connect();
					// This is -1 when the server sends no length.
					fileLength = connection.getContentLength();

				} catch (MalformedURLException e) {
					threadsWork.put(currentThreadName, false);
					Log.d("Level", "connect = " + e.getMessage());
					try {
						Accessor accessor1 = Accessor.getInstance();
						accessor1.updateState("error", id_song);
					} catch (Exception e1) {
						threadsWork.put(currentThreadName, false);
						e1.printStackTrace();
					}
					e.printStackTrace();
				} catch (IOException e) {
					threadsWork.put(currentThreadName, false);
					try {
						Accessor accessor1 = Accessor.getInstance();
						accessor1.updateState("error", id_song);
					} catch (Exception e1) {
						threadsWork.put(currentThreadName, false);
						e1.printStackTrace();
					}
					e.printStackTrace();
				}

				InputStream input = null;
				OutputStream output = null;

				File f = null;
				try {
					// Any existing file of that name is replaced by a new empty one before
					// writing.
					f = new File(path + "/" + last_name);
					if (f.exists()) {
						f.delete();
						f.createNewFile();
					} else {
						f.createNewFile();
					}
					Log.d("Level", "file exist = " + f.exists());
					// url is still null if the address was malformed, and that is caught below too
					input = new BufferedInputStream(url.openStream());
					output = new FileOutputStream(f);

				} catch (IOException | NullPointerException e) {
					Log.d("Level", "io = " + e.getMessage());
					try {
						Accessor accessor1 = Accessor.getInstance();
						accessor1.updateState("error", id_song);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					if (f.exists()) {
						f.delete();
					}
				}

				// Content length is -1 or 0 when the server does not send it
				byte data[] = new byte[fileLength > 0 ? Math.min(fileLength, 8192) : 8192];
				long total = 0;
				int count;
				try {
					// Copies chunks until the stream reports end of data (-1). Only count bytes of
					// each chunk are written.
					while ((count = input.read(data)) != -1) {
						total += count;
						output.write(data, 0, count);
					}
					output.flush();
					output.close();
					input.close();
					Log.d("Level", "downloaded");
					try {
						Accessor accessor1 = Accessor.getInstance();
						accessor1.updateState("finished", id_song);
					} catch (Exception e) {
						threadsWork.put(currentThreadName, false);
						e.printStackTrace();
					}
					threadsWork.put(currentThreadName, false);
					// The notification is removed only after the state is recorded.
					nMgr.cancel(id_song);
				} catch (IOException e) {

					try {
						Accessor accessor1 = Accessor.getInstance();
						accessor1.updateState("error", id_song);
					} catch (Exception e1) {
						threadsWork.put(currentThreadName, false);
						e1.printStackTrace();
					}
					e.printStackTrace();
					try {
						output.close();
						input.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					if (f.exists()) {
						f.delete();
					}
					// A failed download ends like a finished one: not running, notification gone.
					threadsWork.put(currentThreadName, false);
					nMgr.cancel(id_song);

				} catch (Exception e) {
					threadsWork.put(currentThreadName, false);
					nMgr.cancel(id_song);
					try {
						Accessor accessor1 = Accessor.getInstance();
						accessor1.updateState("error", id_song);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
					e.printStackTrace();
					if (f.exists()) {
						f.delete();
					}
				}
			}
		}).start();
	}

}
