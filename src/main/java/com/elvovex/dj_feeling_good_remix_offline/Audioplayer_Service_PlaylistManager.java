/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. It
 * reports each outcome through local broadcasts. The current playlist lives in a static field, so
 * other components can fetch it after a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. Progress
 * is written to a volatile field and to SharedPreferences, which the static is… helpers read.
 * EXPAND and SAVE work on that static playlist, so a LOAD or a call to setCurrentPlaylist must
 * come first. A CANCEL intent is acted on in onStartCommand on the main thread, where it flags the
 * loader and expander held in fields while the worker may still be using them.
 */
package com.elvovex.dj_feeling_good_remix_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_Service_PlaylistManager extends IntentService
{
	// Extras
	public static final String EXTRA_FILENAME				= "com.sampledev.dj_feeling_good_remix_offline.PlaylistManager.extra.FILENAME";
	/**
	 * Read as a long; when absent, onHandleIntent uses one day, and a value of 0 turns the age
	 * check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS		= "com.sampledev.dj_feeling_good_remix_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * These four extras are resource ids of string arrays; an absent id reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID			= "com.sampledev.dj_feeling_good_remix_offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID			= "com.sampledev.dj_feeling_good_remix_offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.sampledev.dj_feeling_good_remix_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID		= "com.sampledev.dj_feeling_good_remix_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.sampledev.dj_feeling_good_remix_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS					= "com.sampledev.dj_feeling_good_remix_offline.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID			= "com.sampledev.dj_feeling_good_remix_offline.PlaylistManager.extra.PLAYLIST_ID";
	
	// Preference key
	public static final String PREFS_KEY = "com.sampledev.dj_feeling_good_remix_offline.Audioplayer_1585301737_b5f6a1c020.PlaylistManager";
	/**
	 * Key inside the PREFS_KEY preferences file; its value is the name() of a PlaylistStatus.
	 */
	public static final String PREFS_STATUS = "STATUS";
	
	// Actions
	public static final String ACTION_LOAD			= "com.sampledev.dj_feeling_good_remix_offline.Audioplayer_1585301737_b5f6a1c020.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE			= "com.sampledev.dj_feeling_good_remix_offline.Audioplayer_1585301737_b5f6a1c020.PlaylistManager.action.SAVE";
	public static final String ACTION_EXPAND		= "com.sampledev.dj_feeling_good_remix_offline.Audioplayer_1585301737_b5f6a1c020.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL		= "com.sampledev.dj_feeling_good_remix_offline.Audioplayer_1585301737_b5f6a1c020.PlaylistManager.action.CANCEL";
	
	/**
	 * Local broadcasts sent by this service; ERROR and PLAYLIST_NOT_LOADED carry EXTRA_STATUS so
	 * receivers can tell the cause.
	 */
	public static final String ACTION_PLAYLIST_LOADED		= "com.sampledev.dj_feeling_good_remix_offline.Audioplayer_1585301737_b5f6a1c020.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED	= "com.sampledev.dj_feeling_good_remix_offline.Audioplayer_1585301737_b5f6a1c020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED		= "com.sampledev.dj_feeling_good_remix_offline.Audioplayer_1585301737_b5f6a1c020.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED		= "com.sampledev.dj_feeling_good_remix_offline.Audioplayer_1585301737_b5f6a1c020.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR					= "com.sampledev.dj_feeling_good_remix_offline.Audioplayer_1585301737_b5f6a1c020.PlaylistManager.broadcast.ERROR";
	
	// Private static members for retrieval after playlist loaded or expanded
	private static Playlist currentPlaylist = null;
	
	// Private fast-status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Private manager members
	private volatile boolean cancelled;
	/**
	 * Kept in fields so onStartCommand and onDestroy, on the main thread, can cancel work running
	 * on the worker thread; volatile makes the new object visible across threads.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set in onCreate; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_Service_PlaylistManager() {
		// Name given to the worker thread.
		super("Audioplayer_1585301737_b5f6a1c020_PlaylistManager");
	}

	// Create intent for LOAD action
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audioplayer_Service_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness test, so a load started here accepts a saved playlist
		// of any age.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return i;
	}
	
	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
	 * or fails after open. For example, with max_age one day (86,400,000 ms) and a file saved 25
	 * hours ago, age is 90,000,000 ms and the status becomes STALE. A cancelled or failed open
	 * changes no status, so the caller's LOADING remains.
	 */
	private Playlist loadPlaylist(String filename, long max_age) {
		Playlist p = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader == null)
		{
			return p;
		}
		
		try
		{
			// Taken before open, so the time spent opening does not count toward the file's age.
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			
			if (!loader.isCancelled() && !loader.hasFailed())
			{				
				// Retrieve the ACTUAL playlist timestamp and
				// return NULL if older than max_age
				long age = now - loader.savedAt;
				
				// A negative age means savedAt lies after now; that is also treated as stale.
				if (max_age > 0 && (age < 0 || age > max_age))
				{						
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				// If the age is unknown or fresh, try to load the playlist
				p = loader.read(this);
				
				// FRESH is set even when max_age is 0 and no age test ran.
				setStatus(PlaylistStatus.FRESH);
				
				// The audio service is told on this worker thread, before the caller stores the
				// playlist and broadcasts.
				AudioService.onPlaylistLoaded(p);
			}
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
			return p;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return p;
		}
		
		return p;
	}
	
	// Returns the last stored status
	static PlaylistStatus getStatus(ContextWrapper context_wrapper)
	{
		// Stays UNKNOWN when the key has never been written.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context_wrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			String status_name = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
			// The stored text must match an enum constant exactly, as written by putStatus.
			status = PlaylistStatus.valueOf(status_name);
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		// Same prefix as every ACTION_ constant above.
		return "com.sampledev.dj_feeling_good_remix_offline.Audioplayer_1585301737_b5f6a1c020.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist p)
	{
		// Lets other code supply the playlist that EXPAND and SAVE use without running a LOAD.
		currentPlaylist = p;
	}
	
	private void savePlaylist(Playlist p, String filename)
	{		
		// A null or empty filename is rejected before any write, with ERROR_SAVING and an error
		// broadcast.
		if (p == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		// SAVING is set before the loader exists, so onDestroy leaves a save running instead of
		// cancelling it.
		setStatus(PlaylistStatus.SAVING);
		
		loader = new Playlist.PlaylistLoader(p);
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field serves onDestroy and the broadcasts in this instance; the preferences copy serves
	 * the static getters called from other components.
	 */
	private void setStatus(PlaylistStatus s)
	{
		// Save to private fast-access variable
		status = s;
		
		// Save to preferences
		putStatus(PREFS_STATUS, s);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent bi = new Intent();
		bi.setAction(ACTION_PLAYLIST_SAVED);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(bi);
	}
	
	/**
	 * commit writes synchronously, so the new status is stored before the caller sends its
	 * broadcast.
	 */
	private void putStatus(String name, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(name, value.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries whatever status was set just before the call; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlist_id)
	{
		Intent bi = new Intent();
		bi.setAction(ACTION_ERROR);
		bi.addCategory(Intent.CATEGORY_DEFAULT);
		bi.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			bi.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlist_id != null)
		{
			bi.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
		broadcaster.sendBroadcast(bi);
	}
	
	// Returns the loaded or expanded playlist
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context_wrapper)
	{
		// Reads the stored status, so a value left by a run that never finished stays until the
		// next setStatus.
		return (getStatus(context_wrapper) == PlaylistStatus.EXPANDING);
	}
	
	// Returns whether or not a playlist is being loaded, either by itself or due to expansion currently running
	static boolean isLoadingOrExpanding(ContextWrapper context_wrapper)
	{
		PlaylistStatus s = getStatus(context_wrapper);
		
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context_wrapper)
	{
		PlaylistStatus s = getStatus(context_wrapper);
		
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// Set status of loader to CANCELLED
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Runs on the worker thread, one queued intent at a time.
		if (intent != null)
		{
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the filename is checked, so the empty-filename path
				// also passes through it.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				
				Playlist p = null;
				if (filename != null && !"".equals(filename))
				{
					p = loadPlaylist(filename, max_age);
					
					// If this was cancelled, set status to CANCELLED and return immediately
					if (cancelled || ((loader != null && loader.isCancelled()) || expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// Send broadcast with loaded playlist or error if no playlist loaded
				if (p != null)
				{
					Intent bi = new Intent();
					bi.setAction(ACTION_PLAYLIST_LOADED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Save this playlist as the current static member
					currentPlaylist = p;
					
					bi.putExtra(EXTRA_FILENAME, filename);
					bi.putExtra(EXTRA_PLAYLIST_ID, p.id);
					broadcaster.sendBroadcast(bi);
				}
				else
				{
					Intent bi = new Intent();
					bi.setAction(ACTION_PLAYLIST_NOT_LOADED);
					bi.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
					// LOADING when the loader was cancelled or failed without an exception.
					bi.putExtra(EXTRA_STATUS, status.name());
					bi.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(bi);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist p = null, upgraded = null;
				// Expansion needs a current playlist; without one, ERROR_EXPANDING is broadcast
				// with a null id.
				Playlist orig = getCurrentPlaylist();
				String playlist_id = null;
				if (orig != null)
				{
					playlist_id = orig.id;
					
					// getStringArray throws Resources.NotFoundException for id 0, so callers must
					// supply all four ids.
					int musics_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test when the flag is set; savePlaylist then
					// rejects it with ERROR_SAVING.
					final boolean save = (!("".equals(filename))) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// Checked before any arrays are read, so a cancel that arrived while the
					// intent was queued costs no work.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, orig.id);
						return;
					}
					else if (orig != null)
					{
						Resources res = getResources();
						
						if (res != null)
						{
							// Initialize the expander
							expander = (orig != null) ? 
								new Playlist.PlaylistBuilder(orig.id, orig.name) : null;
							
							if (expander != null)
							{
								// Retrieve all arrays
								String[] musics = res.getStringArray(musics_res_id);
								String[] titles = res.getStringArray(titles_res_id);
								String[] descriptions = res.getStringArray(descriptions_res_id);
								String[] track_types = res.getStringArray(track_types_res_id);
								
								// Copy metadata from the original playlist
								expander.description = orig.description;
								expander.category = orig.category;
								expander.author = orig.author;
								expander.created = orig.created;
								
								// Build upgraded version
								p = expander.addTracks(musics, titles, descriptions, track_types).build();
							}
						}
					}
					
					// If this was cancelled, set status to CANCELLED and return immediately
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
						return;
					}
					
					// Send broadcast with expanded playlist or error if no playlist expanded
					if (p != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						
						// The audio service receives the original playlist, before the static
						// field is replaced with the expanded one.
						AudioService.onPlaylistExpanded(orig);
						orig = null;
						
						// Store expanded version
						upgraded = p;
						
						if (upgraded != null)
						{
							Intent bi = new Intent();
							bi.setAction(ACTION_PLAYLIST_EXPANDED);
							bi.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set this playlist as the current static member
							currentPlaylist = upgraded;
	
							bi.putExtra(EXTRA_PLAYLIST_ID, upgraded.id);
							broadcaster.sendBroadcast(bi);
						}
						
						// Runs after the EXPANDED broadcast, so the stored status goes from
						// EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						if (save) {
							savePlaylist(upgraded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlist_id);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Save current playlist
				Playlist p = Audioplayer_Service_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while an
	 * earlier intent is still running on the worker.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{				
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				if (loader != null)
				{
					// The state is set directly; the loader's own checks then report it as
					// cancelled.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Stopping the service also runs onDestroy, which repeats the cancel on anything
				// still running or pending.
				stopSelf();
			}
		}
		
		// Every intent, CANCEL included, is still queued for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}
}
