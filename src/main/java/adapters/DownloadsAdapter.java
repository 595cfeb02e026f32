/*
 * Binds a list of songs to download rows that show the title, a mm:ss duration with the artist,
 * the stored path and size, and a play/pause button that drives the static controls of
 * PlayMusicService. getView reads each song's state from Accessor. A "downloading" row starts a
 * RefreshProgressBar task whose Handler re-reads the file length every second and fills a circular
 * progress bar until the file reaches the recorded size, the network drops, or a "destroy"
 * preference is set. Each row's popup menu removes the entry, or the entry and its file, through
 * Accessor, then rebuilds the list by putting a new adapter on the ListView. The index of the last
 * clicked row is a static field shared by all instances, and the current directory is the text of
 * the action bar's custom view.
 */
package adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.PopupMenu.OnMenuItemClickListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.privoza.cafarov.Accessor;
import com.privoza.cafarov.RateTextCircularProgressBar;
import com.privoza.cafarov.Songs;
import com.privoza.cafarov.UserData;
import com.kamranito.muz.R;

import java.io.File;
import java.util.List;
import java.util.Random;

import services.PlayMusicService;

public class DownloadsAdapter extends BaseAdapter implements OnSeekBarChangeListener{
	
	/**
	 * Set false when the button starts playback and true when it pauses it.
	 */
	boolean onPaused = false;
	
