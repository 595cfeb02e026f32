/*
 * Keeps one on-device SQLite table of songs and offers the queries used to add, look up, update
 * and remove its rows. The static context must be set before the first getInstance call, because
 * the constructor opens the database through it. setSong numbers each new row through getMaxId and
 * stores title, artist and path after checkString, so the lookups by title and artist pass their
 * arguments through checkString too and compare against that stored form. Most updates and deletes
 * pick a row by its id; a few pick rows by title and size, or by title, artist and duration.
 */
package com.privoza.cafarov;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Accessor {

    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static Accessor instance;

    /**
     * Static and opened once by the constructor; every query method uses this handle.
     */
    private static SQLiteDatabase db;

    /**
     * Must be assigned before the first getInstance call; if it is null, the constructor throws a
     * NullPointerException and no instance is kept.
     */
    public static Activity context;

    /**
     * The column order created here is the order setSong inserts values in and the order getSongs
     * reads them back by index.
     */
    private Accessor() throws Exception{

        db = context.openOrCreateDatabase("Downloads",context.MODE_PRIVATE,null);
        // Because id and size have numeric affinity, the quoted numbers that setSong and the
        // updates write are stored and compared as numbers.
        db.execSQL("CREATE TABLE IF NOT EXISTS songs(" +
                "state VARCHAR," +
                "title VARCHAR," +
                "artist VARCHAR," +
                "duration VARCHAR," +
                "path VARCHAR," +
                "id INTEGER," +
                "size BIGINT" +
                ");");
    }

    /**
     * Synchronized so two threads cannot both construct an instance; if the constructor throws,
     * instance stays null and the next call tries again.
     */
    synchronized public static Accessor getInstance() throws Exception{

        if(instance == null){

            instance = new Accessor();

        }

        return instance;

    }

    /**
     * Builds one Songs per row by column position (state, title, artist, duration, path, id,
     * size), and returns an empty list when the table has no rows.
     */
    public List<Songs> getSongs(){

        Cursor c = db.rawQuery("SELECT * FROM songs",null);

        List<Songs> songs = new ArrayList<>();

        if (c.getCount() == 0) {
            Log.d("Level", "No records found");
        }

        while(c.moveToNext()) {

            songs.add(new Songs(c.getString(0), c.getString(1), c.getString(2),
                    c.getString(3), c.getString(4), c.getInt(5), c.getLong(6)));

        }
        c.close();

        return songs;

    }

    public void setSong(Songs songs){

        // Example: if the highest stored id is 4, getMaxId returns 5 and the new row gets id 5; a
        // result of 0 or 1 is raised to 2.
        int max_id = getMaxId();

        // ids 0 and 1 are never handed out
        if(max_id == 0)max_id += 2;
        if(max_id == 1)max_id++;

        // Duration is bound as a parameter, but the other text values are put into the SQL inside
        // quotes, so checkString must remove quote characters first or a title such as Don't would
        // end the literal early and break the statement.
        db.execSQL("INSERT INTO songs VALUES('" +
                checkString(songs.getState()) + "'," +
                "'" + checkString(songs.getTitle()) + "'," +
                "'" + checkString(songs.getArtist()) + "'," +
                "?," +
                "'" + checkString(songs.getURL()) + "'," +
                "'" + max_id + "'," +
                "'" + songs.getSize() + "');",
                new Object[]{String.valueOf(songs.getDuration())});

    }

    // replaces every single quote with a space
    public String checkString(String str){

        // Collects the index of each quote first, then replaces each one in a copy; a null str
        // throws on length(), so some callers wrap values in String.valueOf and pass "null"
        // instead.
        String check = "'";

        List<Integer> positions = new ArrayList<>();

        for(int i = 0; i < str.length();i++){

            String help = ""+str.charAt(i);

            if(check.equals(help)){

                Log.d("Level","equals = "+check+" "+help);

                positions.add(i);

            }

        }

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(str);

        // Each replacement swaps one character for one, so the positions gathered in the first
        // pass stay correct. Example: "Don't" gives position 3 and becomes "Don t".
        for(int i = 0; i < positions.size();i++){

            stringBuilder.replace(positions.get(i),positions.get(i)+1," ");

        }
        Log.d("Level",stringBuilder.toString());

        return stringBuilder.toString();

    }

    // returns the highest stored id plus one
    public int getMaxId(){

        int max_id = 0;

        // MAX returns a single row, so the loop runs at most once.
        Cursor c = db.rawQuery("SELECT MAX(id) FROM songs",null);

        while(c.moveToNext()){

            max_id = c.getInt(0);

        }
        c.close();

        max_id++;

        return max_id;

    }

    public void deleteAll(){

        db.execSQL("DELETE from songs");

    }

    public void updateURL(int id,String path){

        // The path is filtered the same way setSong stored it.
        db.execSQL("UPDATE songs SET path = '"+checkString(path)+"' WHERE id = '"+id+"'");

    }

    public void updateState(int id){

        // Sets the fixed state 'finished' on the row with this id.
        db.execSQL("UPDATE songs SET state = 'finished' WHERE id = '"+id+"'");

    }

    public void updateStateAlreadyDownloading(String title,long size){

        // Matches on title and size, so every row with that pair is changed, not just one. The
        // title passes through checkString, as setSong stored it.
        db.execSQL("UPDATE songs SET state = 'already' WHERE title = ? AND size = '"+size+"'",
                new Object[]{checkString(String.valueOf(title))});

    }

    public void updateState(String state,int id){

        Log.d("Level","Update state id = "+id);

        // The state is bound as a parameter; a null state is stored as the text "null" through
        // String.valueOf.
        db.execSQL("UPDATE songs SET state = ? WHERE id= '"+id+"'",
                new Object[]{String.valueOf(state)});

    }

    public void updateSize(int id,long size){

        db.execSQL("UPDATE songs SET size = '"+size+"' WHERE id = '"+id+"'");

    }

    public void deleteFile(String title,long size){

        // Removes all rows sharing this title and size; the title is checked as setSong stored it.
        db.execSQL("DELETE FROM songs WHERE title = ? AND size = '"+size+"'",
                new Object[]{checkString(String.valueOf(title))});

    }

    public void deleteFile(int id){

        // Removes only the row or rows carrying this id.
        db.execSQL("DELETE FROM songs WHERE id = '"+id+"'");

    }

    // marks an existing song as downloading again
    public boolean isSongExist(String title,String artist,String duration){

        boolean isExist = false;

        // Title and artist are matched in their checked form; duration is bound as-is.
        Cursor c = db.rawQuery("SELECT id FROM songs WHERE title = '"+checkString(title)+"' AND artist = '"+checkString(artist)+"' AND duration = ?",
                new String[]{String.valueOf(duration)});

        // The loop only detects whether at least one row matched.
        while(c.moveToNext()){

            isExist = true;

        }
        c.close();

        if(isExist){

            // Every matching row is set to 'downloading', not only the first one found.
            db.execSQL("UPDATE songs SET state = 'downloading' WHERE title = '"+checkString(title)+"' AND artist = '"+checkString(artist)+"' AND duration = ?",
                    new Object[]{String.valueOf(duration)});

        }

        return isExist;

    }

    public int getId(String title,String artist,String duration){

        Cursor c = db.rawQuery("SELECT id FROM songs WHERE title = ? AND artist = ? AND duration = ?",
                new String[]{checkString(String.valueOf(title)), checkString(String.valueOf(artist)), String.valueOf(duration)});

        // Title and artist are checked as setSong stored them. Returns 0 when no row matches. If
        // several rows match, the last one read wins.
        int id = 0;

        if (c.getCount() == 0) {
            Log.d("Level", "No records found");
        }

        while(c.moveToNext()) {

            id = c.getInt(0);

        }
        c.close();

        return id;

    }

    public String getState(String title,String artist,String duration){

        Cursor c = db.rawQuery("SELECT state FROM songs WHERE title = ? AND artist = ? AND duration = ?",
                new String[]{checkString(String.valueOf(title)), checkString(String.valueOf(artist)), String.valueOf(duration)});

        // Title and artist are checked as setSong stored them. Returns "" when no row matches. If
        // several rows match, the last state read wins.
        String state = "";

        if (c.getCount() == 0) {
            Log.d("Level", "No records found");
        }

        while(c.moveToNext()) {

            state = c.getString(0);

        }
        c.close();

        return state;
    }

}
