// Stand-in for the VK Android SDK, which is not served in the form this app calls: a request's
// parameters, given as name, value, name, value...
package com.vk.sdk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {

    public static VKParameters from(Object... args) {
        VKParameters parameters = new VKParameters();
        for (int i = 0; i + 1 < args.length; i += 2) {
            parameters.put(String.valueOf(args[i]), args[i + 1]);
        }
        return parameters;
    }
}
