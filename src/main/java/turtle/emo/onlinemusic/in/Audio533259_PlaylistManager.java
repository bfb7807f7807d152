/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can query progress through
 * the static readStatus helpers without binding to the service. A loaded or expanded playlist
 * becomes the static current playlist, which later expand and save requests read. Cancel requests
 * are caught in onStartCommand on the main thread, where they set a flag and mark the active store
 * or builder cancelled, which the worker checks once its load or expansion returns.
 */
package turtle.emo.onlinemusic.in;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio533259_PlaylistManager extends IntentService {
	/**
	 * Shared prefix for the action and broadcast names; STATUS_PREF_NAME is derived from it with
	 * the trailing dot removed.
	 */
	private static final String ACTION_PREFIX = "turtle.emo.onlinemusic.in.Audio533259.PlaylistManager.";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String PLAYLIST_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String ERROR_BROADCAST = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Extra keys are built from their own prefix, not from ACTION_PREFIX, so they cannot be formed
	 * from getActionPrefix.
	 */
	private static final String EXTRA_PREFIX =  "turtle.emo.onlinemusic.in.PlaylistManager.extra.";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Read by the load action; zero or a negative value skips the freshness check, and an absent
     * extra defaults to one day.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +"MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    /**
     * Honoured by the expand action unless EXTRA_FILENAME is the empty string; a missing filename
     * still reaches savePlaylist, which then reports ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Name of the preferences file holding the status: the action prefix minus its final dot.
	 */
	private static final String STATUS_PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	private static final String STATUS_FIELD = "STATUS";
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Static so it outlives each service instance; IntentService stops itself once its queue is
	 * empty, yet later requests and callers still see the last loaded or expanded playlist.
	 */
	private static Playlist currentPlaylist; 
	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile;
	 * nothing resets it, so it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set by this instance; the broadcasts report it, while other components read the
	 * copy kept in shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the builder or store of the current or latest operation so onStartCommand and
	 * onDestroy can cancel it from another thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistStore playlistLoader;

	public static final String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/* A convenience method which creates the intent for loading a playlist with the
	 * minimum of required parameters.
	 */
	static final Intent createLoadIntent(Context context, String filepath) {
		// A max age of zero disables the staleness check in loadPlaylist, so the file is accepted
		// whatever its timestamp.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio533259_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filepath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio533259_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio533259_PlaylistManager");
	}

	static final Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static final boolean isLoadingOrExpanding(ContextWrapper context) {
		// Reads the persisted status, so it reflects the last status written by any instance of
		// this service, including one that has since stopped.
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING); 
	}
	
	static final boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING); 
	}
	
	static final boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING); 
	}
	
	/**
	 * Loads through a new PlaylistStore kept in playlistLoader so cancellation can reach it, and
	 * returns the playlist or null; every null case except a cancelled load leaves a status that
	 * explains it.
	 */
	private Playlist loadPlaylist(String filePath, long maxAge) {
		
		Playlist result = null;
		playlistLoader = new Playlist.PlaylistStore();

		if (playlistLoader != null) {

			try {
				// Taken before the load so the time spent reading does not count toward the file's
				// age.
				long currentTime = System.currentTimeMillis();

				playlistLoader.load(this, filePath);
				
				// A cancelled load returns null without setting any status here, and a failed one
				// sets ERROR_LOADING.
				if (!playlistLoader.isCancelled() &&
						(playlistLoader.state != Playlist.PlaylistStore.LoadState.FAILED)) {
					long age = currentTime - playlistLoader.timestamp; 
					
					/*
					 * If a maximum age is set then make sure that the file is fresh
					 */
					if (maxAge > 0 ) {
						// A negative age means the stored timestamp lies in the future and is also
						// treated as stale. Example: maxAge 86,400,000 (one day) and a timestamp
						// 90,000,000 ms old gives age 90,000,000 > maxAge, so STALE and null.
						if ((age < 0) || (age > maxAge)) {
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					
					// FRESH is set only after the playlist is built, and AudioService hears of it
					// before onHandleIntent sends the loaded broadcast.
					result = new Playlist(playlistLoader, this);
					
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else if (playlistLoader.state == Playlist.PlaylistStore.LoadState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	static final PlaylistStatus readStatus(ContextWrapper context) {
		
		// Returns UNKNOWN when no status has been stored; otherwise valueOf turns the stored name
		// back into the constant written by setStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains(STATUS_FIELD))) {
			/*
			 * This may throw an error so see if a better way of handling it exists.
			 */
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_FIELD, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * Sends ERROR_BROADCAST carrying the current status name, so callers set the status first to
	 * report the right cause; filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static final void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value; 
	}	

	/**
	 * Writes the playlist through a PlaylistStore into the app's private file storage, setting
	 * SAVED and broadcasting PLAYLIST_SAVED on success, or ERROR_SAVING with an error broadcast on
	 * bad input or I/O failure.
	 */
	private void savePlaylist(Playlist currentPlaylist, String targetFilename) {

		// Null or empty names are rejected up front because openFileOutput needs a file name.
		if ( (currentPlaylist == null) || (targetFilename == null)
				|| ("".equals(targetFilename)) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(targetFilename, null);		
		} else {
			setStatus(PlaylistStatus.SAVING);

			// Kept in playlistLoader so onStartCommand and onDestroy can see the save in progress.
			playlistLoader = new Playlist.PlaylistStore(currentPlaylist);
			if (playlistLoader != null) {
				Playlist.PlaylistStore store = playlistLoader;
				try {
					store.state = Playlist.PlaylistStore.LoadState.SAVING;
					DataOutputStream dataOutputStream = null;
					// The inner try marks the store FAILED before rethrowing, and the finally
					// block flushes and closes the stream on both paths; the outer catch turns any
					// IOException, including one from flush or close, into ERROR_SAVING.
					try {
						dataOutputStream = new DataOutputStream(new BufferedOutputStream(
								openFileOutput(targetFilename, Context.MODE_PRIVATE)));
						
						store.write(dataOutputStream);
						store.state = Playlist.PlaylistStore.LoadState.DONE;
					} catch (IOException e) {
						store.state = Playlist.PlaylistStore.LoadState.FAILED;
						throw e;
					} finally {
						if (dataOutputStream != null) {
							dataOutputStream.flush();
							dataOutputStream.close();
						}
					}
					
					// Reached only when write, flush and close all succeeded.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(PLAYLIST_SAVED_BROADCAST);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					
					intent.putExtra(EXTRA_FILENAME, targetFilename);
			
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(targetFilename, null);
				}
			}
		}
	}
	
	/**
	 * Updates the field and persists the name with commit, which writes synchronously, so a
	 * readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(STATUS_PREF_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(STATUS_FIELD, status.name());
				editor.commit();
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must exist before any intent is handled, since every outcome is reported
		// through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// While status is SAVING the store is left alone, so destroying the service does not flag
		// that save as cancelled; otherwise a store still loading or saving is marked CANCELLED.
		if( (status != PlaylistStatus.SAVING) &&
			(playlistLoader != null) &&
			((playlistLoader.state == Playlist.PlaylistStore.LoadState.LOADING) ||
			(playlistLoader.state == Playlist.PlaylistStore.LoadState.SAVING))) {
			playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
		}
		
		// Only a builder that is pending or running is cancelled; a finished one is left as is.
		if( (playlistExpander != null) &&
			((playlistExpander.state == Playlist.PlaylistBuilder.ExpandState.PENDING) ||
			(playlistExpander.state == Playlist.PlaylistBuilder.ExpandState.RUNNING))) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 *               This may be null if the service is being restarted after
	 *               its process has gone away.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent, possible when the service is restarted, is ignored.
		if(intent != null) {
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				// LOADING is persisted before any check so isLoadingOrExpanding reports true while
				// the request is handled.
				setStatus(PlaylistStatus.LOADING);
				String filepath = intent.getStringExtra(
						EXTRA_FILENAME);
				// Without the extra the limit is one day; createLoadIntent passes zero to disable
				// it.
				long maxage = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DateUtils.DAY_IN_MILLIS);
				if((filepath != null) && !"".equals(filepath)) {
					Playlist loadedPlaylist = loadPlaylist(filepath, maxage);
					// The outcome is broadcast only if no cancel flag, cancelled store or
					// cancelled builder is seen; otherwise the status becomes CANCELLED_LOADING
					// and an error is broadcast, even when a playlist was loaded.
					if(!cancelled && ((playlistLoader == null) || 
										(!playlistLoader.isCancelled())) &&
										(playlistExpander == null ||
										!playlistExpander.isCancelled())) {
						if(loadedPlaylist != null) {
							broadcastLoadedPlaylist(loadedPlaylist, filepath);
						} else {
							// A null result here carries the status loadPlaylist set, such as
							// STALE, NOT_FOUND or ERROR_LOADING, in EXTRA_STATUS.
							Intent bintent = new Intent();
							bintent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);

							bintent.putExtra(EXTRA_STATUS, status.name());
							bintent.putExtra(EXTRA_FILENAME, filepath);
							
							broadcaster.sendBroadcast(bintent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filepath, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filepath, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the static current playlist, so a load must already have
				// completed in this process.
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					String playlistId = playlist.id;
					Playlist expandedPlaylist = null;
					// Each id names a string array resource; the four arrays are passed together
					// to expand.
					int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
							0);
					int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
							0);
					String localFilename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = (!"".equals(localFilename)) && 
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							String[] files = null;
							String[] titles = null;
							String[] descriptions = null;
							String[] trackTypes = null;
							// The builder takes the old playlist's id and title and copies its
							// source, created, version and modified values, so the expanded
							// playlist keeps the identity of the one it replaces.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if(playlistExpander != null) {
								files = resources.getStringArray(fileResId);
								titles = resources.getStringArray(titleResId);
								descriptions = resources.getStringArray(descriptionResId);
								trackTypes = resources.getStringArray(trackTypeResId);
								
								playlistExpander.source = playlist.source;
								playlistExpander.created = playlist.created;
								playlistExpander.version = playlist.version;
								playlistExpander.modified = playlist.modified;
								
								expandedPlaylist = playlistExpander.expand(
											files, titles, descriptions,
											trackTypes).build();
							}
						}
					}
					
					// Cancellation is checked before the result, so a cancel during expansion wins
					// even when a playlist was built.
					if( (playlistExpander != null) &&
						(playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService hears of the expansion before currentPlaylist is switched
						// and the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if(expandedPlaylist != null) {
							Intent bintent = new Intent();		
					
							bintent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							
							/* Switch the current playlist to the expanded one.
							 */
							currentPlaylist = expandedPlaylist;
					
							bintent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

							broadcaster.sendBroadcast(bintent);
						}
						// Saving runs on the same worker thread after the expanded broadcast, so
						// its own SAVED or error broadcast follows that one.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, localFilename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);					
						broadcastError(null, playlistId);
					}
				} else { /* if there is no loaded playlist to expand */
					setStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, null);	
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if it rejects the input.
				setStatus(PlaylistStatus.SAVING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here on the main thread because onHandleIntent runs queued
		// intents one after another, so a cancel queued there would run only after the work it
		// should stop.
		if( (intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistStore.LoadState.CANCELLED;
			}
			if(playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still handed to super, which queues it for onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Makes the loaded playlist current before broadcasting, so receivers that call
	 * getCurrentPlaylist see it.
	 */
	private void broadcastLoadedPlaylist(Playlist loadedPlaylist, String filePath) {
		if(loadedPlaylist != null) {
			Intent intent = new Intent();		
	
			intent.setAction(PLAYLIST_LOADED_BROADCAST);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			/* Switch the current playlist and broadcast the change.
			 */
			currentPlaylist = loadedPlaylist;
	
			intent.putExtra(EXTRA_FILENAME, filePath);
			intent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);

			broadcaster.sendBroadcast(intent);
		}
	}
}
