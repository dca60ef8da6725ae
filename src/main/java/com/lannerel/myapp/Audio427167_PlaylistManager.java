/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time, and
 * reports each outcome with a local broadcast. A load reads a playlist file, checks its age and
 * keeps the result in the static currentPlaylist. An expansion builds a new playlist from that one
 * plus four string-array resources, and a save writes currentPlaylist, or a just-expanded
 * playlist, to a file. Each step records a PlaylistStatus both in a field and in a private
 * preferences file, so static callers can query progress through getStatus without a service
 * reference.
 */
package com.lannerel.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background thread and reports the
 * results through local broadcasts.
 */
public class Audio427167_PlaylistManager extends IntentService
{
	/**
	 * Mirrors the value last written to preferences; broadcastError and the not-loaded broadcast
	 * send its name so receivers can see why the work ended.
	 */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a cancel request and never cleared, so once true it marks every later load or
	 * expansion handled by this service instance as cancelled.
	 */
	volatile private boolean cancelled;
	/**
	 * Holds the object doing the current file work so onStartCommand and onDestroy, which run on
	 * the main thread, can cancel it; volatile makes the worker thread's assignments visible
	 * there.
	 */
	volatile private Playlist.PlaylistFile loader;
	volatile private Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; expansion and save requests act on whatever it holds.
	 */
	private static Playlist currentPlaylist;

	public Audio427167_PlaylistManager()
	{
		super("Audio427167_PlaylistManager");
	}

	private static final String PREFS_FILE_NAME = "com.lannerel.myapp.Audio427167.PlaylistManager";

	public static final String PREFS_PREFIX = "com.lannerel.myapp.Audio427167.PlaylistManager.";

	// Prefs keys
	private static final String PREFS_KEY_STATUS = "STATUS";

	// Broadcast actions
	public static final String ACTION_PLAYLIST_LOADED = "com.lannerel.myapp.Audio427167.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = "com.lannerel.myapp.Audio427167.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = "com.lannerel.myapp.Audio427167.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = "com.lannerel.myapp.Audio427167.PlaylistManager.broadcast.ERROR";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.lannerel.myapp.Audio427167.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	// IntentService actions
	private static final String ACTION_LOAD_PLAYLIST = "com.lannerel.myapp.Audio427167.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = "com.lannerel.myapp.Audio427167.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE_PLAYLIST = "com.lannerel.myapp.Audio427167.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL_EXPANDING_OR_SAVING_PLAYLIST = "com.lannerel.myapp.Audio427167.PlaylistManager.action.CANCEL";

