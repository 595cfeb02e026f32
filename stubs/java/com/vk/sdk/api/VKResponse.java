// Stand-in for the VK Android SDK, which is not served in the form this app calls: an answer.
package com.vk.sdk.api;

public class VKResponse {

    public String responseString;
    public Object parsedModel;

    VKResponse(String responseString, Object parsedModel) {
        this.responseString = responseString;
        this.parsedModel = parsedModel;
    }
}
