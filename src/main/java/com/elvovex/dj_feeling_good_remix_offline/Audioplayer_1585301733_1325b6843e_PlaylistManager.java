/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each outcome is reported through local broadcasts, and a status enum is kept in private shared
 * preferences so other components can query progress through the static readStatus helpers. A load
 * opens a file through Playlist.PlaylistLoader, checks its saved time against a maximum age, and
 * publishes the result as the static currentPlaylist. An expand builds a new playlist from that
 * current one plus string arrays named by resource ids, and may then save it. Cancel requests are
 * intercepted in onStartCommand, which sets flags the worker checks between steps.
 */
package com.elvovex.dj_feeling_good_remix_offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1585301733_1325b6843e_PlaylistManager extends IntentService
{
    /**
     * Name of the private preferences file; in this class only the PREF_STATUS key is written to
     * it.
     */
    private static final String PREFS_NAME = "com.example.dj_feeling_good_remix_offline.Audioplayer_1585301733_1325b6843e.PlaylistManager";
    private static final String ACTION_PREFIX = "com.example.dj_feeling_good_remix_offline.Audioplayer_1585301733_1325b6843e.PlaylistManager.";
    /**
     * Extras use a different prefix from actions and broadcasts, so senders and receivers must use
     * these constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX = "com.example.dj_feeling_good_remix_offline.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * All broadcasts go through LocalBroadcastManager, so only receivers registered with it inside
     * this process get them; CATEGORY_DEFAULT is added to each one.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Set in onCreate; every broadcast helper depends on onCreate having run first.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
     * setStatus mirrors every change into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread by onStartCommand. No code here clears it, so it stays true for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;

    /**
     * Replaced for each request so that a cancel from the main thread reaches the loader or
     * builder currently in use.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    // The playlist most recently loaded or expanded.
    private static Playlist currentPlaylist;

    public Audioplayer_1585301733_1325b6843e_PlaylistManager() 
    {
        super("Audioplayer_1585301733_1325b6843e_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age test, so a saved file of any age is accepted.
     * Pass the result to startService.
     */
    static Intent createLoadIntent(final Context context, final String fileName)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1585301733_1325b6843e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when the file is missing, unreadable, too old, or the loader reports cancelled
     * or failed after open. In those last two cases the status stays at the LOADING set by
     * onHandleIntent. Age is the current time taken before open minus loader.savedAt read after
     * open. Example: a limit of 86,400,000 ms with a file saved 90,000,000 ms ago gives STALE and
     * null. A negative age also counts as too old unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMilliseconds)
    {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                final long dateTime = System.currentTimeMillis();

                loader.open(this, fileName);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    final long age = dateTime - loader.savedAt;

                    // Check for the age limit and return null if the loaded list is too old.
                    if ((maxAgeMilliseconds <= 0) || (age >= 0 && age <= maxAgeMilliseconds))
                    {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // stores it and sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        // playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (final FileNotFoundException e)
            {
                // This catch must stay above the IOException one because FileNotFoundException is
                // a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e)
            {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Returns the most recent playlist loading/saving/expanding status
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        // By default, it's not sure what the playlist status is
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the
        // stored string is not a PlaylistStatus constant name.
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Returns the current playlist loader/saver action prefix.
     */
    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that later expand and save requests work on, without
     * loading a file first.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the save and falls through to
     * ERROR_SAVING plus an error broadcast. A successful save returns early, so the lines after
     * the try only run on failure.
     */
    private void savePlaylist(final Playlist playlist, final String fileName)
    {
        if ((playlist != null) && (fileName != null) && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);

            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, fileName);

                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(fileName);

                return;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(fileName, null);
    }

    /**
     * Sets the current playlist status and persists it.
     */
    private void setStatus(final PlaylistStatus status)
    {
        // Updating both the field and preferences lets this instance and readers using readStatus
        // see the same value.
        this.status = status;

        saveStatus(PREF_STATUS, status);
    }

    /**
     * Informs that the playlist data were saved.
     */
    private void broadcastPlaylistSaved(final String fileName)
    {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(Audioplayer_1585301733_1325b6843e_PlaylistManager.EXTRA_FILENAME, fileName);

        // Receivers get only the file name; the saved playlist itself is available through
        // getCurrentPlaylist.
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Saves the most recent playlist loading/saving/expanding status
     */
    private void saveStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast. A receiver calling readStatus then sees it.
                editor.commit();
            }
        }
    }

    /**
     * When an error occurs, we inform the client.
     */
    private void broadcastError(final String fileName, final String playlistId)
    {
        final Intent intent = new Intent();

        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Callers set the status just before calling this, so the extra tells receivers which
        // failure or cancellation occurred.
        intent.putExtra(Audioplayer_1585301733_1325b6843e_PlaylistManager.EXTRA_STATUS, status.name());

        if (fileName != null)
        {
            intent.putExtra(Audioplayer_1585301733_1325b6843e_PlaylistManager.EXTRA_FILENAME, fileName);
        }

        if (playlistId != null)
        {
            intent.putExtra(Audioplayer_1585301733_1325b6843e_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the current (loaded) playlist.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Returns true if we're expanding the playlist.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        // True only while an expand request is being handled, until it ends in one of the
        // expanded, cancelled or error states.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the loading operation is still in progress.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        // EXPANDING counts as loading here, and also as saving in isSaving, so during an expand
        // both helpers return true.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true if the saving operation is still in progress.
     */
    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Must be set before any request is handled, because every broadcast helper uses it
        // without a null check.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader doing a save is left alone so the file write can finish. In any other case a
        // reading or writing loader is marked cancelled, and a started or running builder is
        // cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isStarted() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if (Audioplayer_1585301733_1325b6843e_PlaylistManager.ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the file name is checked, so it is overwritten by
                // whichever outcome follows.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // One day is used only when the extra is absent; createLoadIntent always puts 0.
                final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((fileName == null) || "".equals(fileName))
                {
                    // No file name
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);

                    // Any of the three signals turns the result into CANCELLED_LOADING. A builder
                    // left over from an earlier expand that was cancelled counts too.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled()))
                    {
                        if (playlist != null)
                        {
                            if (playlist != null)
                            {
                                final Intent broadcastIntent = new Intent();

                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                                // The static playlist is replaced before the broadcast, so
                                // receivers calling getCurrentPlaylist see the new one.
                                currentPlaylist = playlist;

                                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                        }
                        else
                        {
                            // If the playlist loading failed we inform the operation listener.

                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The status tells receivers why nothing was loaded: STALE, NOT_FOUND,
                            // ERROR_LOADING, or LOADING when the loader failed after open.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());

                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // If the loading was cancelled, report it

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                }
            }
            else if (Audioplayer_1585301733_1325b6843e_PlaylistManager.ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Read once into a local so the whole expand works on one playlist even if the
                // static field changes.
                final Playlist parentPlaylist = currentPlaylist;

				Playlist newPlaylist = null;

                if (parentPlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                }
                else
                {
                    final String parentPlaylistId = parentPlaylist.id;

                    // Each id defaults to 0 when its extra is absent. Resources.getStringArray
                    // then throws Resources.NotFoundException, so callers must supply all four
                    // ids.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // A null file name passes the empty-string test. With the save flag set,
                    // savePlaylist then rejects it and reports ERROR_SAVING after the expand
                    // succeeds.
                    final boolean save = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before any resources are read, so a cancel that arrived earlier
                    // skips the build entirely.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, parentPlaylist.id);
                        return;
                    }
                    else if (parentPlaylist != null)
                    {
                        final Resources resources = getResources();

                        if (resources != null)
                        {
                            // The builder is given the parent's id and name, and below it copies
                            // description, artwork, author and genre.
                            this.expander = new Playlist.PlaylistBuilder(parentPlaylist.id, parentPlaylist.name);

                            if (this.expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                this.expander.description = parentPlaylist.description;
                                this.expander.artwork = parentPlaylist.artwork;
                                this.expander.author = parentPlaylist.author;
                                this.expander.genre = parentPlaylist.genre;

                                newPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation is checked after the build and overrides a built result, so a
                    // playlist built during a cancel is never stored.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, parentPlaylistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is passed the parent playlist here, not the newly built
                        // one.
                        AudioService.onPlaylistExpanded(parentPlaylist);

                        if (newPlaylist != null)
                        {
                            final Intent broadcastIntent = new Intent();

                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored before the optional save, and savePlaylist is handed
                            // newPlaylist directly.
                            currentPlaylist = newPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the expanded broadcast, so
                        // receivers may see EXPANDED before SAVING and SAVED.
                        if (save)
                        {
                            savePlaylist(newPlaylist, fileName);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, parentPlaylistId);
                    }
                }
            }
            else if (Audioplayer_1585301733_1325b6843e_PlaylistManager.ACTION_SAVE.equals(action))
            {
                // Saves whatever playlist is current when this request is handled; a null current
                // playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, fileName);
            }
            else if (Audioplayer_1585301733_1325b6843e_PlaylistManager.ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // onStartCommand runs on the main thread before the intent is queued, so a cancel can
            // act while the worker is still busy with an earlier request.
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;

                if (loader != null)
                {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which again cancels any loader or
                // builder still active.
                stopSelf();
            }
        }

        // The superclass queues every intent for onHandleIntent, including cancel intents, which
        // are then ignored there.
        return super.onStartCommand(intent, flags, startId);
    }
}
