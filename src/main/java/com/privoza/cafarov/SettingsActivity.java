/*
 * Shows the app's preference screen with a hand-built toolbar and an ad banner. From here the user
 * can open SelectPath to pick a download folder, log the current user out, or switch the interface
 * language between Russian, English and Turkish. A language choice goes to changeLanguage, which
 * pushes translated titles into the preferences and toolbar through setData, keeps the dialog
 * strings in fields and saves the choice through setLanguage. The folder summary reads the "path"
 * key that SelectPath writes and is refreshed in onResume. Other state is shared through the
 * "vk_application" preferences and static members of AudioList, MainActivity and PlayMusicService.
 */
package com.privoza.cafarov;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.vk.sdk.VKUIHelper;

import java.util.Arrays;
import java.util.List;

import services.PlayMusicService;

public class SettingsActivity extends PreferenceActivity {

    Toolbar bar;
    /**
     * Codes accepted by changeLanguage; each equals its key's position in the language list plus
     * one.
     */
    final public static int RUSSIAN = 1;
    final public static int ENGLISH = 2;
    final public static int TURKEY = 3;
    /**
     * The dialog text and button labels start in Russian and are overwritten by setData, so the
     * logout dialog uses whichever language was applied last.
     */
    String question  =  "Вы действительно хотите    деавторизировать этого     пользователя?";
    Context context;
    String settings  =  "Настройки";
    String yes = "Да";
    String no = "Нет";
    String curr_lan = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;

        SharedPreferences sp =  getSharedPreferences("vk_application", Context.MODE_PRIVATE);
        // setLanguage stores this as "rus", "eng" or "tr"; "no" is the default when nothing has
        // been saved yet.
        curr_lan = sp.getString("language", "no");

        setContentView(R.layout.admob_preference);
        addPreferencesFromResource(R.xml.pref_settings);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Climbs three parents up from the preference list to reach an enclosing LinearLayout.
        // This depends on that nesting: a different depth or container type makes the cast fail.
        LinearLayout root = (LinearLayout) findViewById(android.R.id.list).getParent().getParent().getParent();
        // Inflated with root as the parent but not attached, so its layout params come from root.
        // Adding it at index 0 below puts it above everything else.
        bar = (Toolbar) LayoutInflater.from(SettingsActivity.this).inflate(R.layout.action_bar_settings, root, false);
        bar.setTitle(settings);


        bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#4169E1")));
        // A click anywhere on the toolbar acts as a close button: it marks "audio_destroyed" as
        // "no" in vk_application and then finishes.
        bar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("Level", String.valueOf(v.getId()));
                SharedPreferences sharedpreferences = getSharedPreferences("vk_application", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString("audio_destroyed", "no");
                editor.apply();

                finish();
            }
        });
        root.addView(bar, 0);

        // onResume runs right after onCreate and sets this summary again with UserData's directory
        // as the fallback, so that fallback is what is shown rather than "empty".
        Preference btn = findPreference("storage");

        SharedPreferences sp2 = PreferenceManager.getDefaultSharedPreferences(this);
        btn.setSummary(sp2.getString("path", "empty"));

        btn.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Log.d("Level", "onClick");
                // SelectPath saves its choice under "path" and finishes, which brings the user
                // back here, where onResume shows the new value.
                startActivity(new Intent(SettingsActivity.this, SelectPath.class));
                return true;
            }
        });
        Preference btnChange_user = findPreference("change_user");

        btnChange_user.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);

                TextView myMsg = new TextView(SettingsActivity.this);
                myMsg.setText(question);
                myMsg.setTextSize(18);
                myMsg.setBackgroundColor(Color.WHITE);
                myMsg.setPadding(20, 20, 0, 20);
                myMsg.setGravity(Gravity.LEFT);
                myMsg.setTextColor(Color.BLACK);

                builder.setCustomTitle(myMsg);

                // The positive button carries the "no" label and a null listener, so it only
                // closes the dialog; logout runs from the negative button, which carries the yes
                // label.
                builder.setPositiveButton(no,null);

                builder.setNegativeButton(yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Logout sets "exit" in the default preferences reached through
                        // AudioList.context and marks "auth" as "no" in vk_application. It then
                        // stops the playback service if one was created, closes AudioList if it is
                        // open, and restarts at MainActivity.
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(AudioList.context);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("exit", "yes");
                        editor.commit();

                        SharedPreferences sp =  getSharedPreferences("vk_application", Context.MODE_PRIVATE);
                        final SharedPreferences.Editor editor2 = sp.edit();

                        editor2.putString("auth", "no");

                        editor2.apply();

                        if(PlayMusicService.isCreated()) {
                            PlayMusicService.choice = true;
                            PlayMusicService.stop();
                            stopService(new Intent(context, PlayMusicService.class));
                        }

                        if(AudioList.ctx != null)
                           AudioList.ctx.finish();

                        finish();
                        startActivity(new Intent(SettingsActivity.this, MainActivity.class));
                    }
                });

                builder.show();
                return true;
            }
        });

        // The language entries' keys are the values setLanguage saves, in the order RUSSIAN,
        // ENGLISH, TURKEY; the saved language is applied when the screen opens.
        final List<String> languages = Arrays.asList("rus", "eng", "tr");
        for (final String key : languages) {
            findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    changeLanguage(languages.indexOf(key) + 1);
                    return true;
                }
            });
        }
        // A saved key maps to its code: "eng" gives index 1 and code 2 (ENGLISH). "no" or any
        // unknown value gives index -1 and code 0, which matches no case, so the titles keep their
        // XML values, the dialog strings stay Russian and no language is saved.
        changeLanguage(languages.indexOf(curr_lan) + 1);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed already finishes this activity; the preference write still runs
        // afterwards, and MainActivity is also closed through its static reference when one is
        // set.
        super.onBackPressed();
        SharedPreferences sharedpreferences = getSharedPreferences("vk_application", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("audio_destroyed", "no");
        editor.apply();

        finish();
        if(MainActivity.context != null){
            MainActivity.context.finish();
        }


    }

    /**
     * This overload is the persistable-state variant of onCreate. VKUIHelper.onCreate is called
     * only from here, while the onResume and onDestroy overrides call VKUIHelper on every pass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle state) {
        super.onCreate(savedInstanceState, state);

        VKUIHelper.onCreate(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VKUIHelper.onDestroy(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        VKUIHelper.onResume(this);

        // Runs each time the screen comes back, including after SelectPath finishes, so the
        // storage summary shows the newly saved "path". With no saved path, UserData's directory
        // is shown.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        Preference btn = findPreference("storage");
        btn.setSummary(sp.getString("path", UserData.getInstance().getDirectory()));

        Log.d("Level", "OnResume  Settings = " + UserData.getInstance().getDirectory());
    }

    /**
     * Each case sets the same nine strings in one language, pushes them through setData and saves
     * the language key, so both clicking a language and opening the screen save the choice. Codes
     * other than 1 to 3 do nothing.
     */
    public void changeLanguage(int type) {
        switch(type){
            case RUSSIAN : {
                String storage  =  "Хранилище";
                String storage_folder  =  "Папка для загрузки";
                String user  =  "Пользователь";
                String change_user  =  "Сменить пользователя";
                String lan  =  "Языки";
                String settings  =  "Настройки";
                String y  =  "Да";
                String n  =  "Нет";
                String quest  =  "Вы действительно хотите    деавторизировать этого     пользователя?";

                setData(storage,storage_folder, user,change_user,lan, settings,quest,y,n);
                setLanguage("rus");
                break;
            }
            case ENGLISH: {
                String storage  =  "Storage";
                String storage_folder  =  "Folder for download";
                String user  =  "User";
                String change_user  =  "Change user";
                String lan  =  "Languages";
                String settings  =  "Settings";
                String y  =  "Yes";
                String n  =  "No";
                String quest  =  "Are you sure you want to deauthorize this person?";

                setData(storage,storage_folder, user,change_user,lan,settings,quest,y,n);
                setLanguage("eng");
                break;
            }
            case TURKEY: {
                String storage  =  "Depolama";
                String storage_folder  =  "Indirmek için Klasör";
                String user  =  "Kullanıcı";
                String change_user  =  "Kullanıcı değiştir";
                String lan  =  "Diller";
                String settings  =  "Ayarlar";
                String y  =  "\u0415vet";
                String n  =  "Hayır";
                String quest  =  "Bu kişiyi yetkisini etmek istediğinize emin misiniz?";

                setData(storage,storage_folder, user,change_user,lan,settings,quest,y,n);
                setLanguage("tr");
                break;
            }
        }
    }

    /**
     * Relies on the keys categ1, storage, categ2, change_user and categ3 existing in
     * pref_settings, and on bar having been created in onCreate. question, yes and no are only
     * stored, because the logout dialog reads them when it is built on click.
     */
    public void setData(String storage, String storage_folder, String user_str, String change_user_str, String lan, String title, String quest, String y, String n){
        PreferenceCategory stor = (PreferenceCategory)findPreference("categ1");
        Preference stor_folder = findPreference("storage");
        stor.setTitle(storage);
        stor_folder.setTitle(storage_folder);

        PreferenceCategory user = (PreferenceCategory)findPreference("categ2");
        Preference change_user = findPreference("change_user");
        user.setTitle(user_str);
        change_user.setTitle(change_user_str);

        PreferenceCategory language = (PreferenceCategory)findPreference("categ3");
        language.setTitle(lan);

        bar.setTitle(title);

        question = quest;
        yes = y;
        no = n;
    }

    /**
     * apply saves asynchronously, under the same "language" key that onCreate reads at start-up.
     */
    public void setLanguage(String language){
        SharedPreferences sharedpreferences = getSharedPreferences("vk_application", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString("language", language);
        editor.apply();
    }
}
