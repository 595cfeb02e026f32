/*
 * Binds a list of VK audio records to list rows showing the title, a zero-padded "mm:ss | artist"
 * line, a play/pause button and a popup menu. The play button drives the static PlayMusicService.
 * It uses the row's hidden state text and the static last-clicked position to choose between
 * starting the service, switching tracks, pausing and replaying. The menu either adds the track to
 * the user's VK audio list or starts a download. A download opens a connection to read the size,
 * writes or looks up a database row through Accessor, picks a free file name and hands the job to
 * DownloadService. The action bar's text_in_bar text names the list currently shown; it is passed
 * to the service as "dir" and compared with PlayMusicService.directorySong() to tell whether the
 * playing track belongs to this list.
 */
package com.privoza.cafarov;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.api.model.VkAudioArray;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import services.DownloadService;
import services.PlayMusicService;

public class MusicAdapter extends BaseAdapter {
    /**
     * Set to true whenever a click pauses playback and to false when a click in the "play" state
     * is handled.
     */
    private boolean onPaused;
    // context

    public static Activity context;
    /**
     * Static, so each download choice replaces the previous ad object; the ad is shown from its
     * own onAdLoaded callback.
     */
    public static InterstitialAd mInterstitialAd;

    // layout inflater
    private LayoutInflater lInflater;
    // song list view
    private ListView listView;
    // positions
    private static int position;
    // view holder
    private ViewHolder viewHolder;
    // Handler for threading
    private Handler handler;

    /**
     * Backing data for every row; getView and the click listeners index it with the row position.
     */
    private VkAudioArray songs;

    ActionBar actionBar;
    TextView view_bar;
    /**
     * Filled from the "path" preference, with "empty" as the default, when a download starts; it
     * is stored in the new database record.
     */
    String audio_url = "";
    private long enqueue;
    private DownloadManager dm;
    private SeekBar seekAudio;

