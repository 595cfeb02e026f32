/*
 * Plays a list of audio tracks from a foreground Android service through one static MediaPlayer,
 * and mirrors the playback state in an ongoing notification and in the rows of the activity's list
 * views. onStartCommand reads a start index and a directory label from the intent, builds the
 * notification, prepares the track asynchronously and starts a Handler tick loop. The OnPrepared
 * listener then starts playback and may pause it at once. The static controls and the
 * notification's ClickReceiver share the player, cur_position, duration and the flags choice,
 * onPaused and finishedBuff, so they act only after onCreate has built the player and
 * onStartCommand has built the notification. Each tick redraws the progress bar and, once a fully
 * buffered track has stopped on its own, advances to the next one.
 */
package services;

import adapters.DownloadsAdapter;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.privoza.cafarov.AudioList;
import com.privoza.cafarov.MusicAdapter;
import com.privoza.cafarov.UserData;
import com.kamranito.muz.R;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.api.model.VkAudioArray;

import java.io.IOException;
import java.util.Random;

/**
 * All playback state lives in static fields so that the receiver and the activity reach it without
 * binding; onBind returns null, so no client can bind to the service.
 */
public class PlayMusicService extends Service {
    private static final String TAG = "Level";
    /**
     * Must be filled by other code before the service starts: onStartCommand and every getter
     * index into it with cur_position.
     */
    public static VkAudioArray listSongs;
    static NotificationManager notificationManager;
    static Notification notification;
    /**
     * While true, the handler loop stops: destroyHandler returns this value, and a tick that sees
     * true neither redraws nor posts the next tick. pause and the close action set it; replay,
     * playNext(int, String) and playPrev clear it.
     */
    public static boolean choice = false;
    static String prev_song = "";
    /**
     * Index into listSongs of the track loaded into the player; onStartCommand, playNext and
     * playPrev move it, and getPosition reports it.
     */
    static int cur_position = 0;
    static int length = 0;
    /**
     * Track length in seconds, taken from the list item. The progress bar maximum is duration *
     * 1000 so that it matches getCurrentPosition in milliseconds: for example, 215 s gives a
     * maximum of 215000.
     */
    static int duration = 0;
    /**
     * Label of the list the track came from. It is compared with the text in the action bar to
     * decide whether list rows should be redrawn, and "Загрузки" selects list view 2 instead of
     * list view 1.
     */
    static String dir = "";

    /**
     * The running service instance, set in onCreate; getNotification needs it, so a notification
     * can only be built after onCreate has run.
     */
    static PlayMusicService context;
    /**
     * Set by the close action and cleared by onStartCommand; destroyed() reports it.
     */
    public static boolean destroy = false;
    /**
     * onPaused marks a user pause and keeps the tick from auto-advancing. finishedBuff becomes
     * true when buffering reaches 100 percent and is cleared on every track change, so a new track
     * cannot count as ended before it has fully loaded.
     */
    static boolean onPaused = false, finishedBuff = false;
    /**
     * Set after the handler auto-advances and cleared on every track change; isStartNextSong
     * reports it.
     */
    public static boolean startNextSong = false;
    /**
     * When true at OnPrepared, the freshly started track is paused at once. pause sets it and
     * replay and the track changes clear it, so a pause made while a track is preparing still
     * holds once it is ready.
     */
    public static boolean haveToPausedAtFirst = false;
    DownloadManager downloadmanager;
    String url;
    String path_downloads_to = "";
    int position = 0;
    String path = "";
    String servicestring = Context.DOWNLOAD_SERVICE;
    /**
     * The single player shared by every static method; it is null before onCreate and after
     * onDestroy, which isCreated tests.
     */
    static MediaPlayer mediaPlayer;

    //Notification
    static RemoteViews notificationView;
    /**
     * The ClickReceiver switch matches these action strings; getNotification attaches each one to
     * a notification button.
     */
    final static String ACTION_PLAY = "action_play_song";
    final static String ACTION_PAUSE = "action_pause_song";
    final static String ACTION_NEXT = "action_next_song";
    final static String ACTION_PREV = "action_prev_song";
    final static String ACTION_CLOSE = "action_close";
    static ProgressBar progressBar;

