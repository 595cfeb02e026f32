// Stand-in for the VK Android SDK, which is not served in the form this app calls: the audio methods.
package com.vk.sdk.api;

public class VKApi {

    public static Audio audio() {
        return new Audio();
    }

    public static class Audio {

        public VKRequest get(VKParameters params) {
            return new VKRequest("audio.get", params);
        }

        public VKRequest add(VKParameters params) {
            return new VKRequest("audio.add", params);
        }
    }
}
