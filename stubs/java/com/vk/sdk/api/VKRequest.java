// Stand-in for the VK Android SDK, which is not served in the form this app calls: a request,
// answered by VKServer from the data file, with the callback on the main looper.
package com.vk.sdk.api;

public class VKRequest {

    private final String method;
    private final VKParameters params;

    VKRequest(String method, VKParameters params) {
        this.method = method;
        this.params = params;
    }

    /**
     * Runs on the calling thread; the real SDK sends requests in the background.
     */
    public void executeWithListener(final VKRequestListener listener) {
        VKResponse response = null;
        VKError error = null;
        try {
            response = VKServer.execute(method, params);
        } catch (Exception e) {
            error = new VKError(e.getMessage());
        }
        final VKResponse answer = response;
        final VKError failure = error;
        VKServer.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    listener.onError(failure);
                } else {
                    listener.onComplete(answer);
                }
            }
        });
    }

    public static abstract class VKRequestListener {

        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
