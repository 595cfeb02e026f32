// Stand-in for the VK Android SDK, which is not served in the form this app calls: the sign-in callbacks.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public abstract class VKSdkListener {

    public abstract void onCaptchaError(VKError captchaError);

    public abstract void onTokenExpired(VKAccessToken expiredToken);

    public abstract void onAccessDenied(VKError authorizationError);

    public abstract void onReceiveNewToken(VKAccessToken newToken);

    public abstract void onAcceptUserToken(VKAccessToken token);
}
