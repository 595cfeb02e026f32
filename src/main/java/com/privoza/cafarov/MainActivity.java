/*
 * Entry screen that signs the user in through the VK SDK and then opens AudioList. Each time it is
 * created, it removes the saved token, initialises the SDK with sdkListener and logs out any
 * session that woke up, so sign-in starts only when the vk button is pressed. When the SDK reports
 * a new or accepted token, the listener writes the auth flag, user id and token to both the
 * default preferences and the "vk_application" preferences, then starts AudioList. The site button
 * opens a web page in the browser.
 */
package com.privoza.cafarov;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.VKSdkListener;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.dialogs.VKCaptchaDialog;

import services.PlayMusicService;

public class MainActivity extends Activity implements View.OnClickListener {

    Button button,button_site;

    SharedPreferences sharedPreferences;
    SharedPreferences sharedToken;


    /**
     * Assigned in onCreate, so it refers to the most recently created instance.
     */
    public static Activity context;

    /**
     * The key under which onReceiveNewToken saves the token and onCreate removes it.
     */
    private static String sTokenKey    = "VK_ACCESS_TOKEN";
    /**
     * The scope requested both by the vk button and again when a token expires.
     */
    private static String[] sMyScope = new String[]{"friends", "wall", "audio", "photos"};

    SharedPreferences sp;

    @Override
    protected void onPause() {

        super.onPause();

    }

    /**
     * Callbacks the VK SDK runs after initialize in onCreate has registered this listener.
     */
    private VKSdkListener sdkListener = new VKSdkListener() {
        @Override
        public void onCaptchaError(VKError captchaError) {
            new VKCaptchaDialog(captchaError).show();
        }
        @Override
        public void onTokenExpired(VKAccessToken expiredToken) {
            // Asks the user to authorize again with the same scope.
            VKSdk.authorize(sMyScope);
        }
        @Override
        public void onAccessDenied(VKError authorizationError) {
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(authorizationError.errorMessage)
                    .show();
        }
        @Override
        public void onReceiveNewToken(VKAccessToken newToken) {

            // commit writes at once; the second editor below uses apply, which writes in the
            // background, and stores the same id and token.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("exit","no");
            editor.putString("auth","yes");
            editor.putString("id",newToken.userId);
            editor.putString("token",newToken.accessToken);
            editor.commit();

            SharedPreferences.Editor sp_edit = sp.edit();
            sp_edit.putString("auth","yes");
            sp_edit.putString("id",newToken.userId);
            sp_edit.putString("token",newToken.accessToken);
            sp_edit.apply();

            // Only a new token is saved under sTokenKey; onAcceptUserToken skips this step.
            newToken.saveTokenToSharedPreferences(MainActivity.this, sTokenKey);

            Intent i = new Intent(MainActivity.this,AudioList.class);
            startActivity(i);

        }

        @Override
        public void onAcceptUserToken(VKAccessToken token) {

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("exit","no");
            editor.putString("auth","yes");
            editor.putString("id",token.userId);
            editor.putString("token",token.accessToken);
            editor.commit();

            SharedPreferences.Editor sp_edit = sp.edit();
            sp_edit.putString("auth","yes");
            sp_edit.putString("id",token.userId);
            sp_edit.putString("token",token.accessToken);
            sp_edit.apply();

            Intent i = new Intent(MainActivity.this,AudioList.class);
            startActivity(i);
        }
    };

    @Override
    public void onBackPressed() {

        // Also finishes AudioList through its static ctx when one is set, so backing out here
        // closes both screens.
        super.onBackPressed();

        if(AudioList.ctx!=null){
            AudioList.ctx.finish();
        }

        this.finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.d("Level","Service running = "+isMyServiceRunning(PlayMusicService.class));

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        sp = this.getSharedPreferences("vk_application",MODE_PRIVATE);

        sharedPreferences.getString("first_in","no");

        String auth = sharedPreferences.getString("auth","no");

        Log.d("Level","auth main = "+auth);

        Log.d("Level","First in");

        // first_in is set to "yes" on every creation, whatever was stored before.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("first_in","yes");
        editor.commit();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        sharedPreferences.getString("exit","no");

        // always start from a logged-out session
        VKAccessToken.removeTokenAtKey(this, sTokenKey);
        VKSdk.initialize(sdkListener, "YOUR_VK_APP_ID");
        if (VKSdk.wakeUpSession()) {
            Log.d("Level", "Logout");
        }
        Log.d("Level", "ISLOGIN = " + VKSdk.isLoggedIn());
        // Any session that is still logged in is logged out; a NullPointerException thrown here is
        // ignored so creation goes on.
        try {

            if(VKSdk.isLoggedIn()){
                VKSdk.logout();
            }

        } catch (NullPointerException e){}

        setContentView(R.layout.activity_main);

        context = this;

        button = (Button)findViewById(R.id.vk);

        button.setOnClickListener(this);

        button_site = (Button)findViewById(R.id.site);
        button_site.setOnClickListener(this);

    }

    /**
     * Scans the running services for one whose class name equals the given class; it is only used
     * for the log line in onCreate.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onResume()
    {

        super.onResume();
        VKUIHelper.onResume(this);

    }


    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Records "destroy" in the default preferences each time the activity is destroyed.
        sharedPreferences.edit().putString("destroy","destroy").apply();

        VKUIHelper.onDestroy(this);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Passes every activity result to VKUIHelper, without calling the superclass method.
        VKUIHelper.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {

        // The two ids are checked separately, and each starts its own action: authorization or a
        // browser view.
        if(v.getId() == R.id.vk){

            VKSdk.authorize(sMyScope);

        }

        if(v.getId() == R.id.site){

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse( "http://www.songsite.example" ));
            startActivity(browserIntent);

        }

    }
}
