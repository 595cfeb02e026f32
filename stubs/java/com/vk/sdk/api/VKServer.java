// Stand-in for VK's servers, which can't be reached: answers sign-in, audio.get and audio.add from a
// JSON data file, named by the system property vk.data (by default stubs/vk-data.json). The file
// holds "user_id", the account that sign-in grants, and "audio", the records (id, owner_id, artist,
// title, duration, url); a relative url is resolved against the file's folder. Records added with
// audio.add are kept in memory for the process.
package com.vk.sdk.api;

import android.os.Handler;
import android.os.Looper;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.model.VKApiAudio;
import com.vk.sdk.api.model.VkAudioArray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class VKServer {

    private static final VkAudioArray added = new VkAudioArray();

    public static File dataFile() {
        return new File(System.getProperty("vk.data", "stubs/vk-data.json")).getAbsoluteFile();
    }

    private static JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(dataFile().toPath()), StandardCharsets.UTF_8));
    }

    /** The account that sign-in grants, or null without a data file or a user in it. */
    public static String userId() {
        try {
            String id = data().optString("user_id", "");
            return id.isEmpty() ? null : id;
        } catch (Exception e) {
            return null;
        }
    }

    public static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    private static VkAudioArray records() throws Exception {
        JSONArray audio = data().optJSONArray("audio");
        URI folder = dataFile().getParentFile().toURI();
        VkAudioArray records = new VkAudioArray();
        for (int i = 0; audio != null && i < audio.length(); i++) {
            JSONObject item = audio.getJSONObject(i);
            VKApiAudio record = new VKApiAudio();
            record.id = item.getInt("id");
            record.owner_id = item.getInt("owner_id");
            record.artist = item.getString("artist");
            record.title = item.getString("title");
            record.duration = item.getInt("duration");
            URI url = URI.create(item.getString("url"));
            record.url = url.isAbsolute() ? url.toString() : folder.resolve(url).toString();
            records.add(record);
        }
        synchronized (added) {
            records.addAll(added);
        }
        return records;
    }

    static VKResponse execute(String method, VKParameters params) throws Exception {
        // Only whether a token exists is checked here, and its value is never compared with
        // anything, unlike VK's servers, which reject a request whose access token they did not
        // issue.
        VKAccessToken token = VKSdk.getAccessToken();
        if ("audio.get".equals(method)) {
            Object owner = params.containsKey(VKApiConst.OWNER_ID) ? params.get(VKApiConst.OWNER_ID)
                    : token != null ? token.userId : null;
            if (owner == null) {
                throw new Exception("audio.get: no owner_id and no signed-in user");
            }
            VkAudioArray answer = new VkAudioArray();
            JSONArray json = new JSONArray();
            for (VKApiAudio record : records()) {
                if (String.valueOf(record.owner_id).equals(String.valueOf(owner))) {
                    answer.add(record);
                    json.put(new JSONObject().put("id", record.id).put("owner_id", record.owner_id)
                            .put("artist", record.artist).put("title", record.title)
                            .put("duration", record.duration).put("url", record.url));
                }
            }
            return new VKResponse(new JSONObject().put("response", json).toString(), answer);
        }
        if ("audio.add".equals(method)) {
            if (token == null) {
                throw new Exception("audio.add: no signed-in user");
            }
            String owner = String.valueOf(params.get(VKApiConst.OWNER_ID));
            String audioId = String.valueOf(params.get(VKApiConst.AUDIO_ID));
            VKApiAudio found = null;
            int maxId = 0;
            for (VKApiAudio record : records()) {
                maxId = Math.max(maxId, record.id);
                if (String.valueOf(record.owner_id).equals(owner) && String.valueOf(record.id).equals(audioId)) {
                    found = record;
                }
            }
            if (found == null) {
                throw new Exception("audio.add: no audio " + owner + "_" + audioId);
            }
            VKApiAudio copy = new VKApiAudio();
            copy.id = maxId + 1;
            copy.owner_id = Integer.parseInt(token.userId);
            copy.artist = found.artist;
            copy.title = found.title;
            copy.duration = found.duration;
            copy.url = found.url;
            synchronized (added) {
                added.add(copy);
            }
            return new VKResponse(new JSONObject().put("response", copy.id).toString(), copy.id);
        }
        throw new Exception("Unknown method " + method);
    }
}
