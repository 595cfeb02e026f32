// Stand-in for the VK Android SDK, which is not served in the form this app calls: shows the
// captcha error on the activity on top.
package com.vk.sdk.dialogs;

import android.app.AlertDialog;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

    private final VKError error;

    public VKCaptchaDialog(VKError error) {
        this.error = error;
    }

    public void show() {
        // Shows only the message, with no captcha image or answer field.
        new AlertDialog.Builder(VKUIHelper.getTopActivity()).setMessage(error.errorMessage).show();
    }
}
