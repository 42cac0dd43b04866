/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on earlier, in onStartCommand on the main thread. The loaded or
 * expanded playlist is kept in a static field that other classes read through getCurrentPlaylist,
 * and an expand or save only works on a playlist that was already loaded or set with
 * setCurrentPlaylist. Every status change goes both to a field and to shared preferences, so other
 * components can poll it through getStatus, isLoading, isExpanding and isSaving. Results go out as
 * local broadcasts tagged with CATEGORY_DEFAULT.
 */
package com.music.akhilsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that loads a previously saved {@link Playlist}, expands the
 * current playlist with entries from string array resources, and saves the
 * current playlist to a file. Holds the currently loaded playlist, records the
 * status of the last operation in shared preferences, and sends local
 * broadcasts with the result of each request.
 */
public class Audio469166_PlaylistManager extends IntentService
	{
		/**
		 * Static, so it outlives any one service instance; only a fresh load, a completed expand
		 * or setCurrentPlaylist replaces it.
		 */
		private static Playlist currentPlaylist;

		/**
		 * These fields are volatile because the worker thread writes them in onHandleIntent while
		 * onStartCommand and onDestroy read or change them on the main thread.
		 */
		private volatile Playlist.PlaylistLoader loadTask;
		private volatile Playlist.PlaylistExpander expandTask;
		/**
		 * Only a cancel request sets this, and nothing here clears it, so later load or expand
		 * requests handled by the same instance report as cancelled.
		 */
		private volatile boolean cancelled;
		private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		private LocalBroadcastManager broadcastManager;
		private static final String PREFS_KEY = "com.music.akhilsongs.Audio469166.PlaylistManager";
		/**
		 * 24 h = 24 × 60 × 60 × 1000 = 86,400,000 ms, used when a load intent carries no max-age
		 * extra.
		 */
		private static final long DEFAULT_MAX_AGE_MILLISECONDS = 24*60*60*1000;

		private static final String ACTION_PREFIX = "com.music.akhilsongs.Audio469166.PlaylistManager.";
		public static final String ACTION_PLAYLIST_LOAD = ACTION_PREFIX + "action.LOAD";
		public static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";
		public static final String ACTION_PLAYLIST_SAVE = ACTION_PREFIX + "action.SAVE";
		public static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";

		static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
		static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
		static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
		static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
		public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

		public static final String EXTRA_FILENAME = "com.music.akhilsongs.PlaylistManager.extra.FILENAME";
		public static final String EXTRA_FILES_RES_ID = "com.music.akhilsongs.PlaylistManager.extra.FILES_RES_ID";
		public static final String EXTRA_TITLES_RES_ID = "com.music.akhilsongs.PlaylistManager.extra.TITLES_RES_ID";
		public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.music.akhilsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		public static final String EXTRA_TRACK_TYPES_RES_ID = "com.music.akhilsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.music.akhilsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.music.akhilsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
		static final String EXTRA_STATUS = "com.music.akhilsongs.PlaylistManager.extra.STATUS";
		public static final String EXTRA_PLAYLIST_ID = "com.music.akhilsongs.PlaylistManager.extra.PLAYLIST_ID";

		public Audio469166_PlaylistManager()
		{
			super("Audio469166_PlaylistManager");
		}

		static Intent createLoadIntent(Context context, String filename)
		{
			Intent loadIntent = new Intent(
				ACTION_PLAYLIST_LOAD,
				null,
				context,
				Audio469166_PlaylistManager.class
			);
			loadIntent.putExtra(EXTRA_FILENAME, filename);
			// A max age of 0 makes loadPlaylist skip the age check, because it accepts any
			// maxAgeMilliseconds <= 0.
			loadIntent.putExtra(
				EXTRA_MAX_AGE_MILLISECONDS,
				0L // Ignore max age.
			);
			return loadIntent;
		}

		static PlaylistStatus getStatus(ContextWrapper context)
		{
			PlaylistStatus status = PlaylistStatus.UNKNOWN;
			SharedPreferences prefs = context.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

			// Returns UNKNOWN until the service has stored a status; valueOf throws
			// IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
			if ( (prefs != null) && prefs.contains("STATUS") ) {
				status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS",
					PlaylistStatus.UNKNOWN.name()
				));
			}

			return status;
		}

		public static String getActionPrefix()
		{
			return ACTION_PREFIX;
		}

		static void setCurrentPlaylist(Playlist currentPlaylist)
		{
			Audio469166_PlaylistManager.currentPlaylist = currentPlaylist;
		}

		/**
		 * Reuses a PlaylistLoader wrapping the playlist to write the file. A null playlist, a null
		 * or empty filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
		 * Assigning loadTask lets onDestroy see this task, and the SAVING status keeps onDestroy
		 * from cancelling it.
		 */
		private void savePlaylist(Playlist playlist, String filename)
		{
			boolean error = false;

			if ( (playlist != null) &&
				(filename != null) && !"".equals(filename)
			) {
				setStatus(PlaylistStatus.SAVING);
				loadTask = new Playlist.PlaylistLoader(playlist);

				if (loadTask != null) {
					try {
						loadTask.save(this, filename);
						setStatus(PlaylistStatus.SAVED);
						broadcastPlaylistSaved(filename);
					} catch (IOException e) {
						e.printStackTrace();
						error = true;
					}
				}
			} else {
				error = true;
			}

			if (error) {
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}

		/**
		 * The field and the preference must stay in step: broadcasts read the field, while
		 * getStatus in other components reads the preference.
		 */
		private void setStatus(PlaylistStatus status)
		{
			this.status = status;
			putStatus("STATUS", status);
		}

		private void broadcastPlaylistSaved(String filename)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}

		private void putStatus(String key, PlaylistStatus status)
		{
			SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);

			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null) {
					editor.putString(key, status.name());
					// commit writes synchronously, so the new status is already readable through
					// getStatus before any broadcast that follows.
					editor.commit();
				}
			}
		}

		/**
		 * Carries the current status name so receivers can tell which operation failed, e.g.
		 * ERROR_SAVING versus CANCELLED_EXPANDING.
		 */
		private void broadcastError(String filename, String playlistId)
		{
			Intent broadcast = new Intent();
			broadcast.setAction(ACTION_ERROR);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_STATUS, status.name());
			if (filename != null) {
				broadcast.putExtra(EXTRA_FILENAME, filename);
			}
			if (playlistId != null) {
				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
			}
			broadcastManager.sendBroadcast(broadcast);
		}

		static Playlist getCurrentPlaylist()
		{
			return currentPlaylist;
		}

		static boolean isExpanding(ContextWrapper context)
		{
			return getStatus(context) == PlaylistStatus.EXPANDING;
		}

		static boolean isLoading(ContextWrapper context)
		{
			PlaylistStatus status = getStatus(context);
			// An expand counts as loading here and as saving in isSaving, so EXPANDING makes both
			// methods true.
			return ( (status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING) );
		}

		static boolean isSaving(ContextWrapper context)
		{
			PlaylistStatus status = getStatus(context);
			return ( (status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING) );
		}

		@Override
		public void onCreate()
		{
			super.onCreate();
			broadcastManager = LocalBroadcastManager.getInstance(this);
		}

		/**
		 * Handles requests to cancel the current load or expand operation.
		 */
		@Override
		public int onStartCommand(Intent intent, int flags, int startId)
		{
			// onStartCommand runs before the intent is queued, so a cancel reaches a load or
			// expand still running in onHandleIntent. The cancel intent is then queued anyway by
			// super and ignored there.
			if (intent != null) {
				final String action = intent.getAction();

				if (ACTION_PLAYLIST_CANCEL.equals(action)) {
					cancelled = true;

					if (loadTask != null) {
						loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
					}
					if (expandTask != null) {
						expandTask.cancel();
					}
					stopSelf();
				}
			}
			return super.onStartCommand(intent, flags, startId);
		}

		/**
		 * Cancels a load or expand that is still in progress; a save is left
		 * to finish.
		 */
		@Override
		public void onDestroy()
		{
			// A loader that has finished, failed or was already cancelled is left unchanged; only
			// PENDING or RUNNING tasks are marked CANCELLED.
			if ( (status != PlaylistStatus.SAVING) &&
				(loadTask != null) &&
				( (loadTask.state == Playlist.PlaylistLoader.LoadState.PENDING) ||
				(loadTask.state == Playlist.PlaylistLoader.LoadState.RUNNING) ) )
			{
				loadTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if ( (expandTask != null) &&
					( (expandTask.state == Playlist.PlaylistExpander.ExpandState.PENDING) ||
							(expandTask.state == Playlist.PlaylistExpander.ExpandState.RUNNING) ) )
				{
					expandTask.cancel();
				}
			super.onDestroy();
		}

		@Override
		protected void onHandleIntent(Intent intent)
		{
			if (intent != null) {
				final String action = intent.getAction();

				if (ACTION_PLAYLIST_LOAD.equals(action)) {
					// Load flow: loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, then
					// a cancel check runs, then either LOADED with the playlist id or NOT_LOADED
					// with the status is broadcast.
					setStatus(PlaylistStatus.LOADING);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					long maxAge = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECONDS,
						DEFAULT_MAX_AGE_MILLISECONDS
					);

					if (filename == null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
						return;
					}
					Playlist playlist = loadPlaylist(
						filename,
						maxAge
					);

					// && binds tighter than ||, so any one of the three tests is enough; an
					// expandTask left over from an earlier expand in this instance also counts.
					if ( cancelled ||
						(loadTask != null)
						&& loadTask.isCancelled() ||
						(expandTask != null) &&
						expandTask.isCancelled() )
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Only a fresh, uncancelled load replaces the shared playlist; a stale or
						// missing file leaves the previous one in place.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					}

				} else if (ACTION_PLAYLIST_EXPAND.equals(action)) {
					// Expand flow: reads four string arrays by the resource ids in the extras,
					// builds the expanded playlist from the current one, publishes it and may then
					// save it.
					setStatus(PlaylistStatus.EXPANDING);

					Playlist playlist = currentPlaylist;
					String playlistId = null;
					Playlist expandedPlaylist = null;

					if (playlist != null) {
						playlistId = playlist.id;
						int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
						int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
						int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
						int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
						String filename = intent.getStringExtra(EXTRA_FILENAME);
						// Saving after expanding needs both a non-empty filename and the save
						// flag; either missing means no save.
						boolean save = ( (filename != null) && !"".equals(filename) ) ? 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;

						if (cancelled) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlist.id);
						} else {
							Resources resources = getResources();

							if (resources != null) {
								expandTask = new Playlist.PlaylistExpander(
									playlist.id,
									playlist.title
								);

								if (expandTask != null) {
									// Each of the four id extras must name a string array
									// resource; an absent extra gives 0.
									String[] files =
										resources.getStringArray(
											filesResId
										);
									String[] titles =
										resources.getStringArray(
											titlesResId
										);
									String[] descriptions =
										resources.getStringArray(
											descriptionsResId
										);
									String[] trackTypes =
										resources.getStringArray(
											trackTypesResId
										);
									// Playback state of the current playlist (entries, shuffle,
									// position, repeat) is handed to the expander before expand
									// runs.
									expandTask.entries = playlist.items;
									expandTask.shuffle = playlist.shuffleMode;
									expandTask.position = playlist.getCurrentIndex();
									expandTask.repeat = playlist.repeatMode;
									expandedPlaylist = expandTask.expand(
										files,
										titles,
										descriptions,
										trackTypes
									).toPlaylist();
								}
							}
						}
						// Checked before the result is used, so a cancelled expansion never
						// replaces currentPlaylist or triggers a save.
						if ( (expandTask != null) && expandTask.isCancelled() ) {
							setStatus(PlaylistStatus.CANCELLED_EXPANDING);
							broadcastError(null, playlistId);
							return;
						}

						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first; currentPlaylist is replaced and the
							// broadcast sent only afterwards.
							AudioService.onPlaylistExpanded(expandedPlaylist);

							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
							// The status then moves on from EXPANDED to SAVING and ends as SAVED
							// or ERROR_SAVING.
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}

						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// With no current playlist this ends in ERROR_SAVING and an error broadcast.
					savePlaylist(currentPlaylist, filename);
				} else if (ACTION_PLAYLIST_CANCEL.equals(action)) {
					// Cancellation is handled in onStartCommand.
				}
			}
		}

		/**
		 * Returns a playlist only for an uncancelled, successful load whose age is within the
		 * limit. If the load is cancelled or FAILED, the status stays LOADING and null is
		 * returned.
		 */
		private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
		{
			Playlist loadedPlaylist = null;
			loadTask = new Playlist.PlaylistLoader();

			if (loadTask != null) {
				try {
					// Captured before loading, so the age is measured from when this request
					// started, not from when the read finished.
					long currentTimeMilliseconds = System.currentTimeMillis();
					loadTask.load(this, filename);

					if ( !loadTask.isCancelled() &&
						(loadTask.state != Playlist.PlaylistLoader.LoadState.FAILED) ) {
						long savedTime = loadTask.timestamp;
						long ageDifference = currentTimeMilliseconds -
							savedTime;

						// Example: with a limit of 86,400,000 and a file saved 90,000,000 ms
						// earlier, the difference exceeds the limit, so the result is STALE and
						// null. A timestamp later than now gives a negative difference, which is
						// also STALE unless the limit is <= 0.
						if ((maxAgeMilliseconds <= 0) ||
							((ageDifference >= 0) &&
								(ageDifference <= maxAgeMilliseconds)) ) {
							loadedPlaylist = new Playlist(loadTask, this);
							setStatus(PlaylistStatus.FRESH);
							AudioService.onPlaylistLoaded(loadedPlaylist);
						} else {
							setStatus(PlaylistStatus.STALE);
						}
					}

				} catch (FileNotFoundException e) {
					// FileNotFoundException is caught before its superclass IOException, so a
					// missing file reports NOT_FOUND rather than ERROR_LOADING.
					setStatus(PlaylistStatus.NOT_FOUND);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}

			return loadedPlaylist;
		}
	}
