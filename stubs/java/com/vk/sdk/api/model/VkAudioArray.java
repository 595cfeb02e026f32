// Stand-in for the VK Android SDK, which is not served in the form this app calls: a list of audio records.
package com.vk.sdk.api.model;

import java.util.ArrayList;

public class VkAudioArray extends ArrayList<VKApiAudio> {
}