    @Override
    public void onCreate() {
        super.onCreate();
        PreferenceManager.getDefaultSharedPreferences(this);
        // Stored before any notification is built, because getNotification reads this field.
        context = this;
        finishedBuff = false;
        startNextSong = false;
        // a pause left from a player closed while paused must not hold the new one
        onPaused = false;
        haveToPausedAtFirst = false;
        try {
            mediaPlayer = new MediaPlayer();
            // Routes the output to the music stream so the media volume controls apply.
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    //TODO Обработать ошибку
                    Log.d(TAG, "Error player = " + what + " " + extra);
                    // By MediaPlayer's contract, returning false means the error is not handled,
                    // so the completion listener is called next.
                    return false;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "OnCompletion");
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // Runs once prepareAsync finishes: it starts playback, then either pauses
                    // again because of haveToPausedAtFirst or marks the row as playing.
                    Log.d(TAG, "OnPrepared");
                    if (mediaPlayer != null) {
                        try {
                            mediaPlayer.start();
                        } catch (NullPointerException e) {
                        }
                    }
                    Log.d(TAG, "Created = " + isCreated());
                    // Text of the custom view in the activity's action bar; rows are redrawn only
                    // when this text equals dir.
                    TextView view_bar = (TextView) (AudioList.getBar().getCustomView().findViewById(R.id.text_in_bar));
                    if (haveToPausedAtFirst) {
                        if (mediaPlayer != null)
                            mediaPlayer.pause();
                        // When paused, the row gets the play icon; otherwise, the else branch
                        // gives it the pause icon. Either way, only when the visible list matches
                        // dir.
                        if (view_bar.getText().toString().equals(directorySong()))
                            if (directorySong().equals("Загрузки"))
                                setPlayDownloads(getPosition());
                            else
                                setPlayAll(getPosition());
                    } else if (view_bar.getText().toString().equals(directorySong()))
                        if (isCreated()) {
                            // "Загрузки" picks the downloads list view; any other label picks the
                            // all-songs view.
                            if (directorySong().equals("Загрузки"))
                                setPauseDownloads(getPosition());
                            else
                                setPauseAll(getPosition());
                        }
                }
            });
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                @Override
                public void onBufferingUpdate(final MediaPlayer mp, final int percent) {
                    // The handler treats a track that is not playing as ended only once this flag
                    // is set; without it, a track still loading would be skipped.
                    if (percent == 100)
                        finishedBuff = true;
                    else {
                        Log.d(TAG, String.valueOf(percent));
                    }
                }
            });
        } catch (Throwable e) {
            //TODO Обработка исключений
        }
    }


    /**
     * The player is stopped, released and nulled before the foreground state and notification 454
     * are removed. After this, isCreated() reports false and the static controls do nothing.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        try {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        } catch (NullPointerException e) {
        } catch (Throwable e) {
            //TODO Обработка исключений
        }
        stopForeground(true);
        notificationManager.cancel(454);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(final Intent intent, int flags, int startid) {
        try {
            // A null intent, as a sticky restart delivers, throws NullPointerException here; the
            // outer catch swallows it, so nothing plays.
            position = intent.getExtras().getInt("position");
            dir = intent.getExtras().getString("dir");
            Log.d(TAG, "OnStartCommand");
            cur_position = position;
            prev_song = listSongs.get(position).url;
            duration = listSongs.get(position).duration;
            Log.d(TAG, listSongs.get(position).url);
            // The manager is first assigned here, so pause, replay, the track changes and the tick
            // all rely on onStartCommand having run.
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            choice = false;
            destroy = false;
            // Every later notify call uses the same id, 454, so each one replaces this foreground
            // notification in place.
            startForeground(454, getNotification(listSongs.get(cur_position).artist, listSongs.get(cur_position).title));
            try {
                // The player created in onCreate is idle, so it can take a data source and be
                // prepared; playback itself begins in OnPrepared.
                mediaPlayer.setDataSource(listSongs.get(position).url);
                mediaPlayer.prepareAsync();
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The first tick follows after 100 ms; each tick then posts the next one a second
            // later.
            handler.sendEmptyMessageDelayed(1, 100);
        } catch (NullPointerException e) {
        } catch (Throwable e) {
            //TODO Обработка исключений
        }
        // START_STICKY asks the system to restart the service after it is killed; the restart
        // arrives here with a null intent.
        return START_STICKY;
    }

    /**
     * True means the tick loop must stop.
     */
    public static boolean destroyHandler() {
        return choice;
    }

    /**
     * Setting choice ends the tick loop at its next tick, so progress stops being redrawn while
     * paused. The notification then shows its play button instead of pause.
     */
    public static void pause() {
        choice = true;
        onPaused = true;
        try {
            mediaPlayer.pause();
            haveToPausedAtFirst = true;
            //Notification
            notification.contentView.setViewVisibility(R.id.notification_play, View.VISIBLE);
            notification.contentView.setViewVisibility(R.id.notification_pause, View.GONE);
            notificationManager.notify(454, notification);
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
            //TODO Обработка исключений
        }
    }

    /**
     * Clears choice and posts a tick, which restarts the loop that pause ended; the notification
     * swaps back to its pause button.
     */
    public static void replay() {
        choice = false;
        onPaused = false;
        try {
            mediaPlayer.start();
            haveToPausedAtFirst = false;
            handler.sendEmptyMessageDelayed(1, 100);
            //Notification
            notification.contentView.setViewVisibility(R.id.notification_play, View.GONE);
            notification.contentView.setViewVisibility(R.id.notification_pause, View.VISIBLE);
            notificationManager.notify(454, notification);
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());
        } catch (Throwable e) {
            Log.e(TAG, e.getMessage());
            //TODO Обработка исключений
        }
    }

    /**
     * In seconds, unlike getCurrentTime, which is in milliseconds.
     */
    public static int getCurrentDuration() {
        return duration;
    }

    public static boolean isCreated() {
        return mediaPlayer != null;
    }

    public static boolean isPlaying() {
        return isCreated() ? mediaPlayer.isPlaying() : false;
    }

    /**
     * Jumps to the given index of listSongs and records its directory label. stop then reset
     * returns the player to idle, which setDataSource needs. The index is not clamped, unlike
     * playNext() and playPrev().
     */
    public static void playNext(int pos, String direct) {
        choice = false;
        finishedBuff = false;
        startNextSong = false;
        dir = direct;
        Log.d(TAG, "Next play = " + pos);
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
            haveToPausedAtFirst = false;
            cur_position = pos;
            mediaPlayer.setDataSource(listSongs.get(pos).url);
            mediaPlayer.prepareAsync();
            // duration is updated before the notification is built, so the progress bar maximum
            // is the new track's length.
            duration = listSongs.get(cur_position).duration;
            //Notification
            notification.contentView.setViewVisibility(R.id.notification_play, View.GONE);
            notification.contentView.setViewVisibility(R.id.notification_pause, View.VISIBLE);
            notification.contentView.setProgressBar(R.id.progressBar_in_service, getCurrentDuration() * 1000, 0, false);
            notification.contentView.setTextViewText(R.id.text_in_service, getCurrentSongTitle());
            notificationManager.notify(454, notification);
            // After a pause the progress loop has stopped, so it is restarted, as in playNext().
            if (onPaused)
                handler.sendEmptyMessageDelayed(1, 100);
            onPaused = false;
        } catch (NullPointerException e) {
            Log.e(TAG, e.getMessage());
        } catch (Throwable e) {
            e.printStackTrace();
            //TODO Обработка исключений
        }
    }
    /**
     * Picks the next index by mode: exactly one branch below runs, because the conditions are (not
     * random, not cycle), (random, not cycle) and (cycle). Cycle therefore wins over random.
     */
    public static void playNext() {
        finishedBuff = false;
        choice = true;
        startNextSong = false;
        Log.d(TAG, "Pause = " + onPaused);
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
            Log.d(TAG, "PlayNext");
            if (!UserData.getInstance().getRandom() && !UserData.getInstance().getCycle()) {
                try {
                    // In sequential mode the last track repeats instead of wrapping: with five
                    // songs and cur_position 4, index 4 plays again; with cur_position 2, index 3
                    // plays.
                    if (cur_position == listSongs.size() - 1)
                        mediaPlayer.setDataSource(listSongs.get(cur_position).url);
                    else {
                        cur_position++;
                        mediaPlayer.setDataSource(listSongs.get(cur_position).url);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(TAG, e.toString());
                }
            }
            if (UserData.getInstance().getRandom() && !UserData.getInstance().getCycle()) {
                Random random = new Random();
                // Picks any index of the list, the first and the last included.
                int rand = random.nextInt(listSongs.size());
                Log.d(TAG, "rand = " + rand);
                cur_position = rand;
                try {
                    mediaPlayer.setDataSource(listSongs.get(cur_position).url);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (UserData.getInstance().getCycle()) {
                Log.d(TAG, "cycle ");
                try {
                    // Cycle mode reloads the track at cur_position unchanged.
                    mediaPlayer.setDataSource(listSongs.get(cur_position).url);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (onPaused) {
                handler.sendEmptyMessageDelayed(1, 100);
            }
            // A pause made before the switch must not pause the new track when it is prepared.
            haveToPausedAtFirst = false;

            Log.d(TAG, "cur_pos = " + String.valueOf(cur_position));
            duration = listSongs.get(cur_position).duration;
            mediaPlayer.prepareAsync();

            //Notification
            notification.contentView.setViewVisibility(R.id.notification_play, View.GONE);
            notification.contentView.setViewVisibility(R.id.notification_pause, View.VISIBLE);
            notification.contentView.setProgressBar(R.id.progressBar_in_service, getCurrentDuration() * 1000, 0, false);
            notification.contentView.setTextViewText(R.id.text_in_service, getCurrentSongTitle());
            notificationManager.notify(454, notification);

            // Clearing both flags at the end lets the tick loop run again and the new track
            // auto-advance later.
            onPaused = false;
            choice = false;
        } catch (NullPointerException e) {
        } catch (Throwable e) {
            //TODO Обработка исключений
        }
    }

    /**
     * Mirrors playNext(). Sequential mode steps back but stays at index 0, random mode picks any
     * index, and cycle mode repeats the current track.
     */
    public static void playPrev() {
        finishedBuff = false;
        startNextSong = false;
        choice = false;
        try {
            mediaPlayer.stop();
            mediaPlayer.reset();
            Log.d(TAG, String.valueOf(cur_position));
            // Exactly one of the three branches runs, as in playNext(), so cycle mode wins over
            // random mode.
            if (!UserData.getInstance().getRandom() && !UserData.getInstance().getCycle()) {
                try {
                    // At index 0 the first track restarts instead of wrapping to the end: from 3
                    // the player goes to 2, from 0 it stays at 0.
                    if (cur_position == 0) {
                        mediaPlayer.setDataSource(listSongs.get(cur_position).url);
                    } else {
                        --cur_position;
                        mediaPlayer.setDataSource(listSongs.get(cur_position).url);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (UserData.getInstance().getRandom() && !UserData.getInstance().getCycle()) {
                Random random = new Random();
                int rand = random.nextInt(listSongs.size());
                Log.d(TAG, "rand = " + rand);
                cur_position = rand;
                try {
                    mediaPlayer.setDataSource(listSongs.get(cur_position).url);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (UserData.getInstance().getCycle()) {
                Log.d(TAG, "cycle ");
                try {
                    mediaPlayer.setDataSource(listSongs.get(cur_position).url);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (onPaused)
                handler.sendEmptyMessageDelayed(1, 100);
            haveToPausedAtFirst = false;
            // Duration is set before the notification is rebuilt below, so the bar's maximum is
            // the new track's length.
            duration = listSongs.get(cur_position).duration;
            mediaPlayer.prepareAsync();
            //Notification
            notification.contentView.setViewVisibility(R.id.notification_play, View.GONE);
            notification.contentView.setViewVisibility(R.id.notification_pause, View.VISIBLE);
            notification.contentView.setProgressBar(R.id.progressBar_in_service, getCurrentDuration() * 1000, 0, false);
            notification.contentView.setTextViewText(R.id.text_in_service, getCurrentSongTitle());
            notificationManager.notify(454, notification);
            onPaused = false;
        } catch (NullPointerException e) {
        } catch (Throwable e) {
            //TODO Обработка исключений
        }
    }

    public static String getCurrentSongURL() {
        return listSongs.get(cur_position).url;
    }

    /**
     * Formats the text as "artist | title"; the notification shows this text.
     */
    public static String getCurrentSongTitle() {
        return listSongs.get(cur_position).artist + " | " + listSongs.get(cur_position).title;
    }

    public static int getCurrentSizeURL() {
        return length;
    }

    /**
     * In milliseconds; returns 0 when the player is gone, so the progress bar can still be drawn.
     */
    public static int getCurrentTime() {
        return isCreated() ? mediaPlayer.getCurrentPosition() : 0;
    }

    /**
     * Position in milliseconds.
     */
    public static void seekTo(int mill) {
        mediaPlayer.seekTo(mill);
    }

    public static int getIdSong() {
        return listSongs.get(cur_position).id;
    }

    public static int getIdOwner() {
        return listSongs.get(cur_position).owner_id;
    }

    public static boolean isOnPaused() {
        return onPaused;
    }

    /**
     * Moves to the start without changing the play or pause state; does nothing when the player is
     * gone.
     */
    public static void restart() {
        if (isCreated())
            mediaPlayer.seekTo(0);
    }

    // Refreshes the notification progress every second and moves on to the next track once playback has ended
    public static Handler handler = new Handler() {
        // While choice is false, each tick redraws the bar and posts the next tick a second later,
        // so the chain keeps going on its own. Pause and close break it by setting choice.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (!destroyHandler()) {
                notification.contentView.setProgressBar(R.id.progressBar_in_service, getCurrentDuration() * 1000, getCurrentTime(), false);
                notificationManager.notify(454, notification);
                handler.sendEmptyMessageDelayed(1, 1000);
                // A user pause, a track still buffering and a track that is playing are all
                // excluded; what remains is a track that stopped by itself after loading fully.
                if (!isOnPaused() && finishedBuff && !PlayMusicService.isPlaying()) {
                    TextView view_bar = (TextView) (AudioList.getBar().getCustomView().findViewById(R.id.text_in_bar));
                    // The old row gets the play icon before playNext moves cur_position, and the
                    // new row gets the pause icon after it, because getPosition returns a
                    // different index on each side of the call.
                    if (view_bar.getText().toString().equals(PlayMusicService.directorySong())) {
                        if (PlayMusicService.directorySong().equals("Загрузки"))
                            PlayMusicService.setPlayDownloads(PlayMusicService.getPosition());
                        else PlayMusicService.setPlayAll(PlayMusicService.getPosition());
                    }
                    PlayMusicService.playNext();
                    if (view_bar.getText().toString().equals(PlayMusicService.directorySong())) {
                        if (PlayMusicService.directorySong().equals("Загрузки"))
                            PlayMusicService.setPauseDownloads(PlayMusicService.getPosition());
                        else PlayMusicService.setPauseAll(PlayMusicService.getPosition());
                    }
                    startNextSong = true;
                    Log.d(TAG, "Play next AAAAAAAAAA");
                    // Redraws the bar against the new track's length and its current time, which
                    // is near 0 because it is still preparing.
                    notification.contentView.setProgressBar(R.id.progressBar_in_service, getCurrentDuration() * 1000, getCurrentTime(), false);
                    Log.d(TAG, "len = " + getCurrentSongTitle().length());
                    notification.contentView.setTextViewText(R.id.text_in_service, getCurrentSongTitle());
                    // The tick posted above is taken back first, so one loop goes on after an
                    // automatic advance.
                    handler.removeMessages(1);
                    handler.sendEmptyMessageDelayed(1, 1000);
                }
            }
        }
    };

    /**
     * Builds a new notification and RemoteViews on each call and stores them in the static fields,
     * which the other methods change and then re-post. The text comes from getCurrentSongTitle,
     * and artist and title are used only in the log, so cur_position must already point at the
     * track.
     */
    private static Notification getNotification(String artist, String title) {
        notification = new Notification(R.drawable.vk_note, null, System.currentTimeMillis());
        notificationView = new RemoteViews(context.getPackageName(), R.layout.item_notification);
        //Intents
        Intent notificationIntent = new Intent(context, AudioList.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Tapping the body reopens the list activity; CLEAR_TOP and SINGLE_TOP reuse an existing
        // instance instead of stacking a new one.
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context, 1001, notificationIntent, 0);
        //Intent For Listeners
        Intent intentprev = new Intent(context, ClickReceiver.class);
        intentprev.setAction(ACTION_PREV);
        Intent intentplay = new Intent(context, ClickReceiver.class);
        intentplay.setAction(ACTION_PLAY);
        Intent intentnext = new Intent(context, ClickReceiver.class);
        intentnext.setAction(ACTION_NEXT);
        Intent intentpause = new Intent(context, ClickReceiver.class);
        intentpause.setAction(ACTION_PAUSE);
        Intent intentclose = new Intent(context, ClickReceiver.class);
        intentclose.setAction(ACTION_CLOSE);

        // All five broadcasts share request code 1001, but their actions differ, so the system
        // keeps them as separate PendingIntents instead of merging them.
        PendingIntent pendingPrev = PendingIntent.getBroadcast(context, 1001, intentprev, 0);
        PendingIntent pendingPlay = PendingIntent.getBroadcast(context, 1001, intentplay, 0);
        PendingIntent pendingNext = PendingIntent.getBroadcast(context, 1001, intentnext, 0);
        PendingIntent pendingPause = PendingIntent.getBroadcast(context, 1001, intentpause, 0);
        PendingIntent pendingClose = PendingIntent.getBroadcast(context, 1001, intentclose, 0);
        //Setting Listeners
        notificationView.setOnClickPendingIntent(R.id.notification_prev, pendingPrev);
        notificationView.setOnClickPendingIntent(R.id.notification_play, pendingPlay);
        notificationView.setOnClickPendingIntent(R.id.notification_next, pendingNext);
        notificationView.setOnClickPendingIntent(R.id.notification_pause, pendingPause);
        notificationView.setOnClickPendingIntent(R.id.close, pendingClose);
        //Setting To Notification
        notification.contentView = notificationView;
        notification.contentIntent = pendingNotificationIntent;
        // By Android's flags, AUTO_CANCEL dismisses the notification when its body is tapped, and
        // NO_CLEAR keeps the clear-all command from removing it.
        notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL | Notification.FLAG_NO_CLEAR;
        Log.d(TAG, "len = " + String.valueOf((artist + " - " + title).length()));
        notificationView.setTextViewText(R.id.text_in_service, getCurrentSongTitle());
        notificationView.setProgressBar(R.id.progressBar_in_service, getCurrentDuration() * 1000, getCurrentTime(), false);
        return notification;
    }

    /**
     * Stops without releasing. The player then needs reset before new data; playNext and playPrev
     * reset it first.
     */
    public static void stop() {
        if (mediaPlayer != null)
            mediaPlayer.stop();
    }

    public static boolean isStartNextSong() {
        return startNextSong;
    }


    /**
     * Redraws only a row on screen: getChildAt counts visible children, so the child index is
     * position minus the first visible position. For example, position 12 with row 9 at the top
     * gives child 3. An index outside the visible range gives null, and nothing changes.
     */
    public static void setPlayDownloads(int position) {
        Log.d("Log", "update = " + position);
        int visiblePosition = AudioList.getListView(2).getFirstVisiblePosition();
        View itemView = AudioList.getListView(2).getChildAt(position - visiblePosition);
        if (itemView == null)
            return;
        ImageView btnChild = (ImageView) itemView.findViewById(R.id.buttonPlay);
        // The play icon and the "play" state text mark a row that is not playing;
        // setPauseDownloads writes the opposite pair.
        btnChild.setImageResource(R.drawable.play_1);
        btnChild.setFocusable(false);
        ((TextView) itemView.findViewById(R.id.state)).setText("play");

    }

    /**
     * Same as setPlayDownloads, but for list view 1, which shows any directory other than
     * "Загрузки".
     */
    public static void setPlayAll(int position) {
        Log.d("Log", "update = " + position);
        int visiblePosition = AudioList.getListView(1).getFirstVisiblePosition();
        View itemView = AudioList.getListView(1).getChildAt(position - visiblePosition);
        if (itemView == null)
            return;
        ImageView btnChild = (ImageView) itemView.findViewById(R.id.buttonPlay);
        btnChild.setImageResource(R.drawable.play_1);
        btnChild.setFocusable(false);
        ((TextView) itemView.findViewById(R.id.state)).setText("play");

    }

    /**
     * Gives the downloads row its pause icon and "pause" state, marking it as the playing track.
     */
    private static void setPauseDownloads(int position) {
        Log.d("Log", "update = " + position);
        int visiblePosition = AudioList.getListView(2).getFirstVisiblePosition();
        View itemView = AudioList.getListView(2).getChildAt(position - visiblePosition);
        if (itemView == null)
            return;
        ImageView btnChild = (ImageView) itemView.findViewById(R.id.buttonPlay);
        btnChild.setImageResource(R.drawable.pause_1);
        btnChild.setFocusable(false);
        ((TextView) itemView.findViewById(R.id.state)).setText("pause");

    }

    /**
     * Same as setPauseDownloads, but for list view 1.
     */
    private static void setPauseAll(int position) {
        Log.d(TAG, "update = " + position);
        int visiblePosition = AudioList.getListView(1).getFirstVisiblePosition();
        View itemView = AudioList.getListView(1).getChildAt(position - visiblePosition);
        if (itemView == null)
            return;
        ImageView btnChild = (ImageView) itemView.findViewById(R.id.buttonPlay);
        btnChild.setImageResource(R.drawable.pause_1);
        btnChild.setFocusable(false);
        ((TextView) itemView.findViewById(R.id.state)).setText("pause");

    }

    /**
     * Handles the five notification button broadcasts. Every case except close does nothing once
     * the player is gone.
     */
    public static class ClickReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "action = " + intent.getAction());

            switch (intent.getAction()) {
                // Resumes playback, marks the row as playing, and dismisses the activity's play
                // dialog if one is open; a null dialog is ignored.
                case ACTION_PLAY:
                    if (PlayMusicService.isCreated()) {
                        PlayMusicService.replay();
                        TextView view_bar = (TextView) (AudioList.getBar().getCustomView().findViewById(R.id.text_in_bar));
                        Log.d(TAG, "bar = " + view_bar);
                        if (view_bar.getText().toString().equals(PlayMusicService.directorySong())) {
                            if (PlayMusicService.directorySong().equals("Загрузки"))
                                PlayMusicService.setPauseDownloads(PlayMusicService.getPosition());
                            else PlayMusicService.setPauseAll(PlayMusicService.getPosition());
                        }
                        try {
                            AudioList.dialogPlay.dismiss();
                        } catch (NullPointerException e) {
                        } catch (RuntimeException e) {
                            //TODO Обработка исключений
                        }
                    }
                    break;
                // The mirror of ACTION_PLAY: pauses playback and gives the row its play icon.
                case ACTION_PAUSE:
                    if (PlayMusicService.isCreated()) {
                        PlayMusicService.pause();
                        TextView view_bar = (TextView) (AudioList.getBar().getCustomView().findViewById(R.id.text_in_bar));
                        Log.d(TAG, "bar = " + view_bar);
                        if (view_bar.getText().toString().equals(PlayMusicService.directorySong())) {
                            if (PlayMusicService.directorySong().equals("Загрузки"))
                                PlayMusicService.setPlayDownloads(PlayMusicService.getPosition());
                            else PlayMusicService.setPlayAll(PlayMusicService.getPosition());
                        }
                        try {
                            AudioList.dialogPlay.dismiss();
                        } catch (NullPointerException e) {
                        } catch (RuntimeException e) {
                            //TODO Обработка исключений
                        }
                    }
                    break;
                case ACTION_NEXT:
                    if (PlayMusicService.isCreated()) {
                        TextView view_bar = (TextView) (AudioList.getBar().getCustomView().findViewById(R.id.text_in_bar));
                        Log.d(TAG, "bar = " + view_bar);
                        if (view_bar.getText().toString().equals(PlayMusicService.directorySong())) {
                            if (PlayMusicService.directorySong().equals("Загрузки")) {
                                // The old row is reset using cur_position before playNext changes
                                // it.
                                PlayMusicService.setPlayDownloads(cur_position);
                            } else {
                                Log.d(TAG, "CURRENT  = " + String.valueOf(cur_position));
                                PlayMusicService.setPlayAll(cur_position);
                            }
                        }
                        PlayMusicService.playNext();
                        // The adapter is given the index now playing, which random or cycle mode
                        // and the list's end may set apart from cur_position + 1.
                        if (view_bar.getText().toString().equals(PlayMusicService.directorySong())) {
                            if (PlayMusicService.directorySong().equals("Загрузки")) {
                                DownloadsAdapter.setPosition(PlayMusicService.getPosition());
                                PlayMusicService.setPauseDownloads(PlayMusicService.getPosition());
                            } else {
                                MusicAdapter.setPosition(PlayMusicService.getPosition());
                                PlayMusicService.setPauseAll(PlayMusicService.getPosition());
                            }
                        }
                        try {
                            AudioList.dialogPlay.dismiss();
                        } catch (NullPointerException e) {
                        } catch (RuntimeException e) {
                            //TODO Обработка исключений
                        }
                    }
                    break;
                case ACTION_PREV:
                    if (PlayMusicService.isCreated()) {
                        TextView view_bar = (TextView) (AudioList.getBar().getCustomView().findViewById(R.id.text_in_bar));
                        Log.d(TAG, "bar = " + view_bar);
                        if (view_bar.getText().toString().equals(PlayMusicService.directorySong())) {
                            if (PlayMusicService.directorySong().equals("Загрузки")) {
                                PlayMusicService.setPlayDownloads(cur_position);
                            } else {
                                PlayMusicService.setPlayAll(cur_position);
                            }
                        }
                        // Steps back, then marks the new row and hands its index to the matching
                        // adapter, as the next action does.
                        PlayMusicService.playPrev();
                        if (view_bar.getText().toString().equals(PlayMusicService.directorySong())) {
                            if (PlayMusicService.directorySong().equals("Загрузки")) {
                                DownloadsAdapter.setPosition(PlayMusicService.getPosition());
                                PlayMusicService.setPauseDownloads(PlayMusicService.getPosition());
                            } else {
                                Log.d(TAG, "AAAAAAA = " + String.valueOf(getPosition()));
                                MusicAdapter.setPosition(PlayMusicService.getPosition());
                                PlayMusicService.setPauseAll(PlayMusicService.getPosition());
                            }
                        }
                        try {
                            AudioList.dialogPlay.dismiss();
                        } catch (NullPointerException e) {
                        } catch (RuntimeException e) {
                            //TODO Обработка исключений
                        }
                    }
                    break;
                case ACTION_CLOSE:
                    // Ends the tick loop first, so no tick touches the notification while the
                    // service shuts down.
                    PlayMusicService.choice = true;
                    try {
                        if (mediaPlayer != null)
                            mediaPlayer.stop();
                    } catch (NullPointerException e) {
                        //TODO Обработка исключений
                    }
                    // An index of -1 leaves neither adapter with a selected row.
                    MusicAdapter.setPosition(-1);
                    DownloadsAdapter.setPosition(-1);
                    // Both lists are reset because either one may show the row; each call returns
                    // quietly when the row is off screen.
                    setPlayAll(cur_position);
                    setPlayDownloads(cur_position);
                    // Here context is the receiver's parameter, which hides the static field.
                    // Stopping the service leads to onDestroy, which releases and nulls the
                    // player.
                    context.stopService(new Intent(context, PlayMusicService.class));
                    try {
                        AudioList.dialogPlay.dismiss();
                    } catch (NullPointerException e) {
                    } catch (RuntimeException e) {
                        //TODO Обработка исключений
                    }
                    destroy = true;
                    break;
            }
        }
    }

    /**
     * Redraws the bar once on demand, like a single tick without posting another.
     */
    public static void setProgress() {
        notification.contentView.setProgressBar(R.id.progressBar_in_service, getCurrentDuration() * 1000, getCurrentTime(), false);
        notificationManager.notify(454, notification);
    }

    public static boolean destroyed() {
        return destroy;
    }


    /**
     * Returns the directory label last set by onStartCommand or playNext(int, String).
     */
    public static String directorySong() {
        return dir;
    }

    public static int getPosition() {
        return cur_position;
    }

    public static boolean isPaused() {
        return true;
    }
}