	/**
	 * Accessor id of the song bound last by getView; one field for the whole adapter, overwritten
	 * on every bind.
	 */
	int id = 0;
	/*Properties*/
	private Activity context;
	private List<Songs> songs;
	private LayoutInflater lInflater;
	private ViewHolder viewHolder;
	private Handler handler;
	/*Properties*/
	private static int play_position;
	private ListView listView;
	/**
	 * Re-read on each getView; its text is the directory passed to the service and compared with
	 * PlayMusicService.directorySong().
	 */
	TextView view_bar;
	ActionBar actionBar;
	/**
	 * The action bar must have a custom view containing R.id.text_in_bar, because getView looks it
	 * up for every row.
	 */
	public DownloadsAdapter(Activity context, List<Songs> song, ListView listView, ActionBar action)
	{
		this.context = context;
		songs = song;
		this.listView = listView;
		play_position = -1;
		handler = new Handler();
		actionBar = action;
		lInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public Object getItem(int position) {
		return songs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view = convertView;
		view_bar = (TextView) actionBar.getCustomView().findViewById(R.id.text_in_bar);
		
		if (view == null) {
			view = lInflater.inflate(R.layout.item_download, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.song_name = (TextView) view.findViewById(R.id.song_name);
			viewHolder.info = (TextView) view.findViewById(R.id.info);
			viewHolder.button = (ImageView) view.findViewById(R.id.buttonPlay);
			viewHolder.path = (TextView) view.findViewById(R.id.path);
			viewHolder.size = (TextView) view.findViewById(R.id.size_download);
			viewHolder.close_connection = (ImageView) view.findViewById(R.id.close_connection);
			viewHolder.menu = (ImageView) view.findViewById(R.id.menu);
		
			viewHolder.progressBar = (RateTextCircularProgressBar) view.findViewById(R.id.seek_downloads);
			
			view.setTag(viewHolder);
		} 
		else viewHolder = (ViewHolder) view.getTag();
		// A recycled row's polling task belonged to the song bound before, so it is stopped.
		if (viewHolder.refresh != null)
			viewHolder.refresh.cancel(true);
		
		viewHolder.button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		// Duration is a string of whole seconds; a non-numeric value makes parseInt throw.
		// Example: "125" gives min "2" padded to "02" and sec "5" padded to "05", so "02:05";
		// minutes of 100 or more stay three digits.
		String min = String.valueOf((Integer.parseInt(songs.get(position).getDuration()) / 60));
		if(min.length() == 1)
		{
			String help = min;
			min = "0";
			min +=help;
		}
		String sec = String.valueOf((Integer.parseInt(songs.get(position).getDuration()) % 60));
		if(sec.length() == 1)
		{
			String help = sec;
			sec = "0";
			sec +=help;
		}
		String formattedTime = min + ":" + sec;
		viewHolder.song_name.setText(songs.get(position).getTitle());
		viewHolder.info.setText(formattedTime + " | " + songs.get(position).getArtist());
		viewHolder.button.setTag(position);
		
		/*detect was or not service created*/
		if(PlayMusicService.isCreated() && position == PlayMusicService.getPosition() && PlayMusicService.directorySong().equals(view_bar.getText().toString()) )
		{
			if(!PlayMusicService.isOnPaused())
				viewHolder.button.setImageResource(R.drawable.pause_1);
			else viewHolder.button.setImageResource(R.drawable.play_1);
				
		}
		
		else viewHolder.button.setImageResource(R.drawable.play_1);

		// A focusable child inside a ListView row would take the row's item clicks, so the button
		// is kept unfocusable.
		viewHolder.button.setFocusable(false);
		viewHolder.path.setText(songs.get(position).getURL());
		
		// The size is cut to int and kept as text; the polling task parses it back as the progress
		// maximum, so it must fit an int.
		viewHolder.size.setText(String.valueOf((int)songs.get(position).getSize()));
		
		
		viewHolder.progressBar.setVisibility(View.GONE);
		viewHolder.menu.setImageResource(R.drawable.menu_icon);
		// Reads the row by child index: child 0 is the button and child 3 is a text holding "play"
		// or "pause", so the item layout's child order must not change. "play" starts, switches or
		// resumes a track; anything else pauses the service.
		viewHolder.button.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				final RelativeLayout vwParentRow = (RelativeLayout) v
						.getParent();
				
				final ImageView btnChild = (ImageView) vwParentRow
						.getChildAt(0);
				final TextView state = (TextView) vwParentRow
						.getChildAt(3);
				// The service's static list is refreshed before any call, so the index passed
				// below refers to the current user song list.
				PlayMusicService.listSongs = UserData.getInstance().getSongs();
				
				if (state.getText().equals("play")) {
					onPaused = false;
					btnChild.setImageResource(R.drawable.pause_1);
					/*check the same track which is playing now or another*/
					Integer obj = (Integer) v.getTag();
					Log.d("Level", "set play");
			
					// Compares with the last clicked row, not with the service's position.
					if(!obj.equals(getPosition()))
					{
						
						if(!PlayMusicService.isCreated())
						{
							state.setText("pause");
							Log.d("Level", "Not Created = " + position);
							
							context.startService(new Intent(context, PlayMusicService.class).putExtra("position", position).putExtra("dir", view_bar.getText().toString()));
								
						}
						else
						{
							// The row that was playing gets its icon and state text reset to play
							// before another track starts.
							if(PlayMusicService.getPosition() != position)
								updateItemAtPosition(PlayMusicService.getPosition());
							Log.d("Level", "Pos = " + String.valueOf(position) + " " + (PlayMusicService.getPosition()));
							if(position != PlayMusicService.getPosition())
							{
									
								PlayMusicService.playNext(position, view_bar.getText().toString());
								state.setText("pause"); 
									
							}
							
							else 
							{
								Log.d("Level", PlayMusicService.directorySong() + " " + view_bar.getText().toString());
								// Same index and same directory means this song is the one
								// playing, so the click pauses it; the same index in another
								// directory is a different song, so it is played.
								if(PlayMusicService.directorySong().equals(view_bar.getText().toString()))
								{
									state.setText("play");
									btnChild.setImageResource(R.drawable.play_1);
									PlayMusicService.pause();  	
									onPaused = true;
								} else 
								{
									PlayMusicService.playNext(position, view_bar.getText().toString());
									state.setText("pause"); 
								}
									
								
							}
							
						}
					} 
					else if(PlayMusicService.isCreated())
					{
						// The last clicked row still showing "play" was paused earlier, so
						// playback resumes instead of restarting.
						state.setText("pause");
						PlayMusicService.replay();
					}
				}
				else if (PlayMusicService.isCreated()) 
				{
					// A row showing "pause" is playing, so the click pauses it.
					state.setText("play");
					btnChild.setImageResource(R.drawable.play_1);
					PlayMusicService.pause();  	
					onPaused = true;
				}
				Log.d("Log", DownloadsAdapter.this.getPosition() + " " + v.getTag());
				Integer obj = (Integer) v.getTag();
				// After any click, the previous row is reset if it differs, then this row becomes
				// play_position.
				if (DownloadsAdapter.this.getPosition() != -1) 
					if (!obj.equals(DownloadsAdapter.this.getPosition()))
						updateItemAtPosition(DownloadsAdapter.this
							.getPosition());

				setPosition((Integer) v.getTag());
				Log.d("Log", String.valueOf(v.getTag()));
				vwParentRow.refreshDrawableState();

			}
		});
		
