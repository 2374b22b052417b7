/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to local receivers through LocalBroadcastManager. Each step's status
 * goes into the volatile status field and into private SharedPreferences, so the static
 * readStatus, isLoading, isSaving and isExpanding helpers can read it from any ContextWrapper.
 * Load reads through a Playlist.PlaylistStore, checks the data's age and publishes the result in
 * the static currentPlaylist. Expand builds a new playlist on top of currentPlaylist and replaces
 * it, so it needs a prior successful load or setCurrentPlaylist. Cancel is caught in
 * onStartCommand on the main thread and flips the shared cancelled, store and expander state that
 * the worker checks after its long calls.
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

/**
 * An {@link IntentService} subclass for handling asynchronous load, expand and save requests
 * for playlists.
 */
public class Audioplayer_1585301737_d58ea799bd_PlaylistManager extends IntentService {

    // Actions this IntentService can perform, e.g. ACTION_LOAD
    private static final String ACTION_LOAD = "com.example.dj_feeling_good_remix_offline.Audioplayer_1585301737_d58ea799bd.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.dj_feeling_good_remix_offline.Audioplayer_1585301737_d58ea799bd.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.dj_feeling_good_remix_offline.Audioplayer_1585301737_d58ea799bd.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.dj_feeling_good_remix_offline.Audioplayer_1585301737_d58ea799bd.PlaylistManager.action.CANCEL";

    /**
     * Sent after a load that produced no playlist; it carries the status loadPlaylist left behind
     * (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the store was pending) plus the
     * filename.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.example.dj_feeling_good_remix_offline.Audioplayer_1585301737_d58ea799bd.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.dj_feeling_good_remix_offline.Audioplayer_1585301737_d58ea799bd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.example.dj_feeling_good_remix_offline.Audioplayer_1585301737_d58ea799bd.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.dj_feeling_good_remix_offline.Audioplayer_1585301737_d58ea799bd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Used both for failures and for cancellations; the EXTRA_STATUS value tells them apart, and
     * filename and playlist id extras are only added when non-null.
     */
    private static final String BROADCAST_ERROR = "com.example.dj_feeling_good_remix_offline.Audioplayer_1585301737_d58ea799bd.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.example.dj_feeling_good_remix_offline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.example.dj_feeling_good_remix_offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.example.dj_feeling_good_remix_offline.PlaylistManager.extra.STATUS";

    /**
     * Each of these four must name a string-array resource, because onHandleIntent passes the
     * value straight to getStringArray; an absent extra arrives as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.example.dj_feeling_good_remix_offline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.example.dj_feeling_good_remix_offline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.dj_feeling_good_remix_offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.dj_feeling_good_remix_offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when the expand intent's filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.dj_feeling_good_remix_offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = "com.example.dj_feeling_good_remix_offline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Preferences file holding the single "STATUS" key written by saveStatus and read by
     * readStatus.
     */
    private static final String PREFS_NAME = "com.example.dj_feeling_good_remix_offline.Audioplayer_1585301737_d58ea799bd.PlaylistManager";

    private LocalBroadcastManager broadcaster;
    /**
     * Mirrors the persisted status for use in broadcasts; volatile because onDestroy reads it on
     * the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared by load, expand, save and the
     * static accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Replaced on each expand and kept in a field so onStartCommand and onDestroy can cancel it
     * from the main thread.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Replaced on each load or save so a cancel or destroy can force its state to RESET while the
     * worker is inside load or save.
     */
    private volatile Playlist.PlaylistStore store;

    public Audioplayer_1585301737_d58ea799bd_PlaylistManager() {
        super("Audioplayer_1585301737_d58ea799bd_PlaylistManager");
    }

    /**
     * Shared start of every ACTION_ and BROADCAST_ string above, so a caller can recognise this
     * service's intents by prefix.
     */
    public static String getActionPrefix() {
        return "com.example.dj_feeling_good_remix_offline.Audioplayer_1585301737_d58ea799bd.PlaylistManager.";
    }

