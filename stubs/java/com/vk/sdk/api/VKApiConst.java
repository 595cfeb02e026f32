// Stand-in for the VK Android SDK, which is not served in the form this app calls: parameter names.
package com.vk.sdk.api;

public class VKApiConst {
    public static final String OWNER_ID = "owner_id";
    public static final String AUDIO_ID = "audio_id";
    public static final String ACCESS_TOKEN = "access_token";
}
