// Stand-in for the VK Android SDK, which is not served in the form this app calls: one audio record.
package com.vk.sdk.api.model;

public class VKApiAudio {
    public int id;
    public int owner_id;
    public String artist;
    public String title;
    /** In seconds. */
    public int duration;
    public String url;
}
