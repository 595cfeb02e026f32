// Stand-in for the VK Android SDK, which is not served in the form this app calls: a granted token.
package com.vk.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

public class VKAccessToken {

    public String accessToken;
    public String userId;

    public VKAccessToken(String userId, String accessToken) {
        this.userId = userId;
        this.accessToken = accessToken;
    }

    public void saveTokenToSharedPreferences(Context ctx, String tokenKey) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString(tokenKey, "access_token=" + accessToken + "&user_id=" + userId).commit();
    }

    public static void removeTokenAtKey(Context ctx, String tokenKey) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().remove(tokenKey).commit();
    }
}
