/*
 * Holds one track's state, title, artist, duration, URL, id and size exactly as passed to the
 * package-private constructor, and exposes each through a getter without checking or converting
 * any value.
 */
package com.privoza.cafarov;

public class Songs {
    String title, artist, duration, url, state;
    int id;
    long size;

    /**
     * The argument order differs from the field order: state comes first, then the text fields,
     * then id and size.
     */
    Songs(String state, String title, String artist, String duration, String url, int id, long size){
        this.state  = state;
        this.title = title;
        this.artist = artist;
        this.duration = duration;
        this.url = url;
        this.id = id;
        this.size = size;
    }

    public String getState(){
        return state;
    }

    public String  getTitle(){
       return title;
    }

    public String getArtist(){
        return artist;
    }

    public String getDuration(){
        return duration;
    }

    public String getURL(){
        return  url;
    }

    public int getId(){
        return id;
    }

    public long getSize() {
        return size;
    }
}
