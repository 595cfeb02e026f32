/*
 * Shared in-memory store for the logged-in user's name, id and picture, three VkAudioArray song
 * lists, the chosen download directory and the random and cycle play flags. getInstance creates
 * the single instance on its first call, and every later caller gets that same object. Values are
 * not persisted and start as null or false until set.
 */
package com.privoza.cafarov;

import android.graphics.Bitmap;

import com.vk.sdk.api.model.VkAudioArray;

public class UserData {
    private String selected_directory;
    private VkAudioArray songs, songs_popular, songs_recommend;
    private String user_name;
    private String user_surname;
    private String id;
    private Bitmap image;
    private boolean isRandom = false;
    private boolean isCycle = false;

    /**
     * Backing field for getInstance; it stays null until the first call.
     */
    private static UserData userData;


    public int startDraw = -1;

    public void setSongs(VkAudioArray songs){
        this.songs = songs;
    }

    /**
     * SettingsActivity.onResume shows this directory as the storage summary when no "path"
     * preference is saved.
     */
    public void setDirectory(String path){
        this.selected_directory = path;
    }

    public void setSongsPopular(VkAudioArray songs){
        this.songs_popular = songs;
    }

    public void setSongsRecommend(VkAudioArray songs){
        this.songs_recommend = songs;
    }

    public VkAudioArray getSongs() { return songs; }

    public void setUserData(String user_name) {
        this.user_name = user_name;
    }

    public void setId(String id) { this.id = id; }

    public String getUserName(){ return user_name; }
    public String getUserSurname(){ return user_surname; }
    public String getId(){ return id; }

    public String getDirectory(){ return selected_directory; }

    public void setImage(Bitmap bmp){this.image = bmp;}

    public Bitmap getImage(){return image;}

    public void setRandom(boolean ran){this.isRandom = ran;}

    public boolean getRandom(){return isRandom;}

    public void setCycle(boolean cycle){this.isCycle = cycle;}

    public boolean getCycle(){return isCycle;}

    public static UserData getInstance(){
        if(userData == null)
            userData = new UserData();

        return userData;
    }
}