		// If Accessor throws, state stays empty, so none of the branches at the end match and the
		// row shows neither progress nor the close icon.
		String state = "";
		try {
			Accessor accessor = Accessor.getInstance();
			id = accessor.getId(songs.get(position).getTitle(), songs.get(position).getArtist(), songs.get(position).getDuration());
			state = accessor.getState(songs.get(position).getTitle(), songs.get(position).getArtist(), songs.get(position).getDuration());
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		// The popup is anchored to child 8 of the row. Both delete paths rebuild the list with a
		// new adapter, whose constructor sets play_position back to -1.
		viewHolder.menu.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				
			
				final RelativeLayout vwParentRow = (RelativeLayout) v.getParent();
				
				final ImageView btnChild = (ImageView) vwParentRow
						.getChildAt(8);
				
				PopupMenu popup = new PopupMenu(context, btnChild);
		        //Inflating the Popup using xml file
		        popup.getMenuInflater().inflate(R.menu.popup_menu_downloads, popup.getMenu());

		       
				popup.setOnMenuItemClickListener(new OnMenuItemClickListener()
		        {
					
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// The first title removes only the entry, keyed by title and size, and
						// leaves the file on disk.
						if (item.getTitle().equals("Удалить из списка"))
							try
							{
								Log.d("Level", "click");
								Accessor accessor = Accessor.getInstance();
								
								accessor.deleteFile(songs.get(position).getTitle(), songs.get(position).getSize());  
								List<Songs> list_songs = accessor.getSongs();
								for(int i = 0; i < list_songs.size(); i++)
								{
									Log.d("Level", list_songs.get(i).getTitle());
								}
								
								// Detaching the old adapter first makes the ListView drop its rows
								// and lay out again from the new list.
								listView.setAdapter(null);
								DownloadsAdapter adapter = new DownloadsAdapter(context, list_songs, listView, actionBar);
								adapter.notifyDataSetChanged();
								listView.setAdapter(adapter);
								Log.d("Level", "click");
							}
							catch (Exception e)
							{
								e.printStackTrace();	
							}
						// The second title removes the file and the entry, but never while the
						// state is "downloading". When the file is gone already, only the entry is
						// removed.
						if (item.getTitle().equals("Удалить вместе с файлом"))
						{
								String state = "";
							try {
								Accessor accessor = Accessor.getInstance();
								state = accessor.getState(songs.get(position).getTitle(), songs.get(position).getArtist(),songs.get(position).getDuration());
							} catch (Exception e)
							{
								e.printStackTrace();
							}
							File file = new File(songs.get(position).getURL());
							boolean existed = file.exists();
							if(existed && state.equals("downloading") == false)
							{
								Log.d("Level", "delete");
								SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
								Editor editor = sharedPreferences.edit();
								// Every polling handler reads this key on each tick and cancels
								// itself when it equals "destroy"; this class never sets it back.
								editor.putString("destroy", "destroy");
								editor.commit();
								file.delete();
								try
								{
									Accessor accessor = Accessor.getInstance();
									
									accessor.deleteFile(songs.get(position).getTitle(), songs.get(position).getSize());  
									List<Songs> list_songs = accessor.getSongs();
									
									listView.setAdapter(null);
									
									listView.setAdapter(new DownloadsAdapter(context, list_songs, listView, actionBar));
									
									
								}
							 catch (Exception e1) {
								 e1.printStackTrace();
							}
							}
							// A file still downloading is left untouched and the user only sees a
							// toast.
							if(state.equals("downloading") == true)
							{
								Log.d("Level", "file now is downloading . State is = " + state);
								Toast.makeText(context, "Файл скачивается", Toast.LENGTH_LONG).show();
							}
							// When the file was already gone, the list entry is still removed, unless
							// it is downloading.
							if(existed == false && state.equals("downloading") == false)
								try {
									Accessor accessor = Accessor.getInstance();
									
									accessor.deleteFile(songs.get(position).getTitle(), songs.get(position).getSize());  
									List<Songs> list_songs = accessor.getSongs();
									list_songs = accessor.getSongs();
									
									listView.setAdapter(null);
									DownloadsAdapter adapter = new DownloadsAdapter(context, list_songs, listView, actionBar);
									adapter.notifyDataSetChanged();
									listView.setAdapter(adapter);
								
								} catch (Exception e)
								{
									e.printStackTrace();
								}

						}
						// Returns true for any item, so the click is consumed.
						return true;
				
		
					}

				});
			