	// Extra data keys
	private static final String EXTRA_FILENAME = "com.lannerel.myapp.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.lannerel.myapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.lannerel.myapp.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.lannerel.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.lannerel.myapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.lannerel.myapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lannerel.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lannerel.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lannerel.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Writes the playlist and broadcasts SAVED with the filename, or sets ERROR_SAVING and calls
	 * broadcastError when the playlist is null, the filename is null or empty, or write throws
	 * IOException.
	 */
	private void savePlaylist(Playlist playlistToSave, String saveFilename)
	{
		boolean saved = false;
		if (playlistToSave != null && saveFilename != null
				&& !"".equals(saveFilename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlistToSave);
			if (loader == null)
			{
				return;
			}
			try
			{
				loader.write(this, saveFilename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, saveFilename);
				broadcastManager.sendBroadcast(
						broadcastIntent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached with saved still false both for rejected arguments and for a failed write,
		// because the IOException is only printed.
		if (!saved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(saveFilename, null);
		}
	}

	/**
	 *
	 * @param context
	 *            The callback context, such as an activity or service
	 * @return The status of the current (expanding or loading) playlist
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// Preferences without the key give UNKNOWN; a stored name is turned back into the enum
		// with valueOf.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_KEY_STATUS))
		{
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(
					PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return playlistStatus;
	}

	/**
	 * Keeps the field for this instance and the preference for static callers in step; both must
	 * change together.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		writeStatus(PREFS_KEY_STATUS, status);
	}

	/**
	 * Stores the status under the given key in the preferences file.
	 *
	 * @param key
	 * @param status
	 */
	private void writeStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME,
				Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so a getStatus call made right afterwards sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Assigned in onCreate, which runs before any intent is delivered, so the handlers use it
	 * without a null check.
	 */
	private LocalBroadcastManager broadcastManager;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// Obtain a reference to the local broadcast manager
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish; only a pending or running load is marked cancelled
		// here.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.isPending() || loader.isRunning())
				{
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
			}
		}

		// The expander is cancelled whatever the status is.
		if (expander != null)
		{
			if (expander.isPending() || expander.isRunning())
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Cancel requests are handled here, on the main thread, so that they
		// are not queued behind the work in progress
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL_EXPANDING_OR_SAVING_PLAYLIST.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}

				// stopSelf without a start id stops the whole service, and onDestroy then cancels
				// any expander still pending or running.
				stopSelf();
			}
		}
		// Passing the cancel intent on to IntentService also queues it, and onHandleIntent later
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action))
			{
				// LOADING is set before the filename is checked, so a null or empty filename goes
				// straight from LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS
				);

				if (filename != null && !"".equals(filename))
				{
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked before the result, so a playlist read before the
					// cancel arrived is dropped; an expander left cancelled by an earlier
					// expansion also takes this branch.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null)
					{
						if (loadedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = loadedPlaylist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									loadedPlaylist.playlistId);
							broadcastManager.sendBroadcast(
									broadcastIntent);
						}
					}
					else
					{
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING,
						// or still LOADING when the loader reported failure without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(
								broadcastIntent);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action))
			{
				// Expansion reads currentPlaylist, so a load or a setCurrentPlaylist call must
				// come first; with none, the status goes to ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlistToExpand = currentPlaylist;
				Playlist postExpansionPlaylist = null;
				String playlistId = null;

				if (playlistToExpand != null)
				{
					playlistId = playlistToExpand.playlistId;

					// Each extra names a string-array resource id, and 0 is used when the extra is
					// missing.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);

					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);

					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);

					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);

					final String expandedPlaylistFilename = intent
							.getStringExtra(EXTRA_FILENAME);

					boolean saveAfterExpanding = false;
					if (!"".equals(expandedPlaylistFilename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel received before expansion starts ends the request here, before
					// anything is built.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.playlistId);
						return;
					}
					else if (playlistToExpand != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(
									playlistToExpand.playlistId,
									playlistToExpand.title);
							if (expander != null)
							{
								final String[] files = resources
										.getStringArray(filesResId);
								final String[] titles = resources
										.getStringArray(titlesResId);
								final String[] descriptions = resources
										.getStringArray(descriptionsResId);
								final String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								// Copies the remaining metadata of the loaded playlist onto the
								// expander, which got the id and title from its constructor,
								// before tracks are added.
								expander.description = playlistToExpand.description;
								expander.source = playlistToExpand.source;
								expander.category = playlistToExpand.category;
								expander.language = playlistToExpand.language;

								postExpansionPlaylist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Checked before the result, so a cancel during addTracks or build wins even
					// when a playlist was built.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (postExpansionPlaylist != null)
					{
						// EXPANDED is set before any save, so with saveAfterExpanding the status
						// then moves on to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService and currentPlaylist below both get the expanded playlist.
						AudioService.onPlaylistExpanded(postExpansionPlaylist);

						if (postExpansionPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(
									Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist here means a later save request writes the
							// expanded playlist.
							currentPlaylist = postExpansionPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									postExpansionPlaylist.playlistId);
							broadcastManager.sendBroadcast(
									broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							savePlaylist(postExpansionPlaylist,
									expandedPlaylistFilename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}

			else if (ACTION_SAVE_PLAYLIST.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				final String savePlaylistFilename = intent
						.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, savePlaylistFilename);
			}

			else if (ACTION_CANCEL_EXPANDING_OR_SAVING_PLAYLIST.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}

	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 *
	 * @param maxAgeMilliSeconds
	 *            The maximum allowed age in milliseconds - if the existing
	 *            playlist is older than this then it is considered stale. Set to
	 *            a value <= 0 to disable the check and always use the existing
	 *            playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSeconds)
	{
		Playlist playlist = null;

		// Each load replaces any earlier PlaylistFile in the field, and a cancel request reaches
		// the new one.
		loader = new Playlist.PlaylistFile();
		if (loader != null)
		{
			try
			{
				// now is taken before open, so the time spent opening does not add to the age.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.isFailed())
				{
					final long ageMilliSeconds = now
							- loader.savedTimeMillis;

					// Example: with the one-day default of 86,400,000 ms, a file saved two hours
					// ago has an age of 7,200,000 and is read as FRESH; a file saved two days ago,
					// or with a saved time later than now (negative age), is STALE; a limit of 0
					// reads any age.
					if (maxAgeMilliSeconds <= 0
							|| (ageMilliSeconds >= 0 && ageMilliSeconds <= maxAgeMilliSeconds))
					{
						// FRESH is set only after read returns; if read throws IOException the
						// status becomes ERROR_LOADING and null is returned.
						playlist = loader.read(this);

						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}

			}
			catch (FileNotFoundException e)
			{
				// This catch must stay ahead of the IOException one, because FileNotFoundException
				// is a subclass of IOException.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Every failure path ends here; the current status name tells receivers which failure it was,
	 * and the filename and id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(
				broadcastIntent);
	}

	/**
	 * Creates an intent that starts this service loading the given playlist
	 * file, without checking its age.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// Names this class explicitly, so the intent reaches this service and is queued for
		// onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio427167_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefsPrefix()
	{
		return PREFS_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

}
