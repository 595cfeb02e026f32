/*
 * Lets the user walk the device's directory tree, starting at the root, and save one folder as the
 * download path. refreshList lists a directory through listFilesInDir into the shared MultiMap
 * store and shows only its "dir" entries in the ListView. Tapping a row pushes the current path
 * onto prev_paths and goes down one level, and the action bar's up button pops back one level.
 * curr_path, prev_paths and the selected_path text change together on each move. Confirm writes
 * the shown path under "path" in the default shared preferences and closes the screen.
 */
package com.privoza.cafarov;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SelectPath extends ActionBarActivity implements ListView.OnItemClickListener, View.OnClickListener {

    ListView listVideo;
    ActionBar actionBar;
    TextView select, select_path;
    Button cancel, confirm;

    private SimpleAdapter listAdapter;
    final String ATTRIBUTE_NAME_TEXT = "text";
    String endOfFile;
    MultiMap filesList;          // хранилище всех файлов
    OldPath oldPath;
    /**
     * Stack of directories visited before the current one: onItemClick pushes and the home button
     * pops, so its size is the number of levels the user can go back.
     */
    ArrayList<String> prev_paths;
    String curr_lan, select_folder, curr_path;

    /**
     * from and to pair by index, so the value stored under ATTRIBUTE_NAME_TEXT in each row map is
     * shown in the tvText view of item_select_path.
     */
    int[] to = {R.id.tvText};

    String[] from = {ATTRIBUTE_NAME_TEXT};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SharedPreferences sp =  getSharedPreferences("vk_application", Context.MODE_PRIVATE);
        curr_lan = sp.getString("language", "no");

        select_folder = "Выбранные путь : ";

        setContentView(R.layout.activity_select_path);
        listVideo = (ListView)findViewById(R.id.list_with_paths);

        cancel = (Button)findViewById(R.id.cancel);
        cancel.setOnClickListener(this);

        confirm = (Button)findViewById(R.id.confirm);
        confirm.setOnClickListener(this);

        endOfFile = "";
        // The store comes from getInstance, and listFilesInDir clears it on every listing, so it
        // holds only the directory currently shown.
        filesList = MultiMap.getInstance();
        prev_paths = new ArrayList<>();
        // Browsing starts at the filesystem root, which matches the "/" that initActionBar puts in
        // selected_path.
        curr_path = "/";

        initActionBar();
        refreshList(curr_path);
    }
    /**
     * Rebuilds the list for path. listFilesInDir refills filesList, then only entries typed "dir"
     * become rows, so row positions count directories only and skip "video" entries; onItemClick
     * has to map a position back to a store index. A new SimpleAdapter is created on every call.
     */
    void refreshList(String path){
        File root = new File(path);
        listFilesInDir(root);
        listVideo.destroyDrawingCache();

        ArrayList<Map<String, Object>> data = new ArrayList<>(filesList.getSize());

        for(int  i = 0; i < filesList.getSize(); i++) {
            Map<String, Object> m;

                m = new HashMap<String, Object>();

                if (filesList.getType(i).equalsIgnoreCase("dir")) {
                    Log.i("Log", filesList.getType(i) + " " + filesList.getPath(i));
                    m.put(ATTRIBUTE_NAME_TEXT, filesList.getPath(i));

                    data.add(m);
                }
        }
        listAdapter = new SimpleAdapter(this, data, R.layout.item_select_path,from, to);
        listAdapter.notifyDataSetChanged();
        listVideo.setAdapter(listAdapter);

        listVideo.setOnItemClickListener(this);
    }

    /**
     * Replaces the store's contents with the children of dir, tagging files ending in ".mp4" (any
     * case) as "video" and directories as "dir"; other files are not added. When listFiles returns
     * null, as it does for a path that is not a readable directory, a file.txt is created inside
     * dir and only that file is listed, so the loop still runs once.
     */
    void listFilesInDir(File dir){

        File[] files = dir.listFiles();

        filesList.clearAll();
        if(files == null)
        {
            File file = new File(dir.getAbsolutePath() +  "/file.txt");

            try {
                // A failure here is only logged, and the one-element array is still built from the
                // File object.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            files = new File[1];
            files[0] = file;
        }
        for (File file : files) {


            // Reset for each file, because the extension is built by appending to this field.
            endOfFile = "";

            // если файл имеет расширение
            if(file.getName().indexOf(".") != -1) {
                // Collects the characters after the last dot in reverse. For example, "clip.MP4"
                // yields "4PM", which reverses to "MP4" and matches "mp4" ignoring case. The loop
                // stops before index 0, so ".mp4" still gives "mp4".
                for (int j = file.getName().length() - 1; j > 0; j--) {
                    if (file.getName().charAt(j) == '.')
                        break;

                    endOfFile += file.getName().charAt(j);
                }

                if (new StringBuilder(endOfFile).reverse().toString().equalsIgnoreCase("mp4")) {
                    filesList.add("video", file.getName(), file.getAbsolutePath());
                }
            }

            // Checked independently of the extension, so a directory whose name ends in ".mp4" is
            // added twice, once as "video" and once as "dir".
            if (file.isDirectory()){
                filesList.add("dir", file.getName(), file.getAbsolutePath());
            }
        }
    }
    /**
     * Replaces the plain title with the action_bar_select_path custom view, whose two TextViews
     * show the label and the chosen path. The up arrow enabled here arrives as android.R.id.home
     * in onOptionsItemSelected.
     */
    public void  initActionBar(){
        actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.LTGRAY));
        actionBar.setHomeAsUpIndicator(R.drawable.arrow_up);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setCustomView(R.layout.action_bar_select_path);

        select = (TextView)actionBar.getCustomView().findViewById(R.id.text_select_path);
        select_path = (TextView)actionBar.getCustomView().findViewById(R.id.selected_path);
        select.setText(select_folder);
        select_path.setText("/");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_select_path, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }
        else if(id == android.R.id.home)
        {
            // At the root level the stack is empty and nothing happens. Otherwise the top entry
            // becomes both the displayed path and curr_path, is listed, and only then removed. For
            // example, after tapping into /sdcard and then /sdcard/Music, prev_paths is [/,
            // /sdcard]; pressing up lists /sdcard and leaves [/].
            if(prev_paths.size() > 0) {
                for(String z : prev_paths){
                    Log.d("Level", z);
                }
                select_path.setText(prev_paths.get(prev_paths.size() - 1));
                refreshList(curr_path = prev_paths.get(prev_paths.size() - 1));
                prev_paths.remove(prev_paths.size() - 1);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The directory being left is pushed before curr_path is replaced, so the home button can
        // return to it.
        prev_paths.add(curr_path);
        // получаем выбранный пункт
        TextView m = (TextView) view.findViewById(R.id.tvText);

        // i is a position among visible directories, while filesList also holds "video" entries,
        // so i is turned into the index of the i-th "dir" entry in filesList.
        for (int k = 0, dirs = -1; k < filesList.getSize(); k++)
            if (filesList.getType(k).equalsIgnoreCase("dir") && ++dirs == i) { i = k; break; }
        String absolutePath = filesList.getAbsolutePath(i);

        String help = "";


        // Builds the last path segment of absolutePath in reverse, stopping at the final '/'. For
        // example, "/sdcard/Music" yields "cisuM", which reverses to "Music".
        for(int k = absolutePath.length() - 1; k > 0; k--){
            if(absolutePath.charAt(k) == '/')
                break;
            help += absolutePath.charAt(k);
        }

        Log.d("Level", "curr path = " + curr_path +  " text =  " + m.getText().toString() + " text parse  = " + new StringBuffer(help).reverse() + " i = " + i);

        // If the tapped row's text equals that segment, entry i is the target; otherwise the next
        // entry, i+1, is used.
        if(m.getText().toString().equals(new StringBuffer(help).reverse().toString())){
            curr_path = filesList.getAbsolutePath(i);
        }
        else {
            curr_path = filesList.getAbsolutePath(i+1);
        }


        select_path.setText(curr_path);
        refreshList(curr_path);
    }

    @Override
    public void onClick(View view) {
        // Cancel closes the screen without saving anything.
        if(view.getId() == R.id.cancel)
            finish();
        if(view.getId() == R.id.confirm)
        {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            // clear() removes every key in the default preferences file, not only "path", before
            // the new value is written. commit writes synchronously, so the value is stored when
            // the settings screen's onResume reads it.
            editor.clear();
            editor.putString("path", select_path.getText().toString());
            editor.commit();
            finish();
        }
    }
}