				popup.show(); //showing popup menu
				
				
			}
		});
		String path = viewHolder.path.getText().toString();
		
		Log.d("Level", position + " state = " + state);
		Integer integer = Integer.valueOf(viewHolder.size.getText().toString());
		
		if(state.equals("downloading"))
		{
			Log.d("Level", position + " downloading");
			// Each row bound while its state is "downloading" starts its own polling task on the
			// thread pool so that several rows can poll together; the row keeps it until rebound.
			viewHolder.refresh = new RefreshProgressBar();
			viewHolder.refresh
			.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					view);
		}
			// These states hide the play button and show the close-connection icon instead.
			if(state.equals("already") || state.equals("error"))
			{
				viewHolder.button.setVisibility(View.INVISIBLE);
				viewHolder.close_connection.setVisibility(View.VISIBLE);
			}
		
		return view;
	}

	/**
	 * refresh keeps the row's polling task so that a rebind can cancel it.
	 */
	static class ViewHolder {
		TextView song_name;
		TextView info;
		ImageView button;
		TextView path;
		RateTextCircularProgressBar progressBar;
		TextView size;
		ImageView close_connection;
		TextView downloads;
		ImageView menu;
		RefreshProgressBar refresh;
	}
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
	}
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
	 /**
	  * Tries Wi-Fi, then mobile, then the active network, and returns true on the first that is
	  * connected; the polling handler calls it on each tick.
	  */
	 public boolean hasConnection()
	    {
	    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	
	    	NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if (wifiNetwork != null && wifiNetwork.isConnected()) {
	            return true;
	        }

	        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        if (mobileNetwork != null && mobileNetwork.isConnected()) {
	            return true;
	        }

	        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	        if (activeNetwork != null && activeNetwork.isConnected()) {
	            return true;
	        }
	        return false;
	    }
	 
	/**
	 * Writes the static field, so it changes the row for every adapter instance.
	 */
	public static void setPosition(int position)
	{
		play_position = position;
	}
	int getPosition()
	{
		return play_position;
	}
	/**
	 * Converts an adapter position to a child index by subtracting the first visible position:
	 * with first visible 5, position 7 is child 2. An off-screen row gives null and is skipped.
	 */
	private void updateItemAtPosition(int position) {
		Log.d("Log", "update");
		int visiblePosition = listView.getFirstVisiblePosition();
		View view = listView.getChildAt(position - visiblePosition);
		if (view != null) {
			ImageView btnChild = (ImageView) view
					.findViewById(R.id.buttonPlay);
			btnChild.setImageResource(R.drawable.play_1);
			btnChild.setFocusable(false);
			TextView stateTextView = (TextView) view.findViewById(R.id.state);
			stateTextView.setText("play");
		}

	}
	/**
	 * Runs once per downloading row: doInBackground finds the row's views, reads the file's
	 * current length and publishes it. onProgressUpdate then posts the first Handler message after
	 * 100 ms, and from there the Handler posts itself every second until the download ends or the
	 * task is cancelled.
	 */
	class RefreshProgressBar extends AsyncTask<View, String, View> {
		TextView path;
		TextView song_name;
		TextView size;
		ImageView play;
		ImageView close_connection;
		/**
		 * Counts ticks on which the file did not exist; it is never reset, so missing ticks add up
		 * even if the file appears between them.
		 */
		int counter = 0;
		RateTextCircularProgressBar prog;
		File file;
		SharedPreferences sharedPreferences;
		AsyncTask<View, String, View> thread;
		/**
		 * A random number that only appears in log lines, to tell the tasks apart.
		 */
		int id_thread = 0;
		long len;
		@Override
		protected View doInBackground(View... params) {
			path = (TextView) params[0].findViewById(R.id.path);
			song_name = (TextView) params[0]
					.findViewById(R.id.song_name);
			play = (ImageView) params[0].findViewById(R.id.buttonPlay);
			size = (TextView) params[0]
					.findViewById(R.id.size_download);
			close_connection = (ImageView) params[0].findViewById(R.id.close_connection);
			id_thread = new Random().nextInt();
			prog = (RateTextCircularProgressBar) params[0]
					.findViewById(R.id.seek_downloads);
			file = new File(path.getText().toString());
			len = file.length();
			// Keeps a reference so the Handler can cancel this task from outside the task's own
			// methods.
			thread = this;
			
			publishProgress(String.valueOf(len));

			return params[0];
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}
		@Override
		protected void onCancelled()
		{
			Log.d("Level", "OnCancelled");
		}
		@Override
		protected void onProgressUpdate(String... val) {
			
			// The length is the message's what value; handleMessage reads len from the field
			// instead.
			mHandler.sendEmptyMessageDelayed(Integer.parseInt(val[0]), 100);

		}

		@Override
		protected void onPostExecute(View result) {
			
			super.onPostExecute(result);
		}
		String destroy = "";
		/**
		 * Created with the task on the thread that runs getView, so handleMessage runs there and
		 * can change the row's views.
		 */
		private Handler mHandler = new Handler() {
			
			@Override
			public void handleMessage(Message msg) {
				// a cancelled task polls no more
				if (isCancelled())
					return;
				
				// Done once the file is at least the recorded size: progress is hidden, play
				// shown, and no new message is posted, so polling stops.
				if (len >= Integer.parseInt(size.getText()
						.toString())) {
					Log.d("Level", "END");
					prog.setVisibility(View.GONE);
					play.setVisibility(View.VISIBLE);
				} else {
					Log.d("Level", "id_thread = " + id_thread);
					if (hasConnection()) {	
						
					
					sharedPreferences = PreferenceManager
					 .getDefaultSharedPreferences(context);
					destroy = sharedPreferences.getString("destroy", "none");
					if (!destroy.equals("destroy"))
					{
						file = new File(path.getText().toString());
						if(file.exists() == false)
							counter++;
						len = file.length();
						play.setVisibility(View.INVISIBLE);
						prog.setVisibility(View.VISIBLE);
						// Maximum and progress are both byte counts. Example: size 4000000 and
						// length 1000000 fill a quarter of the bar.
						prog.setMax(Integer.parseInt(size.getText()
								.toString()));
						prog.setProgress((int)len);
						
						// after ten checks without the file the entry is dropped from the list
						if(counter == 10)
						{
							Log.d("Level", "counter = " + counter);
							try {
								Accessor accessor = Accessor.getInstance();

								accessor.deleteFile(song_name.getText().toString(), Long.parseLong(size.getText().toString()));  
								List<Songs> list_songs = accessor.getSongs();
								listView.setAdapter(null);
								DownloadsAdapter adapter = new DownloadsAdapter(context, list_songs, listView, actionBar);
								adapter.notifyDataSetChanged();
								listView.setAdapter(adapter);
								
							} catch (Exception e)
							{
								e.printStackTrace();
							}
							// the row is gone, so its polling ends
							thread.cancel(true);
						}
					// Posted even right after cancel; the isCancelled check at the top then ends
					// the loop on the next tick.
					mHandler.sendEmptyMessageDelayed((int) len, 1000);
					}
					else 
					{
						thread.cancel(true);
					}
			}
			else 
			{
				// Without any network the download is treated as broken: polling stops, both
				// controls are hidden, Accessor's state is updated, and the close-connection icon
				// is shown.
				thread.cancel(true);
				play.setVisibility(View.INVISIBLE);
				prog.setVisibility(View.INVISIBLE);
				try {
					Accessor accessor = Accessor.getInstance();
					accessor.updateStateAlreadyDownloading(song_name.getText().toString(), Long.parseLong(size.getText().toString()));
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				
				close_connection.setVisibility(View.VISIBLE);
		}
				}
				super.handleMessage(msg);
			}

		};

	}
}
