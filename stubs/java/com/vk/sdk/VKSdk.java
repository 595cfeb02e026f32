// Stand-in for the VK Android SDK, which is not served in the form this app calls, and VK's servers
// can't be reached: sign-in grants a token for the account named in the data file (see VKServer).
package com.vk.sdk;

import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKServer;

import java.util.UUID;

public class VKSdk {

    private static VKSdkListener listener;
    private static VKAccessToken token;

    public static void initialize(VKSdkListener sdkListener, String appId) {
        listener = sdkListener;
    }

    public static void authorize(String... scope) {
        final String userId = VKServer.userId();
        VKServer.post(new Runnable() {
            @Override
            public void run() {
                if (userId == null) {
                    listener.onAccessDenied(new VKError("Нет учётной записи в " + VKServer.dataFile()));
                } else {
                    token = new VKAccessToken(userId, UUID.randomUUID().toString().replace("-", ""));
                    listener.onReceiveNewToken(token);
                }
            }
        });
    }

    /**
     * Only the token held in memory counts; the real SDK also restores a saved one.
     */
    public static boolean wakeUpSession() {
        return isLoggedIn();
    }

    public static boolean isLoggedIn() {
        return token != null;
    }

    public static void logout() {
        token = null;
    }

    public static VKAccessToken getAccessToken() {
        return token;
    }
}