    // Intent creation helper methods for calling requests.
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(context, Audioplayer_1585301737_d58ea799bd_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 makes loadPlaylist accept data of any age; an intent without this
        // extra falls back to one day in onHandleIntent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Read the current playlist loader status from shared preferences.
     *
     * @return the last known status.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        final SharedPreferences pref = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // A missing key yields UNKNOWN; a stored name that is not a PlaylistStatus constant makes
        // valueOf throw IllegalArgumentException.
        return (pref == null || !pref.contains("STATUS"))
                ? PlaylistStatus.UNKNOWN
                : PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Additional sanity check that returns true if we're in the middle of loading or expanding.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as saving too, because an expand may finish by saving the expanded
        // playlist.
        return (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here so it exists before the first onHandleIntent call, which uses it for every
        // broadcast.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Handles a loading, expanding or saving request.
     * Will issue a confirmation or error broadcast to any registered local listeners when complete.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent requestBroadcast;
        String filename;

        // A null intent leaves the status and receivers untouched.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work so isLoading already reports true while the store is
                // reading.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Both null and "" end here; only "" is echoed back in the error broadcast, since
                // broadcastError drops a null filename.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);

                    // If cancelled (or store got reset), we don't signal the receivers.
                    if (cancelled || (store != null && store.isReset()) || (expander != null && expander.isCancelled())) {
                        // Checked after loadPlaylist returns because a cancel can arrive during
                        // the load; any of the three signals counts, and the playlist is discarded
                        // even if it loaded.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        requestBroadcast = new Intent();
                        requestBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        requestBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        requestBroadcast.putExtra(EXTRA_STATUS, status.name());
                        requestBroadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(requestBroadcast);
                    } else if (playlist != null) {
                        // If this was successful, issue another intent confirming it was loaded.
                        requestBroadcast = new Intent();
                        requestBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        requestBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // Listeners pick up the loaded playlist from here.
                        Audioplayer_1585301737_d58ea799bd_PlaylistManager.currentPlaylist = playlist;

                        requestBroadcast.putExtra(EXTRA_FILENAME, filename);
                        // Receivers get only the id; the playlist object itself is read via
                        // getCurrentPlaylist.
                        requestBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(requestBroadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local copy shadows the static field, so the later assignment to the static
                // field does not change what is passed to AudioService.
                Playlist currentPlaylist = Audioplayer_1585301737_d58ea799bd_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    Playlist expandedPlaylist = null;
                    String playlistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the save flag set savePlaylist
                    // still runs and ends in ERROR_SAVING.
                    boolean shouldSave = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Cancellation is checked once before the expensive build, returning before
                    // any expander is created.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building so a cancel on the main thread
                            // can reach it during addTracks.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                String[] filenames = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Only id and name go through the constructor; the remaining
                                // metadata is copied here so the expanded playlist keeps it.
                                expander.author = currentPlaylist.author;
                                expander.language = currentPlaylist.language;
                                expander.copyright = currentPlaylist.copyright;
                                expander.version = currentPlaylist.version;

                                // This is a potentially long process, which is why we're running
                                // in a separate worker thread.
                                expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // If cancelled, we don't signal the receivers.
                    if (expander != null && expander.isCancelled()) {
                        // Checked even when build returned a playlist, so a cancelled expansion
                        // never replaces currentPlaylist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // EXPANDED is set first; when shouldSave holds, savePlaylist then moves
                        // the status through SAVING to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // This passes the playlist as it was before expanding, not expandedPlaylist.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        // If this was successful, issue another intent confirming it was expanded.
                        if (expandedPlaylist != null) {
                            requestBroadcast = new Intent();
                            requestBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            requestBroadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // Listeners pick up the expanded playlist from here.
                            Audioplayer_1585301737_d58ea799bd_PlaylistManager.currentPlaylist = expandedPlaylist;

                            requestBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(requestBroadcast);
                        }

                        // Saving happens after the expanded broadcast, so receivers may see
                        // PLAYLIST_EXPANDED followed by PLAYLIST_SAVED or ERROR.
                        if (shouldSave) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Reached when getResources returned null, leaving expandedPlaylist unset.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static currentPlaylist; with no current playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand() instead.
            }
        }
    }

    /**
     * Cancellation is handled here so that it takes effect while another request is still
     * being processed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as soon as the intent arrives; handling cancel in
                // onHandleIntent would wait until the running request had finished.
                cancelled = true;

                // FORCE reset the store, so that it (potentially) stops loading right away.
                if (store != null) {
                    // Lets a store in the middle of load stop early; onHandleIntent's isReset
                    // check then treats the load as cancelled.
                    store.state = Playlist.PlaylistStore.LoadState.RESET;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service, which triggers onDestroy and its own cancellation pass.
                stopSelf();
            }
        }
        // The cancel intent is still handed to the superclass, so it is queued and later reaches
        // the empty ACTION_CANCEL branch.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // FORCE cancellation of anything in progress.
        if (status != PlaylistStatus.SAVING && store != null && (store.isLoading() || store.isSaving())) {
            // A store that is saving is left alone while status is SAVING, so shutdown does not
            // reset an active save.
            store.state = Playlist.PlaylistStore.LoadState.RESET;
        }
        // Only an expander that has started or is running is cancelled; one that finished is left
        // untouched.
        if (expander != null &&  (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns a playlist only when the store finished loading and its data is fresh enough; every
     * other path returns null with the status set.
     */
    private Playlist loadPlaylist(final String filename, long maxAge) {
        Playlist playlist = null;

        // Assigned to the field before load starts so onStartCommand can reset this store
        // mid-load.
        store = new Playlist.PlaylistStore();
        if (store != null) {
            try {
                // Captured before loading, so age is measured from when the request started rather
                // than when reading finished.
                long now = System.currentTimeMillis();
                store.load(this, filename);

                if (store.isReset()) {
                    // No playlist - the store got reset.
                } else if (store.isPending()) {
                    // No playlist - still waiting.
                } else {
                    long ageInMs = now - store.timestamp;
                    // Example: maxAge 86,400,000 (one day) and a timestamp two hours old give
                    // ageInMs 7,200,000, so the playlist is FRESH; a timestamp in the future gives
                    // a negative age and counts as STALE unless maxAge is 0 or less.
                    if (maxAge <= 0L || (ageInMs >= 0L && ageInMs <= maxAge)) {
                        playlist = store.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist here, before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Writes playlist to filename through a fresh store; every outcome ends in either a saved
     * broadcast or an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the shared store field, so a later cancel or destroy acts on this save's
            // store.
            store = new Playlist.PlaylistStore(playlist);
            if (store == null) {
                return;
            }
            try {
                store.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                success = true;
                // Sent only after SAVED is committed, so a receiver that calls readStatus sees
                // SAVED.
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Covers a null playlist, a null or empty filename and an IOException during save.
        if (!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Write the current playlist loader status to shared preferences.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        // The field feeds broadcasts from this instance; the preference feeds the static readers.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        SharedPreferences pref = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor prefEditor = pref.edit();
            if (prefEditor != null) {
                prefEditor.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the worker moves to
                // its next step.
                prefEditor.commit();
            }
        }
    }

    private void broadcastSaved(final String filename) {
        // Let anyone listening know the saving process has finished.
        Intent requestBroadcast = new Intent();
        requestBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        requestBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        requestBroadcast.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(requestBroadcast);
    }

    private void broadcastError(final String filename, final String playlistId) {
        // Let anyone listening know the process has errored out.
        Intent requestBroadcast = new Intent();
        requestBroadcast.setAction(BROADCAST_ERROR);
        requestBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Always carries the current status, which is how receivers distinguish errors from
        // cancellations.
        requestBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            requestBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            requestBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(requestBroadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the playlist that the expand and save actions read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
