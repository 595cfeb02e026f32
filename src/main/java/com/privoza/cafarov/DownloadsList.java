/*
 * Keeps an in-memory list of songs as four parallel lists of title, artist, duration and path,
 * behind one lazily created shared instance. An index names one song across all four lists, so
 * setSong appends to each of them and every getter reads that same position.
 */
package com.privoza.cafarov;

import java.util.ArrayList;

public class DownloadsList {

    static DownloadsList downloadsList;

    static ArrayList<String> artists;
    static ArrayList<String> titles;

    static ArrayList<String> durations;

    static ArrayList<String> paths;

    private DownloadsList(){

        artists = new ArrayList<>();
        titles = new ArrayList<>();
        durations = new ArrayList<>();
        paths = new ArrayList<>();

    }

    /**
     * Appends one value to each list, which keeps the four lists the same length.
     */
    public void setSong(String title,String artist,String duration,String path){

        artists.add(artist);
        titles.add(title);
        durations.add(duration);
        paths.add(path);
    }


    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getSize() - 1.
     */
    public String getSongArtist(int index){

        return artists.get(index);

    }

    public String getSongTitle(int index){

        return titles.get(index);

    }

    public String getSongDuration(int index){

        return durations.get(index);

    }

    public String getSongPath(int index){

        return paths.get(index);

    }

    public int getSize(){
        return titles.size();
    }


    /**
     * Empties all four lists together so their indexes stay aligned.
     */
    public void clearAllItems(){
        if(titles!=null && artists!=null &&
                paths!=null && durations!=null ) {
            titles.clear();
        }
        artists.clear();
        paths.clear();
        durations.clear();
    }

    public static DownloadsList getInstance(){

        if(downloadsList == null){

            downloadsList = new DownloadsList();

        }

        return downloadsList;

    }

}
