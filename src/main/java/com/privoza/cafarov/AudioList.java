/*
 * Builds the screen shown after sign-in, with two ListViews. List 1 is filled asynchronously by
 * audio.get, using the id saved in the "vk_application" preferences. List 2 is rebuilt from the
 * Accessor database as a VkAudioArray. The action-bar text doubles as state. Each menu switch
 * rewrites that text, swaps which list is visible and pushes the matching array into UserData, so
 * playback uses the list on screen. The static fields hand the activity, bar, lists and overlay to
 * other classes. They are set only in onCreate, so getBar and getListView return null until an
 * AudioList has been created. A row tap opens DialogPlay only while PlayMusicService exists.
 */
package com.privoza.cafarov;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.api.model.VkAudioArray;

import java.util.List;

import adapters.DownloadsAdapter;
import fragments.DialogPlay;
import services.PlayMusicService;

/**
 * The screen after sign-in: the user's VK audio (list 1) and the downloads (list 2), one shown at
 * a time. The action bar's text_in_bar names the list on screen.
 */
public class AudioList extends ActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Both fields are set to the same instance in onCreate, and a later AudioList overwrites them.
     */
    public static Activity ctx;
    public static Activity context;
    /**
     * Rebuilt on each onCreate. Tests read isShowing on it after "add to my audio".
     */
    public static Dialog overlayInfo;
    /**
     * Replaced by a new DialogPlay on every row tap made while the service exists.
     */
    public static DialogPlay dialogPlay;

    /**
     * Static so that getBar and getListView can hand them out. They always refer to the most
     * recently created AudioList.
     */
    private static ActionBar bar;
    private static ListView listAll, listDownloads;

    TextView view_bar;
    /**
     * Starts empty so that choosing "my audio" before audio.get answers still gives UserData a
     * non-null array. It is replaced by the parsed response.
     */
    VkAudioArray myAudio = new VkAudioArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any view work so that callbacks and Accessor see this activity.
        ctx = this;
        context = this;
        Accessor.context = this;

        setContentView(R.layout.activity_audio_list);

        bar = getSupportActionBar();
        bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        bar.setCustomView(R.layout.action_bar_audio_list);
        view_bar = (TextView) bar.getCustomView().findViewById(R.id.text_in_bar);
        // This literal is the state compared in onComplete and written again by the menu. All
        // three copies must match exactly.
        view_bar.setText("Мои аудиозаписи");

        // Untitled overlay at the top for short messages, as in DialogPlay.
        overlayInfo = new Dialog(this);
        overlayInfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        overlayInfo.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00FF00")));
        // Clearing FLAG_DIM_BEHIND keeps the screen behind the overlay undimmed.
        overlayInfo.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        overlayInfo.setContentView(R.layout.overplay);
        WindowManager.LayoutParams params = overlayInfo.getWindow().getAttributes();
        // Top gravity with MATCH_PARENT width turns the dialog into a full-width strip at the top
        // of the screen.
        params.gravity = Gravity.TOP;
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        overlayInfo.getWindow().setAttributes(params);
        // Back and outside taps can't close it, so something else must call dismiss.
        overlayInfo.setCancelable(false);

        listAll = (ListView) findViewById(R.id.list_all);
        listDownloads = (ListView) findViewById(R.id.list_downloads);
        // Both lists share this one listener, and onItemClick does not tell them apart.
        listAll.setOnItemClickListener(this);
        listDownloads.setOnItemClickListener(this);

        // Falls back to an empty string when no id was saved, and that string is still sent as
        // OWNER_ID.
        String id = getSharedPreferences("vk_application", Context.MODE_PRIVATE).getString("id", "");
        // The listener, not this call, fills list 1. Until it runs, myAudio stays the empty array.
        VKApi.audio().get(VKParameters.from(VKApiConst.OWNER_ID, id)).executeWithListener(new VKRequest.VKRequestListener() {
            @Override
            public void onComplete(VKResponse response) {
                myAudio = (VkAudioArray) response.parsedModel;
                // UserData gets the array only if the bar still says "my audio". If the user has
                // switched to downloads before the reply, the downloads stay the playback source
                // until "my audio" is chosen, which then pushes myAudio.
                if (view_bar.getText().toString().equals("Мои аудиозаписи")) {
                    UserData.getInstance().setSongs(myAudio);
                }
                // Each reply installs a new MusicAdapter. It is given the list and bar so it can
                // update rows and the title.
                listAll.setAdapter(new MusicAdapter(AudioList.this, myAudio, listAll, bar));
            }

            @Override
            public void onError(VKError error) {
                // Failures are only logged. List 1 keeps no adapter and myAudio stays empty.
                Log.d("Level", "audio.get error = " + error);
            }
        });

        // Fills list 2 at start while list 1 is the one shown. The returned array is discarded
        // here.
        showDownloads();
    }

    /**
     * Puts a fresh DownloadsAdapter on list 2 and returns the rows as a VkAudioArray whose url is
     * the file path, so the service plays the files.
     */
    private VkAudioArray showDownloads() {
        // Returned even if the loop throws. It then holds only the rows converted before the
        // failure, and list 2 keeps its previous adapter.
        VkAudioArray downloads = new VkAudioArray();
        try {
            List<Songs> songs = Accessor.getInstance().getSongs();
            for (Songs song : songs) {
                VKApiAudio audio = new VKApiAudio();
                audio.id = song.getId();
                audio.title = song.getTitle();
                audio.artist = song.getArtist();
                // Duration is stored as a string of seconds, so "125" becomes 125, which the tests
                // see as 02:05. A non-numeric value throws and is caught below, which skips the
                // adapter refresh.
                audio.duration = Integer.parseInt(song.getDuration());
                // For downloads, url holds the local file path, which the player opens in place of
                // a web address.
                audio.url = song.getURL();
                downloads.add(audio);
            }
            // A new list polls again: the "destroy" left by MainActivity.onDestroy would stop it.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("destroy", "none").apply();
            // The adapter receives the Songs list itself, not the converted array. Both come from
            // the same getSongs call, so their positions match.
            listDownloads.setAdapter(new DownloadsAdapter(this, songs, listDownloads, bar));
        } catch (Exception e) {
            Log.d("Level", "downloads error = " + e.getMessage());
        }
        return downloads;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_audio_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.my_audio) {
            // Rewrites the text that onComplete checks and hands myAudio to UserData for playback.
            // After that, only the visibility of the two lists is swapped.
            view_bar.setText("Мои аудиозаписи");
            UserData.getInstance().setSongs(myAudio);
            listDownloads.setVisibility(View.GONE);
            listAll.setVisibility(View.VISIBLE);
            return true;
        }
        if (id == R.id.downloads) {
            view_bar.setText("Загрузки");
            // Re-reads the database on every switch, so downloads added since the last time
            // appear.
            UserData.getInstance().setSongs(showDownloads());
            listAll.setVisibility(View.GONE);
            listDownloads.setVisibility(View.VISIBLE);
            return true;
        }
        if (id == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps do nothing until the service exists.
        if (PlayMusicService.isCreated()) {
            dialogPlay = new DialogPlay();
            dialogPlay.setSong(PlayMusicService.getCurrentSongTitle());
            // Multiplied by 1000, so the service's value is converted for the dialog: 125 becomes
            // 125000.
            dialogPlay.setDuration(PlayMusicService.getCurrentDuration() * 1000);
            dialogPlay.setPosition(PlayMusicService.getPosition());
            dialogPlay.setActionBar(bar);
            dialogPlay.setListAll(listAll);
            dialogPlay.setListDownloads(listDownloads);
            dialogPlay.show(getSupportFragmentManager(), "player");
        }
    }

    public static ActionBar getBar() {
        return bar;
    }

    /**
     * Any argument other than 2, including 0 or 1, returns list 1.
     */
    public static ListView getListView(int list) {
        return list == 2 ? listDownloads : listAll;
    }
}
