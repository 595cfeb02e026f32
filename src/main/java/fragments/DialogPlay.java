/*
 * Shows a full-screen player dialog on top of the music service. It reads the track title, time,
 * duration and mode flags from the static PlayMusicService and UserData, and sends button taps and
 * seek-bar drags back to them. A repeating Handler polls the service about once a second to move
 * the seek bar and clock, to follow tracks the service starts by itself, and to close the dialog
 * once the service is destroyed. Each track change starts a background task for embedded cover
 * art, which is shown only if that track is still current when the task ends. A second small
 * dialog flashes a two-second notice for add, shuffle and repeat.
 */
package fragments;

import adapters.DownloadsAdapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.privoza.cafarov.AudioList;
import com.privoza.cafarov.MusicAdapter;
import com.privoza.cafarov.UserData;
import com.kamranito.muz.R;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;

import services.PlayMusicService;

/**
 * Acts as the click listener for all of its own buttons and as the seek bar's listener, so onClick
 * and onProgressChanged get every tap and drag. The host fills the fields through the setters
 * before showing it: onCreateView reads the song name and duration, and the transport buttons read
 * the action bar and the list views.
 */
public class DialogPlay extends DialogFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    final String LOG_TAG = "Level";
    private TextView max_time, curr_time, song, view_bar;
    private ImageView play, prev, pause, next, add, restart, random;
    private ImageView image_emb;
    private SeekBar seekBar, seekBarVolume;
    boolean downloaded = false, imageGot = false;
    int count = 0;
    String song_name = "";
    int prev_position = 0;
    Bitmap bm;
    /**
     * duration is in milliseconds because it becomes the seek bar's max, where progress comes from
     * PlayMusicService.getCurrentTime(); the label divides it by 1000.
     */
    int position = 0, length = 0, duration = 0;
    /**
     * stopHandler ends the polling loop: once onDismiss sets it, the next tick neither updates the
     * views nor schedules another tick.
     */
    boolean stopHandler = false, now_downloading = false, stopDownloadImage = false;
    boolean stop_handler_start_next = false;
    /**
     * Access token read from the "vk_application" preferences, with "no" when none is stored; the
     * add button sends it with the request.
     */
    String token = "";
    /**
     * Separate dialog for the short notices; its content view and background colour are replaced
     * each time one is shown.
     */
    Dialog overlayInfo;
    /**
     * Static so the static setPlay methods can reach them, which means the lists given last are
     * shared by every instance of this class.
     */
    static ListView downloads, all;
    /**
     * Kept so the background cover task can open content URIs through this activity.
     */
    Activity context;
    ActionBar actionBar;
    AudioManager audioManager;
    boolean isDestroyDownload = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No title bar and a window as wide and high as its parent, so the player covers the
        // screen.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setLayout(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);

        // The notice dialog is built once per view creation: green, not dimming what lies behind
        // it, pinned to the top, full width and slightly see-through.
        overlayInfo = new Dialog(this.getActivity());
        overlayInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        overlayInfo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00FF00")));
        overlayInfo.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        overlayInfo.setContentView(R.layout.overplay);


        WindowManager.LayoutParams params1 = overlayInfo.getWindow().getAttributes();
        params1.gravity = Gravity.TOP;

        params1.alpha = 0.9f;

        params1.width = RelativeLayout.LayoutParams.MATCH_PARENT;

        overlayInfo.getWindow().setAttributes(params1);

        // Not cancelable, so back and outside taps leave it open; the delayed hide calls are the
        // only way it goes away.
        overlayInfo.setCancelable(false);

        int widthPixels = getActivity().getResources().getDisplayMetrics().widthPixels;
        int heightPixels = getActivity().getResources().getDisplayMetrics().heightPixels;

        // Action bar height in pixels from the theme; if the theme has no actionBarSize attribute
        // the height stays 0 and the offset below is just 33.
        TypedValue tv = new TypedValue();
        float actionBarHeight = 0;
        if(getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());

        // do not show title
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().setContentView(R.layout.overplay);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The window is placed under the action bar: with a 56dp bar at density 3 the height is
        // 168 px, so y becomes 201.
        params.y = (int) (actionBarHeight+33);


        params.height = RelativeLayout.LayoutParams.MATCH_PARENT;

        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;

        getDialog().getWindow().setAttributes(params);



        // init dialog view
        View v = inflater.inflate(R.layout.dialog_player, null);

        audioManager = (AudioManager) AudioList.context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        Log.d(LOG_TAG, String.valueOf(maxVolume));
        Log.d(LOG_TAG, String.valueOf(curVolume));

        stopDownloadImage = false;

        isDestroyDownload = true;
        song = (TextView) v.findViewById(R.id.playing_song);
        song.setText(song_name);

        curr_time = (TextView) v.findViewById(R.id.current_time);
        // getCurrentTime is in milliseconds and getFormattedTime expects seconds, e.g. 95400 ms
        // becomes 95 s and shows as 01:35.
        curr_time.setText(getFormattedTime(PlayMusicService.getCurrentTime() / 1000));
        max_time = (TextView) v.findViewById(R.id.max_time);
        max_time.setText(getFormattedTime(duration/1000));
        play = (ImageView) v.findViewById(R.id.play_song);
        prev = (ImageView) v.findViewById(R.id.prev_song);
        pause = (ImageView) v.findViewById(R.id.pause_song);
        next = (ImageView) v.findViewById(R.id.next_song);
        next.setRotation(180);
        image_emb = (ImageView) v.findViewById(R.id.vk_image);
        now_downloading = false;

        add = (ImageView) v.findViewById(R.id.add);
        add.setOnClickListener(this);

        restart = (ImageView) v.findViewById(R.id.restart);
        restart.setOnClickListener(this);

        random = (ImageView) v.findViewById(R.id.random);
        random.setOnClickListener(this);

        seekBar = (SeekBar) v.findViewById(R.id.seek_audio);
        seekBar.setOnSeekBarChangeListener(this);
        Log.d(LOG_TAG, "SEEK BAR = " + String.valueOf(PlayMusicService.getCurrentTime()));
        // Max and progress are both in milliseconds, which lets onProgressChanged hand a dragged
        // value straight to seekTo.
        seekBar.setMax(duration);
        seekBar.setProgress(PlayMusicService.getCurrentTime());

        seekBar.setSecondaryProgress(0);
        Log.d(LOG_TAG, "SEEK BAR PROGRESS = " + String.valueOf(seekBar.getProgress()));

        // listeners play&pause
        play.setOnClickListener(this);
        pause.setOnClickListener(this);
        prev.setOnClickListener(this);
        next.setOnClickListener(this);
        stopHandler = false;

        Log.d(LOG_TAG, "onPaused = " + PlayMusicService.isOnPaused());
        // Exactly one of the play and pause icons is visible, matching the service state when the
        // dialog opens.
        if(!PlayMusicService.isOnPaused()){
            play.setVisibility(View.INVISIBLE);
            pause.setVisibility(View.VISIBLE);
        }else{
            play.setVisibility(View.VISIBLE);
            pause.setVisibility(View.INVISIBLE);
        }

        // The repeat and shuffle icons mirror the flags stored in UserData; the click handlers
        // keep icon and flag in step afterwards.
        if(UserData.getInstance().getCycle()){
            restart.setImageResource(R.drawable.restart_on);
        }else{
            restart.setImageResource(R.drawable.restart_off);
        }
        if(UserData.getInstance().getRandom()){
            random.setImageResource(R.drawable.shuffle_on);
        }else{
            random.setImageResource(R.drawable.shuffle_off);
        }
        token = AudioList.context.getSharedPreferences("vk_application", Context.MODE_PRIVATE).getString("token", "no");
        // the downloads' cover is read through this context
        context = getActivity();
        // image embedded
        getImageEmbedded();
        // The poll loop starts 100 ms from now; start_first adds two quick updates so the bar
        // catches up right after the dialog opens.
        startSeekUpdate();
        // count must be reset before start_first runs, since that handler stops once count reaches
        // 2.
        count = 0;
        start_first.sendEmptyMessage(1);
        return v;
    }
    /**
     * Starts a cover lookup for the track the service is playing now, tagging the task with that
     * position so a late result can be recognised and dropped.
     */
    public void getImageEmbedded(){
        imageGot = false;
        downloaded = true;
        stopDownloadImage = false;
        new DownloadImage().execute(PlayMusicService.getPosition());
    }

    // Loads the cover art embedded in the current track
    class DownloadImage extends AsyncTask<Integer, Void, Wrapper> {

        /**
         * Opens the current track with MediaMetadataRetriever on a worker thread and returns its
         * embedded picture as a Bitmap, together with the position it was started for.
         */
        @Override
        protected Wrapper doInBackground(Integer... params) {
            Bitmap bm = null;
            Wrapper result = new Wrapper();
            MediaMetadataRetriever mmr = null;
            try {
                mmr = new MediaMetadataRetriever();
                Log.d(LOG_TAG, "url = " + PlayMusicService.getCurrentSongURL() + " dir = " + PlayMusicService.directorySong());
                // On API 14 and later a non-download track is opened through the
                // String-with-headers overload, with an empty header map; below that only the
                // plain path overload is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    // For the "Загрузки" directory the song URL is parsed as a Uri and opened
                    // through the activity, because it names local content rather than a remote
                    // file.
                    if (PlayMusicService.directorySong().equals("Загрузки")) {
                        mmr.setDataSource(context, Uri.parse(PlayMusicService.getCurrentSongURL()));
                    } else {
                        mmr.setDataSource(PlayMusicService.getCurrentSongURL(), new HashMap<String, String>());
                    }
                }
                else {
                    if (PlayMusicService.directorySong().equals("Загрузки")) {
                        mmr.setDataSource(context, Uri.parse(PlayMusicService.getCurrentSongURL()));
                    } else {
                        mmr.setDataSource(PlayMusicService.getCurrentSongURL());
                    }
                }
                // getEmbeddedPicture returns null when the file has no picture, and bm then stays
                // null.
                byte[] artBytes = mmr.getEmbeddedPicture();
                if (artBytes != null) {
                    Log.d(LOG_TAG, "there is an image");
                    InputStream stream = new ByteArrayInputStream(mmr.getEmbeddedPicture());
                    // decodeStream returns null for bytes it cannot decode, which again leaves no
                    // cover to show.
                    bm = BitmapFactory.decodeStream(stream);
                }
                // If setDataSource or decoding throws, these assignments are skipped. The Wrapper
                // then keeps position 0 and a null bitmap, and onPostExecute shows nothing.
                result.position = params[0];
                result.bitmap = bm;
            }catch (Throwable e){
                Log.e(LOG_TAG, e.toString());
            }
            // The retriever is released whether or not the lookup worked.
            try {
                if (mmr != null) mmr.release();
            } catch (Throwable e) {
                Log.e(LOG_TAG, e.toString());
            }
            return result;
        }

        @Override
        protected void onPostExecute(Wrapper wrapper) {
            super.onPostExecute(wrapper);
            Log.d(LOG_TAG, "onPostExecute");
            Log.d(LOG_TAG, "ID THREAD = " + wrapper.position);
            Log.d(LOG_TAG, "There is an image = " + String.valueOf(wrapper.bitmap == null));
            if( wrapper.position == PlayMusicService.getPosition() && wrapper.bitmap != null) {
                image_emb.setImageBitmap(wrapper.bitmap);
            }
        }
    }

    /**
     * Carries both results out of doInBackground, since AsyncTask returns a single value.
     */
    public class Wrapper {
        public int position;
        public Bitmap bitmap;
    }

    /**
     * Turns a count of seconds into mm:ss, padding each part to two digits: 125 gives "02:05".
     * Minutes are not folded into hours, so 3725 gives "62:05".
     */
    public String getFormattedTime(int duration) {
        String min = String.valueOf(duration / 60);
        if (min.length() == 1) {
            String help = min;
            min = "0";
            min += help;
        }
        String sec = String.valueOf(duration%60);
        if (sec.length() == 1) {
            String help = sec;
            sec = "0";
            sec += help;
        }
        String formattedTime = min + ":" + sec;
        return formattedTime;
    }

    /**
     * Sends the first tick with what 0 while later ticks use 1; handleMessage ignores what, so
     * both act the same.
     */
    public void startSeekUpdate() {
        handler.sendEmptyMessageDelayed(0, 100);
    }

    /**
     * Sets the seek bar from the service at once and again 100 ms later. With count starting at 0
     * it updates twice, and the third message, which sees count 2, stops the chain.
     */
    Handler start_first = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d(LOG_TAG, "Message = " + count);
            if (count != 2) {
                seekBar.setProgress(PlayMusicService.getCurrentTime());
                count++;
                start_first.sendEmptyMessageDelayed(1, 100);
            }
        }
    };

    /**
     * One poll tick. Unless stopped, it closes the dialog if the service was destroyed, shows the
     * play icon when paused, and, while the service's destroyHandler is false, updates progress
     * and schedules the next tick one second later. The loop ends when stopHandler is set or
     * destroyHandler returns true.
     */
    Handler handler = new Handler() {
        Random random = new Random();
        int id = random.nextInt();
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(!stopHandler) {
                try {
                    // A NullPointerException here, as when the fragment no longer has a dialog, is
                    // only logged and the tick goes on.
                    if (PlayMusicService.destroyed()) {
                        getDialog().dismiss();
                    }
                } catch (NullPointerException e) {
                    Log.d(LOG_TAG, "NPE");
                }

                // Only the switch to the play icon happens here; going back to the pause icon is
                // left to the click handlers.
                if (PlayMusicService.isOnPaused()) {
                    play.setVisibility(View.VISIBLE);
                    pause.setVisibility(View.INVISIBLE);
                }

                if(!PlayMusicService.destroyHandler()) {
                    seekBar.setProgress(PlayMusicService.getCurrentTime());
                    curr_time.setText(getFormattedTime(PlayMusicService.getCurrentTime() / 1000));
                    handler.sendEmptyMessageDelayed(1, 1000);
                    // The service raises this flag when it moves on to another track by itself; it
                    // is cleared at once so the change is handled on one tick only.
                    if(PlayMusicService.isStartNextSong()){
                        PlayMusicService.startNextSong = false;
                        Log.d(LOG_TAG, "isStartNextSong " + PlayMusicService.getCurrentSongTitle());
                        song.setText(PlayMusicService.getCurrentSongTitle());
                        max_time.setText(getFormattedTime(PlayMusicService.getCurrentDuration()));
                        // getCurrentDuration is in seconds: 215 gives a seek bar max of 215000 ms
                        // and a label of 03:35.
                        duration = PlayMusicService.getCurrentDuration() * 1000;
                        seekBar.setProgress(0);
                        seekBar.setMax(duration);
                        stopDownloadImage = true;
                        // The new track's cover replaces the old one, as on next and prev.
                        image_emb.setImageDrawable(getResources().getDrawable(R.drawable.vk_in_player));
                        getImageEmbedded();
                        // The tick scheduled above is taken back first, so one loop goes on.
                        handler.removeMessages(1);
                        handler.sendEmptyMessageDelayed(1, 1000);
                    }
                }
            }else{
                Log.e(LOG_TAG, "STOP_HANDLER");
            }
        }
    };

    /**
     * Title shown when the view is created; it has to be set before the dialog is shown.
     */
    public void setSong(String name) {
        song_name = name;
    }

    /**
     * Takes milliseconds, the unit the seek bar and the time label expect.
     */
    public void setDuration(int mill) {
        duration = mill;
    }

    public void setPosition(int pos) {
        position = pos;
    }

    /**
     * The bar's custom view must hold a text_in_bar TextView, which play, prev, pause and next
     * read to find out which list is on screen.
     */
    public void setActionBar(ActionBar bar) {
        actionBar = bar;
    }

    public void setLength(int len) {
        length = len;
    }

    /**
     * Sets the static list, so it stays set for every instance of this class until replaced.
     */
    public void setListAll(ListView listAll) {
        all = listAll;
    }

    public void setListDownloads(ListView listDownloads) {
        downloads = listDownloads;
    }

    public void setPrevPosition(int position) {
        prev_position = position;
    }

    /**
     * Dispatches by view id. The four transport buttons do nothing until PlayMusicService reports
     * it is created, while add, random and restart act regardless.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.play_song:
                if (PlayMusicService.isCreated()) {
                    // After playback resumes, a tick is posted 100 ms later so the clock and bar
                    // move again.
                    PlayMusicService.replay();
                    handler.sendEmptyMessageDelayed(1, 100);
                    view_bar = (TextView) actionBar.getCustomView().findViewById(R.id.text_in_bar);
                    Log.d(LOG_TAG, "title bar = " + view_bar.getText().toString());
                    Log.d(LOG_TAG, "title player = " + PlayMusicService.directorySong());
                    // List rows are changed only when the action bar title matches the directory
                    // the track came from, so the list on screen is the one holding it; "Загрузки"
                    // selects the downloads list, any other value the full list.
                    if (view_bar.getText().toString().equals(PlayMusicService.directorySong())) {
                        if(PlayMusicService.directorySong().equals("Загрузки")) {
                            setPauseDownloads(PlayMusicService.getPosition());
                        }else{
                            setPauseAll(PlayMusicService.getPosition());
                        }
                    }
                    pause.setVisibility(View.VISIBLE);
                    play.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.prev_song:
                if (PlayMusicService.isCreated()) {
                    // The old position is saved before playPrev so that row can go back to its
                    // play icon while the new current row gets the pause icon.
                    stopDownloadImage = true;
                    // When playback was paused an extra tick is posted, so updates resume with the
                    // new track.
                    if (PlayMusicService.isOnPaused()) {
                        handler.sendEmptyMessageDelayed(1, 1000);
                    }
                    prev_position = PlayMusicService.getPosition();
                    PlayMusicService.playPrev();
                    // The placeholder cover goes up before the new lookup, so the previous track's
                    // picture is not left showing.
                    image_emb.setImageDrawable(getResources().getDrawable(R.drawable.vk_in_player));
                    view_bar = (TextView) actionBar.getCustomView().findViewById(R.id.text_in_bar);
                    Log.d(LOG_TAG, "title bar = " + view_bar.getText().toString());
                    Log.d(LOG_TAG, "title player = " + PlayMusicService.directorySong());
                    if (view_bar.getText().toString().equals(PlayMusicService.directorySong())) {
                        if(PlayMusicService.directorySong().equals("Загрузки")) {
                            // The adapter is given the index now playing, which shuffle or the list's
                            // ends may set apart from prev_position minus 1.
                            DownloadsAdapter.setPosition(PlayMusicService.getPosition());
                            setPlayDownloads(prev_position);
                            setPauseDownloads(PlayMusicService.getPosition());
                        }else{
                            MusicAdapter.setPosition(PlayMusicService.getPosition());
                            setPlayAll(prev_position);
                            setPauseAll(PlayMusicService.getPosition());
                        }
                    }
                    // Long titles are cut to 50 characters plus "...", so a 60-character title
                    // appears as 53 characters; one of exactly 50 is shown whole.
                    if (PlayMusicService.getCurrentSongTitle().length() > 50) {
                        song.setText(PlayMusicService.getCurrentSongTitle().substring(0, 50) + "...");
                    } else {
                        song.setText(PlayMusicService.getCurrentSongTitle());
                    }
                    // The service reports duration in seconds, so it is scaled to milliseconds for
                    // the bar and the field and shown unscaled in the label.
                    seekBar.setMax(PlayMusicService.getCurrentDuration() * 1000);
                    seekBar.setProgress(0);
                    duration = PlayMusicService.getCurrentDuration() * 1000;
                    max_time.setText(getFormattedTime(PlayMusicService.getCurrentDuration()));
                    pause.setVisibility(View.VISIBLE);
                    play.setVisibility(View.INVISIBLE);
                    getImageEmbedded();
                }
                break;
            case R.id.pause_song:
                if (PlayMusicService.isCreated()) {
                    // After pausing, the current row shows the play icon again and the player
                    // swaps pause for play.
                    PlayMusicService.pause();

                    view_bar = (TextView) actionBar.getCustomView().findViewById(R.id.text_in_bar);
                    Log.d(LOG_TAG, "title bar = " + view_bar.getText().toString());
                    Log.d(LOG_TAG, "title player = " + PlayMusicService.directorySong());
                    if (view_bar.getText().toString().equals(PlayMusicService.directorySong())) {
                        if(PlayMusicService.directorySong().equals("Загрузки")) {
                            setPlayDownloads(PlayMusicService.getPosition());
                        }else{
                            setPlayAll(PlayMusicService.getPosition());
                        }
                    }
                    pause.setVisibility(View.INVISIBLE);
                    play.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.next_song:
                // Same steps as prev, with playNext and its own order of saving the old position
                // and posting the tick.
                if (PlayMusicService.isCreated()) {
                    stopDownloadImage = true;
                    prev_position = PlayMusicService.getPosition();
                    if (PlayMusicService.isOnPaused()) {
                        handler.sendEmptyMessageDelayed(1, 1000);
                    }
                    PlayMusicService.playNext();
                    image_emb.setImageDrawable(getResources().getDrawable(R.drawable.vk_in_player));
                    view_bar = (TextView) actionBar.getCustomView().findViewById(R.id.text_in_bar);
                    Log.d(LOG_TAG, "title bar = " + view_bar.getText().toString());
                    Log.d(LOG_TAG, "title player = " + PlayMusicService.directorySong());
                    if (view_bar.getText().toString().equals(PlayMusicService.directorySong())) {
                        if(PlayMusicService.directorySong().equals("Загрузки")) {
                            DownloadsAdapter.setPosition(PlayMusicService.getPosition());
                            setPlayDownloads(prev_position);
                            setPauseDownloads(PlayMusicService.getPosition());
                        }else{
                            MusicAdapter.setPosition(PlayMusicService.getPosition());
                            setPlayAll(prev_position);
                            setPauseAll(PlayMusicService.getPosition());
                        }
                    }
                    if (PlayMusicService.getCurrentSongTitle().length() > 50) {
                        song.setText(PlayMusicService.getCurrentSongTitle().substring(0, 50) + "...");
                    } else {
                        song.setText(PlayMusicService.getCurrentSongTitle());
                    }
                    pause.setVisibility(View.VISIBLE);
                    play.setVisibility(View.INVISIBLE);
                    seekBar.setMax(PlayMusicService.getCurrentDuration() * 1000);
                    seekBar.setProgress(0);
                    duration = PlayMusicService.getCurrentDuration() * 1000;
                    max_time.setText(getFormattedTime(PlayMusicService.getCurrentDuration()));
                    getImageEmbedded();
                }
                break;
            case R.id.add:
                // Asks the VK API to add the current track, by owner id and audio id, to the
                // user's audio with the saved token; tracks from "Загрузки" send nothing. Errors
                // are only logged.
                int id_song = PlayMusicService.getIdSong();
                int id_owner = PlayMusicService.getIdOwner();
                if(!PlayMusicService.directorySong().equals("Загрузки")) {
                    VKRequest vkRequest = VKApi.audio().add(VKParameters.from(
                            VKApiConst.OWNER_ID, id_owner, VKApiConst.AUDIO_ID, id_song,
                            VKApiConst.ACCESS_TOKEN, token));
                    vkRequest.executeWithListener(new VKRequest.VKRequestListener() {
                        @Override
                        public void onComplete(VKResponse response) {
                            super.onComplete(response);
                            // The player may have been closed before the answer came.
                            if (getActivity() == null) return;
                            // On success the add icon lights up and a green notice with the track
                            // title shows for two seconds, after which both revert.
                            add.setImageResource(R.drawable.add_on);
                            overlayInfo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00FF00")));

                            RelativeLayout relativeLayout =
                                    (RelativeLayout) ((LayoutInflater) getActivity().getSystemService(
                                            Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                            R.layout.overplay_add_audio_in_player, null, false);
                            // The first child of that layout's root is used as the notice text.
                            TextView view = (TextView) relativeLayout.getChildAt(0);
                            Log.d(LOG_TAG, "TEXT= " + view.getText().toString());
                            view.setText("Добавлено '" + PlayMusicService.getCurrentSongTitle() + "'");
                            Log.d(LOG_TAG, "TEXT= " + view.getText().toString());
                            overlayInfo.setContentView(relativeLayout);
                            overlayInfo.show();
                            Log.d(LOG_TAG, "onComplete = " + response.responseString);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    overlayInfo.hide();
                                    add.setImageResource(R.drawable.add_off);
                                }
                            }, 2000);

                        }

                        @Override
                        public void onError(VKError error) {
                            super.onError(error);
                            Log.d(LOG_TAG, "Error = " + error);
                        }
                    });
                }
                break;
            case R.id.random:
                // Toggles the shuffle flag in UserData. Turning it off shows a red notice, turning
                // it on a green one with the lit icon; the notice hides after two seconds.
                random.setImageResource(R.drawable.shuffle_off);
                RelativeLayout relativeLayout =
                        (RelativeLayout) ((LayoutInflater) AudioList.context.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                R.layout.overplay_add_audio_in_player, null, false);
                TextView view = (TextView) relativeLayout.getChildAt(0);
                Log.d(LOG_TAG, "rand = " + String.valueOf(UserData.getInstance().getRandom()));
                if(UserData.getInstance().getRandom()){
                    overlayInfo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.RED));
                    view.setText("Режим случайного воспроизведения выключен");
                    UserData.getInstance().setRandom(false);
                }else{
                    random.setImageResource(R.drawable.shuffle_on);
                    overlayInfo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00FF00")));
                    view.setText("Режим случайного воспроизведения включен");
                    UserData.getInstance().setRandom(true);
                }
                overlayInfo.setContentView(relativeLayout);
                overlayInfo.show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        overlayInfo.hide();
                    }
                }, 2000);
                break;
            case R.id.restart:
                // Toggles the repeat flag in UserData the same way: red notice and dark icon when
                // turning off, green and lit when turning on, hidden after two seconds.
                relativeLayout =
                        (RelativeLayout) ((LayoutInflater) AudioList.context.getSystemService(
                                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                                R.layout.overplay_add_audio_in_player, null, false);
                view = (TextView) relativeLayout.getChildAt(0);
                if(UserData.getInstance().getCycle()){
                    restart.setImageResource(R.drawable.restart_off);
                    overlayInfo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.RED));
                    view.setText("Режим повтора выключен");
                    UserData.getInstance().setCycle(false);
                }else{
                    restart.setImageResource(R.drawable.restart_on);
                    overlayInfo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00FF00")));
                    view.setText("Режим повтора включен");
                    UserData.getInstance().setCycle(true);
                }
                overlayInfo.setContentView(relativeLayout);
                overlayInfo.show();

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        overlayInfo.hide();
                    }
                }, 2000);
                break;
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d(LOG_TAG, "Dialog 1: onDismiss");
        stopHandler = true;
        stopDownloadImage = true;
        // The overlay's window goes with the player's, so it does not outlive the activity.
        overlayInfo.dismiss();
        seekBar.setProgress(0);
        curr_time.setText("00:00");
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Log.d(LOG_TAG, "Dialog 1: onCancel");
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Only drags by the user seek; the handler's own setProgress calls come with fromUser false,
     * so updating the bar never seeks back into the service. Each step of a drag seeks, not only
     * the release.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            Log.d(LOG_TAG, "Seek to " + progress);

            PlayMusicService.seekTo(progress);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Sets the play icon and "play" state on one row of the downloads list. The adapter position
     * is turned into a child index by subtracting the first visible position: with row 10 at the
     * top, position 12 is child 2. Rows off screen have no child, so getChildAt returns null and
     * nothing changes.
     */
    public static void setPlayDownloads(int position) {
        Log.d("Log", "update = " + position);
        int visiblePosition = downloads.getFirstVisiblePosition();

        View view = downloads.getChildAt(position - visiblePosition);
        if (view != null) {
            ImageView btnChild = (ImageView) view.findViewById(R.id.buttonPlay);
            btnChild.setImageResource(R.drawable.play_1);
            btnChild.setFocusable(false);
            ((TextView) view.findViewById(R.id.state)).setText("play");
        }
    }

    /**
     * Same as setPlayDownloads, for the full list.
     */
    public static void setPlayAll(int position) {
        Log.d("Log", "update = " + position);
        int visiblePosition = all.getFirstVisiblePosition();

        View view = all.getChildAt(position - visiblePosition);
        if (view != null) {
            ImageView btnChild = (ImageView) view.findViewById(R.id.buttonPlay);
            btnChild.setImageResource(R.drawable.play_1);
            btnChild.setFocusable(false);
            ((TextView) view.findViewById(R.id.state)).setText("play");
        }
    }

    /**
     * Shows the pause icon and "pause" state on a visible row of the downloads list; rows off
     * screen are left alone.
     */
    private void setPauseDownloads(int position) {
        Log.d("Log", "update = " + position);
        int visiblePosition = downloads.getFirstVisiblePosition();

        View view = downloads.getChildAt(position - visiblePosition);
        if (view != null) {
            ImageView btnChild = (ImageView) view.findViewById(R.id.buttonPlay);
            btnChild.setImageResource(R.drawable.pause_1);
            btnChild.setFocusable(false);
            ((TextView) view.findViewById(R.id.state)).setText("pause");
        }
    }

    /**
     * Same as setPauseDownloads, for the full list.
     */
    private void setPauseAll(int position) {
        Log.d("Log", "update = " + position);
        int visiblePosition = all.getFirstVisiblePosition();

        View view = all.getChildAt(position - visiblePosition);
        if (view != null) {
            ImageView btnChild = (ImageView) view.findViewById(R.id.buttonPlay);
            btnChild.setImageResource(R.drawable.pause_1);
            btnChild.setFocusable(false);
            ((TextView) view.findViewById(R.id.state)).setText("pause");
        }
    }
}