    /**
     * Precondition: the action bar must already have a custom view containing text_in_bar, or the
     * lookup below throws a NullPointerException.
     */
    public MusicAdapter(Activity context, VkAudioArray songs, ListView listView, ActionBar actionBar) {
        //assign the context to be used
        MusicAdapter.context = context;
        //assign the list of songs
        this.songs = songs;
        this.onPaused = false;
        // The position field is static, so building a new adapter clears the remembered row for
        // every instance; -1 means no row has been clicked yet.
        this.position = -1;
        this.listView = listView;
        handler = new Handler();
        this.actionBar = actionBar;

        // This text is read on every bind and click, so it must name the shown list before any row
        // is rendered.
        view_bar = (TextView) actionBar.getCustomView().findViewById(R.id.text_in_bar);

        //get the layout inflater
        lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() { // return the number of audios
        // Row count follows the audio array directly, so the list must be refreshed after that
        // array changes.
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        return songs.get(position);
    }

    @Override
    public long getItemId(int id) {
        // The row position doubles as the item id.
        return id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        //check if holder already exists
        View songView = convertView;
        // A null convertView means a new row; recycled rows reuse the holder stored in their tag
        // and skip the findViewById lookups.
        if (songView == null) {
            //map to tracks layout
            songView = lInflater.inflate(R.layout.item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.song_name = (TextView) songView.findViewById(R.id.song_name);
            viewHolder.info = (TextView) songView.findViewById(R.id.info);
            viewHolder.button = (ImageView) songView.findViewById(R.id.buttonPlay);
            viewHolder.menu = (ImageView) songView.findViewById(R.id.menu);
            viewHolder.state = (TextView) songView.findViewById(R.id.state);
            songView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) songView.getTag();
        }

        // Whole minutes of the duration in seconds, left-padded to two digits; a duration of 125
        // gives "2", which becomes "02".
        String min = String.valueOf(songs.get(position).duration / 60);
        String help = "";
        if (min.length() == 1) {
            help = min;
            min = "0";
            min = min + help;
        }

        // Remaining seconds, padded the same way; 125 gives "5", which becomes "05", so the row
        // shows "02:05". Minutes are never truncated, so 6000 s shows "100:00".
        String sec = String.valueOf(songs.get(position).duration % 60);
        help = "";
        if (sec.length() == 1) {
            help = sec;
            sec = "0";
            sec = sec + help;
        }
        String formattedTime = min + ":" + sec;

        viewHolder.song_name.setText(songs.get(position).title);
        viewHolder.info.setText(formattedTime + " | " + songs.get(position).artist);
        //set tag
        viewHolder.button.setTag(position);
        // The hidden state text drives the play button's click handler, so it follows the icon:
        // "pause" on the row that shows pause, "play" on every other.
        viewHolder.state.setText("play");
        // The pause icon appears only when the service exists, its position equals this row, its
        // directory equals the bar text and it is not paused; every other combination shows play.
        if (PlayMusicService.isCreated()) {
            if (position == PlayMusicService.getPosition() && PlayMusicService.directorySong().equals(view_bar.getText().toString())) {
                if (!PlayMusicService.isOnPaused()) {
                    viewHolder.button.setImageResource(R.drawable.pause_1); //set image based on selection
                    viewHolder.state.setText("pause");
                } else {
                    viewHolder.button.setImageResource(R.drawable.play_1); //set image based on selection
                }

            } else {
                viewHolder.button.setImageResource(R.drawable.play_1); //set image based on selection
            }
        } else {
            viewHolder.button.setImageResource(R.drawable.play_1); //set image based on selection
        }

        // Keeps the image button from taking focus, so the list row stays clickable.
        viewHolder.button.setFocusable(false);
        viewHolder.menu.setImageResource(R.drawable.menu_icon); //set image based on selection

        // ----------------------------------------- Listeners -----------------------------------------

        // -------------- Menu on click -----------
        viewHolder.menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the menu icon sits directly in a RelativeLayout whose third child
                // anchors the popup; changing R.layout.item breaks this cast.
                RelativeLayout vwParentRow = (RelativeLayout) v.getParent();
                ImageView btnChild = (ImageView) vwParentRow.getChildAt(2);

                // add code to show menu
                final PopupMenu popup =
                        new PopupMenu(context, btnChild);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.popup_menu, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // add the song to the user's audio list
                        if (item.getItemId() == R.id.two) {
                            // The overlay turns green and shows for 2 seconds whatever the VK
                            // request returns; its result is only logged.
                            AudioList.overlayInfo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00FF00")));
                            AudioList.overlayInfo.setContentView(R.layout.overplay_add_audio);
                            AudioList.overlayInfo.show();
                            int id_song = songs.get(position).id;
                            int id_owner = songs.get(position).owner_id;
                            // Adds the track to the user's audio list, identified by the owner id
                            // and audio id of the clicked row.
                            VKRequest vkRequest = VKApi.audio().add(VKParameters.from("owner_id", id_owner, "audio_id", id_song));
                            vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                                @Override
                                public void onComplete(VKResponse response) {
                                    super.onComplete(response);
                                    Log.d("Level", "onComplete = " + response.responseString);
                                }

                                @Override
                                public void onError(VKError error) {
                                    super.onError(error);
                                    Log.d("Level", "Error = " + error);
                                }
                            });

                            // The hide runs on a timer, not on the request callbacks, so the
                            // overlay can close before the request finishes.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AudioList.overlayInfo.hide();
                                }
                            }, 2000);

                        }

                        // download the song
                        if (item.getItemId() == R.id.one) {
                            // Download branch: a blocking overlay, an interstitial ad, and a
                            // background thread that does the network and database work.
                            AudioList.overlayInfo.setContentView(R.layout.overplay);
                            AudioList.overlayInfo.show();

                            //add interestitial advertisment
                            mInterstitialAd = new InterstitialAd(AudioList.context);
                            // Every download creates a new InterstitialAd; the ad is shown from
                            // onAdLoaded below, so it appears only if loading succeeds.
                            mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
                            //send ad request
                            AdRequest adRequestFull = new AdRequest.Builder()
                                    .build();
                            //load ad
                            mInterstitialAd.loadAd(adRequestFull);
                            // The listener is attached after loadAd is called; it shows the ad as
                            // soon as onAdLoaded fires.
                            mInterstitialAd.setAdListener(new AdListener() {
                                @Override
                                public void onAdClosed() {
                                    // Code to be executed when the interstitial ad is closed.
                                    Log.d("Level", "Closed");
                                }

                                @Override
                                public void onAdLoaded() {
                                    super.onAdLoaded();
                                    Log.d("Level", "Loaded");
                                    mInterstitialAd.show();
                                }
                            });

                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MusicAdapter.context);
                            // The default here is "empty", while the thread below falls back to
                            // "/" for the same key.
                            audio_url = sharedPreferences.getString("path", "empty");
                            // Network connection and database access run off the UI thread; each
                            // thread keeps its own lengthOfFile, id and last_name, so two downloads
                            // started together don't mix them.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // lengthOfFile keeps 0 if the connection fails, and
                                    // getContentLength returns -1 when the server sends no length.
                                    int lengthOfFile = 0, id = 0;
                                    String last_name = "";
                                    try {
                                        URL url = new URL(songs.get(position).url);
                                        URLConnection conexion = url.openConnection();
                                        // The connection is opened only to read the content
                                        // length; the body is fetched later by DownloadService.
                                        conexion.connect();

                                        lengthOfFile = conexion.getContentLength();
                                        try {
                                            Accessor accessor = Accessor.getInstance();
                                            // The new record's id starts from the current maximum
                                            // id; a maximum of 0 or 1 becomes 2, so 0 gives 2, 1
                                            // gives 2, and 7 stays 7.
                                            id = accessor.getMaxId();

                                            if (id == 0)
                                                id += 2;

                                            if (id == 1)
                                                id += 1;

                                            // A record is inserted only when no song with the same
                                            // title, artist and duration exists; either way the id
                                            // that updateURL uses below is then read from that row.
                                            if (!accessor.isSongExist(songs.get(position).title,
                                                    songs.get(position).artist, String.valueOf(songs.get(position).duration))) {
                                                accessor.setSong(new Songs("downloading", songs.get(position).title,
                                                        songs.get(position).artist, String.valueOf(songs.get(position).duration),
                                                        audio_url, id, lengthOfFile));
                                            }
                                            // The id is reread by title, artist and duration, so a
                                            // song that already exists reuses its row instead of
                                            // the computed maximum id.
                                            id = accessor.getId(songs.get(position).title,
                                                    songs.get(position).artist, String.valueOf(songs.get(position).duration));
                                        } catch (Exception exc) {
                                            Log.d("Level", "error = " + exc.getMessage());
                                            exc.printStackTrace();
                                        }


                                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AudioList.context);
                                        String path = sp.getString("path", "/");
                                        // The file name comes from the title with quotes, slashes
                                        // and NUL replaced; when a file of that name is there,
                                        // isExist adds "(1)", so no other download is overwritten.
                                        last_name = isExist(fileNameOf(songs.get(position).title), path);

                                        try {
                                            Accessor accessor = Accessor.getInstance();
                                            // Stores the full target path, the directory plus "/"
                                            // plus the chosen name ending in ".mp3", in the record
                                            // found above.
                                            accessor.updateURL(id, path + "/" + last_name);
                                        } catch (Exception exc) {
                                            Log.d("Level", "Error accessor = " + exc.getMessage());
                                            exc.printStackTrace();
                                        }


                                        Log.d("Level", "id = " + id + " duration = " +songs.get(position).duration);

                                        // Both branches call startDownload with the same
                                        // arguments; the first also starts the service with url,
                                        // name, id, title, artist and duration extras.
                                        if (!isMyServiceRunning(DownloadService.class)) {
                                            Intent intent_service = new Intent(Intent.ACTION_SYNC, null, context, DownloadService.class);
                                            intent_service.putExtra("url", songs.get(position).url);
                                            intent_service.putExtra("name", last_name);
                                            intent_service.putExtra("id", id);
                                            intent_service.putExtra("title", checkString(songs.get(position).title));
                                            intent_service.putExtra("artist", checkString(songs.get(position).artist));
                                            intent_service.putExtra("duration", songs.get(position).duration);
                                            context.startService(intent_service);
                                            DownloadService.startDownload(songs.get(position).url, checkString(songs.get(position).title),
                                                    checkString(songs.get(position).artist), String.valueOf(songs.get(position).duration), context, last_name);
                                        } else {
                                            DownloadService.startDownload(songs.get(position).url, checkString(songs.get(position).title),
                                                    checkString(songs.get(position).artist), String.valueOf(songs.get(position).duration), context, last_name);
                                        }

                                    } catch (MalformedURLException mfe) {
                                        Log.d("Level", "connect URL = " + mfe.getMessage());
                                        mfe.printStackTrace();
                                    } catch (IOException e) {
                                        Log.d("Level", "connect IO = " + e.getMessage());
                                        e.printStackTrace();
                                    }
                                }
                            }).start();


                            // The download overlay hides after 1.5 seconds, independent of the
                            // thread's progress.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AudioList.overlayInfo.hide();
                                }
                            }, 1500);
                        }
                        // Returns true for every menu item, including items not handled above.
                        return true;
                    }
                });
                popup.show(); //showing popup menu
            }
        });

        //set on click
        viewHolder.button.setOnClickListener(new View.OnClickListener() {
            // parent linear layout
            @Override
            public void onClick(View v) {
                // Assumes the play button's parent is a LinearLayout with the button at index 0
                // and the hidden state TextView at index 1.
                LinearLayout vwParentRow = (LinearLayout) v.getParent();
                ImageView btnChild = (ImageView) vwParentRow.getChildAt(0);
                TextView state = (TextView) vwParentRow.getChildAt(1);
                Log.d("Level", "STATE = " + state.getText().toString());

                // The service's song list is replaced from UserData on every click, before any
                // play or pause call.
                PlayMusicService.listSongs = UserData.getInstance().getSongs();

                // if isPlay
                if (state.getText().equals("play")) {
                    onPaused = false;
                    btnChild.setImageResource(R.drawable.pause_1);
                    Log.d("Level", "set play");

                    // The button tag holds this row's position, set during binding.
                    Integer obj = (Integer) v.getTag();

                    // Here position is the final getView parameter, which hides the static field,
                    // so this compares the clicked row with the last clicked row.
                    if (!obj.equals(getPosition())) {
                        // When no service exists yet, it is started with this row's position and
                        // the bar text as "dir".
                        if (!PlayMusicService.isCreated()) {
                            state.setText("pause");
                            Log.d("Level", "Not Created = " + position);
                            //create and start a new intent passing position and dir
                            context.startService(new Intent(context, PlayMusicService.class)
                                    .putExtra("position", position).putExtra("dir", view_bar.getText().toString()));
                        } else {
                            // When another track is playing, that track's visible row is reset to
                            // the play icon before switching.
                            if (PlayMusicService.getPosition() != position) {
                                updateItemAtPosition(PlayMusicService.getPosition());
                            }
                            Log.d("Level", "Pos = " + String.valueOf(position) + " " + PlayMusicService.getPosition());
                            // When the service is already at this position, the directory decides:
                            // the same list pauses, a different list plays this position from the
                            // new list.
                            if (position != PlayMusicService.getPosition()) {
                                //play song
                                PlayMusicService.playNext(position, view_bar.getText().toString());
                                state.setText("pause");
                            } else {
                                Log.d("Level", PlayMusicService.directorySong() + " " + view_bar.getText().toString());
                                if (PlayMusicService.directorySong().equals(view_bar.getText().toString())) {
                                    state.setText("play");
                                    btnChild.setImageResource(R.drawable.play_1);
                                    PlayMusicService.pause();
                                    onPaused = true;
                                } else {
                                    PlayMusicService.playNext(position, view_bar.getText().toString());
                                    state.setText("pause");
                                }
                            }
                        }
                    } else {
                        // Clicking the same row again while it shows "play" calls replay, and does
                        // so only when the service exists.
                        if (PlayMusicService.isCreated()) {
                            state.setText("pause");
                            PlayMusicService.replay();
                        }
                    }
                } else { // if state == pause
                    // In the "pause" state the click pauses and flips the row back to play;
                    // nothing happens when the service is gone.
                    if (PlayMusicService.isCreated()) {
                        state.setText("play");
                        btnChild.setImageResource(R.drawable.play_1);
                        PlayMusicService.pause();
                        onPaused = true;
                    }
                }
                Log.d("Log", String.valueOf(getPosition()) + " " + v.getTag());
                Integer obj = (Integer) v.getTag();
                // Resets the previously clicked row, if any, so at most one visible row keeps its
                // last icon from this handler.
                if ((getPosition() != -1) && (!obj.equals(getPosition()))) {
                    updateItemAtPosition(getPosition());
                }

                //set pos
                setPosition((Integer) v.getTag());
                Log.d("Log", String.valueOf(v.getTag()));
                vwParentRow.refreshDrawableState();
            }
        });

        return songView;
    }

    /**
     * Compares class names against every running service that ActivityManager reports, so a
     * service with the same class name in another package would also match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces each apostrophe with a space, so "Don't" becomes "Don t"; the length never changes,
     * so the collected indices stay valid while replacing. A null string throws.
     */
    public String checkString(String str) {
        String ch = "'";
        List<Integer> arr = new ArrayList<>();
        for (int i = 0; i < str.length(); i++) {
            String from_str = "" + str.charAt(i);

            if (ch.equals(from_str)) {
                arr.add(i);
            }
        }

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(str);
        for (int i = 0; i < arr.size(); i++) {
            stringBuilder.replace(arr.get(i), arr.get(i) + 1, " ");
        }
        return stringBuilder.toString();
    }

    /**
     * Turns a title into a file name: apostrophes, slashes, backslashes and NUL become spaces, so
     * "AC/DC" gives "AC DC". A trimmed name of "." or ".." has its dots turned to underscores.
     */
    private String fileNameOf(String title) {
        String name = checkString(title).replace('/', ' ').replace('\\', ' ').replace('\0', ' ');
        if (name.trim().equals(".") || name.trim().equals("..")) {
            name = name.replace('.', '_');
        }
        return name;
    }

    /**
     * Returns the name with ".mp3" added. While a file of that name exists, "(1)" is appended and
     * the check repeats, because i restarts at 0 on each call; "a" then gives "a(1).mp3", then
     * "a(1)(1).mp3".
     */
    String isExist(String name, String path) {
        Log.d("Level", name);
        int i = 0;
        File file = new File(path + "/" + name + ".mp3");
        if (file.exists()) {
            i++;
            name = name + "(" + i + ")";
            name = isExist(name, path);
        } else {
            name = name + ".mp3";
        }
        return name;

    }

    // -------------------------- GETTERS & SETTERS --------------------------

    public static void setPosition(int pos) {
        // Static setter, so every adapter instance shares the last clicked row.
        position = pos;
    }

    int getPosition() {
        return position;
    }

    /**
     * Maps an adapter position to a child of the list by subtracting the first visible position;
     * with the first visible row at 10, position 12 is child 2. Rows that are off screen give null
     * and are skipped, and getView sets their icon when they are bound again.
     */
    private void updateItemAtPosition(int position) {
        Log.d("Log", "update = " + position);
        int visiblePosition = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(position - visiblePosition);
        if (v != null) {
            ImageView btnChild = (ImageView) v.findViewById(R.id.buttonPlay);
            btnChild.setImageResource(R.drawable.play_1);
            btnChild.setFocusable(false);
            TextView state = (TextView) v.findViewById(R.id.state);
            state.setText("play");
        }
    }

    /**
     * Same mapping as updateItemAtPosition, but it sets the pause icon and the "pause" state text.
     */
    private void updateItemAtPositionToPause(int position) {
        Log.d("Log", "update = " + position);
        int visiblePosition = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(position - visiblePosition);
        if (v != null) {
            ImageView btnChild = (ImageView) v.findViewById(R.id.buttonPlay);
            btnChild.setImageResource(R.drawable.pause_1);
            btnChild.setFocusable(false);
            TextView state = (TextView) v.findViewById(R.id.state);
            state.setText("pause");
        }
    }

    // -------------------------- HOLDER --------------------------

    static class ViewHolder {
        /**
         * Views cached from R.layout.item; state is the hidden TextView whose text the click
         * handler reads to choose between play and pause.
         */
        TextView song_name;
        TextView info;
        ImageView button;
        ImageView menu;
        TextView state;
    }
}
