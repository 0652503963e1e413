package com.torvevio.simo.issaoui.app.ma;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.torvevio.simo.issaoui.app.ma.Playlist.PlaylistExpander;
import com.torvevio.simo.issaoui.app.ma.Playlist.PlaylistExpander.ExpanderState;
import com.torvevio.simo.issaoui.app.ma.Playlist.PlaylistFile;
import com.torvevio.simo.issaoui.app.ma.Playlist.PlaylistFile.FileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Manages loading, saving and expanding the playlist. It is implemented as an
 * {@link android.app.IntentService}. It writes its status to
 * {@link android.app.Application#getSharedPreferences}.
 */
public class Audio236380_PlaylistManager extends IntentService {

	/** 
	 * The current playlist, after it has been loaded.
	 */
	private static Playlist currentPlaylist;

	 static Playlist getCurrentPlaylist() {
		// This is static, so the playlist outlives one service instance and other components in
		// the process can read it.
		return currentPlaylist;
	}

	/**
	 * Cancel the current loading or expanding, which is running in another
	 * thread.
	 */
	private volatile boolean cancelled;

	/** 
	 * The object that loads and saves the playlist file.
	 */
	private volatile PlaylistFile loader;

	/** 
	 * The object that expands the playlist from resource string arrays.
	 */
	private volatile PlaylistExpander expander;

	/** 
	 * The status of the service, from {@link PlaylistManagerStatus}.
	 */
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;

	/**
	 * A constructor required by the Android platform.
	 */
	public Audio236380_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio236380_PlaylistManager");
	}

	/**
	 * Load a playlist from an internal file. This is called from
	 * {@link #onHandleIntent}.
	 * 
	 * @param filename
	 *            The filename to load.
	 * @param maxAgeMillis
	 *            The maximum age for a playlist file, or zero or less to ignore.
	 * @return A new playlist on success or null on error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;
		// A new loader is made for each load so that a CANCEL marks only the current operation.
		loader = new PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before load(), so the time spent reading the file is not
				// counted in its age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if ((loader.hasError()) || (loader.state == FileState.FAILED)) {
					p = null;
				} else {
					long ageMillis = currentTime - loader.createdMillis;
					// The file is accepted if maxAgeMillis is zero or less, or if its age is
					// between 0 and maxAgeMillis. With the default of 86,400,000 ms, a file
					// created 25 hours ago is STALE. A creation time later than currentTime gives
					// a negative age and is also STALE.
					if ((maxAgeMillis <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {
						p = new Playlist(loader, this);
						saveStatus(PlaylistManagerStatus.FRESH);
					} else {
						saveStatus(PlaylistManagerStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				saveStatus(PlaylistManagerStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				saveStatus(PlaylistManagerStatus.ERROR_LOADING);
			}
		}
		return p;
	}

	/**
	 * Read the status of this service from
	 * {@link android.app.Application#getSharedPreferences}.
	 * 
	 * @return the status, loaded into a local copy.
	 */
	static PlaylistManagerStatus readStatus(ContextWrapper context) {
		PlaylistManagerStatus value = PlaylistManagerStatus.UNKNOWN;
		// This preferences name must match the one in saveStatus.
		SharedPreferences sp = context.getSharedPreferences(
				"com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager", Context.MODE_PRIVATE);
		if ((sp != null) && sp.contains("STATUS")) {
			// valueOf needs the stored text to name a PlaylistManagerStatus constant. saveStatus
			// only ever writes value.name().
			value = PlaylistManagerStatus.valueOf(sp.getString("STATUS", PlaylistManagerStatus.UNKNOWN.name()));
		}
		return value;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * Saves a playlist to an internal file, sending broadcasts to report
	 * success or failure.
	 * 
	 * @param p
	 *            The playlist to write.
	 * @param filename
	 *            The file to write to.
	 */
	private void savePlaylist(Playlist p, String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING below.
		if ((p != null) && (filename != null) && (!"".equals(filename))) {
			saveStatus(PlaylistManagerStatus.SAVING);
			loader = new PlaylistFile(p);
			try {
				if (loader != null) {
					loader.state = FileState.WRITING;
					DataOutputStream output = null;
					try {
						output = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
						loader.write(output);
						loader.state = FileState.WRITTEN;
					} catch (IOException e) {
						loader.state = FileState.FAILED;
						throw e;
					} finally {
						if (output != null) {
							try {
								output.flush();
							} finally {
								output.close();
							}
						}
					}
					// This is reached only when both write and close succeeded.
					saveStatus(PlaylistManagerStatus.SAVED);

					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(
							"com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(broadcastIntent);
				}
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		saveStatus(PlaylistManagerStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Write the service status to an application
	 * {@link android.app.Application#getSharedPreferences}.
	 * 
	 * @param value
	 *            The value of the new status.
	 */
	private void saveStatus(PlaylistManagerStatus value) {
		// The field is set before the preferences so that broadcastError, which reads status,
		// reports this value.
		status = value;
		SharedPreferences sp = getSharedPreferences("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager",
				MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				// commit() writes synchronously, so readStatus called from another component sees
				// the new value once this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast error intent for loading, saving or expanding.
	 * 
	 * @param filename
	 *            The filename that was being saved or loaded.
	 * @param playlistId
	 *            The playlistId that was being expanded.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			broadcastIntent.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Utility method to determine whether the service is currently expanding.
	 * 
	 * @param context
	 *            A context with access to the current {@link android.app.Application}.
	 * @return true if the service is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		return (status == PlaylistManagerStatus.EXPANDING);
	}

	/**
	 * Utility method to determine whether the service is currently loading or
	 * expanding.
	 * 
	 * @param context
	 *            A context with access to the current {@link android.app.Application}.
	 * @return true if the service is currently loading or expanding.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		// EXPANDING counts as loading because it replaces the current playlist.
		return ((status == PlaylistManagerStatus.LOADING) || (status == PlaylistManagerStatus.EXPANDING));
	}

	/**
	 * Utility method to determine whether the service is currently saving or
	 * expanding.
	 * 
	 * @param context
	 *            A context with access to the current {@link android.app.Application}.
	 * @return true if the service is currently saving or expanding.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistManagerStatus status = readStatus(context);
		// EXPANDING counts as saving because an expand can end with savePlaylist.
		return ((status == PlaylistManagerStatus.SAVING) || (status == PlaylistManagerStatus.EXPANDING));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While SAVING, a file write is left to finish rather than being marked cancelled.
		if ((status != PlaylistManagerStatus.SAVING)
				&& (loader != null)
				&& ((loader.state == FileState.IDLE) || (loader.state == FileState.WRITING))) {
			loader.state = FileState.CANCELLED;
		}
		if ((expander != null)
				&& ((expander.state == ExpanderState.IDLE) || (expander.state == ExpanderState.RUNNING))) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * This handles all the work in this service. It calls:
	 * 
	 * <ul>
	 * <li>{@link #loadPlaylist} for the LOAD action</li>
	 * <li>{@link #savePlaylist} for the SAVE action</li>
	 * <li>{@link PlaylistExpander} for the EXPAND action</li>
	 * </ul>
	 * The CANCEL action is handled in {@link #onStartCommand}.
	 * 
	 * @param intent
	 *            An Intent with the action set to one of the above.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.action.LOAD".equals(action)) {
				saveStatus(PlaylistManagerStatus.LOADING);
				String filename = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.FILENAME");
				long maxAgeMillis = intent
						.getLongExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.MAX_AGE_MILLISECS",
								24 * 60 * 60 * 1000);
				if ((filename == null) || ("".equals(filename))) {
					saveStatus(PlaylistManagerStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// The loader's error is its cancelled state (a CANCEL, or onDestroy), so it is
					// reported as CANCELLED_LOADING; this check comes before any loaded playlist is used.
					if ((cancelled) || ((loader != null) && (loader.hasError()))
							|| ((expander != null) && (expander.isCancelled()))) {
						saveStatus(PlaylistManagerStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (p != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers calling
						// getCurrentPlaylist see the new one.
						setCurrentPlaylist(p);
						broadcastIntent
								.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					} else {
						// Here status still holds whatever loadPlaylist stored, for example STALE
						// or NOT_FOUND, and that value is sent to receivers.
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent
								.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent
								.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcastIntent);
					}
				}
			} else if ("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.action.EXPAND".equals(action)) {
				saveStatus(PlaylistManagerStatus.EXPANDING);
				Playlist p = null;
				Playlist loadedPlaylist = getCurrentPlaylist();
				String playlistId = null;
				// EXPAND works on a playlist already loaded into currentPlaylist. Without one it
				// fails straight away.
				if (loadedPlaylist == null) {
					saveStatus(PlaylistManagerStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = loadedPlaylist.playlistId;
					// Any resource id missing from the intent defaults to 0, and getStringArray
					// throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(
							"com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra(
							"com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.FILENAME");
					// A missing filename is null, which passes this test. savePlaylist then
					// rejects it and reports ERROR_SAVING.
					final boolean saveAfterExpanding = ((!"".equals(filename)) && intent
							.getBooleanExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false));
					if (cancelled) {
						saveStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.playlistId);
					} else {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(loadedPlaylist.playlistId, loadedPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);
								expander.tag = loadedPlaylist.tag;
								expander.label = loadedPlaylist.label;
								expander.group = loadedPlaylist.group;
								expander.note = loadedPlaylist.note;
								p = expander.setResources(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that arrives during build() is reported even if a playlist was
					// produced.
					if ((expander != null) && (expander.isCancelled())) {
						saveStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (p != null) {
						saveStatus(PlaylistManagerStatus.EXPANDED);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(
								"com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(p);
						broadcastIntent.putExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.PLAYLIST_ID",
								p.playlistId);
						sendBroadcast(broadcastIntent);
						// Saving happens only after the EXPANDED broadcast. savePlaylist then
						// moves the status on to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(p, filename);
						}
					} else if (!cancelled) {
						// A cancel seen before the expander was made has been reported above.
						saveStatus(PlaylistManagerStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.action.SAVE".equals(action)) {
				saveStatus(PlaylistManagerStatus.SAVING);
				String filename = intent.getStringExtra("com.torvevio.simo.issaoui.app.ma.PlaylistManager.extra.FILENAME");
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.IntentService#onStartCommand(android.content.Intent,
	 * int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.torvevio.simo.issaoui.app.ma.Audio236380.PlaylistManager.action.CANCEL".equals(action)) {
				// This runs on the main thread while onHandleIntent runs on the worker thread, so
				// a CANCEL takes effect during a LOAD or EXPAND instead of waiting in the queue.
				// That is why cancelled, loader and expander are volatile. cancelled is never
				// cleared for the life of this service instance.
				cancelled = true;
				if (loader != null) {
					loader.state = FileState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued, so it also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
