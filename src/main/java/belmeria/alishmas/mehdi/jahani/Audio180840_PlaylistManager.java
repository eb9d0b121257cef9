/*
 * Runs playlist work on a background thread: it loads a stored playlist, expands the current
 * playlist from resource string arrays, and saves a playlist to a private file, reporting each
 * outcome as a broadcast intent. LOAD and EXPAND put their result in the static currentPlaylist.
 * Receivers of the success broadcasts read that playlist through getCurrentPlaylist, because the
 * broadcasts carry only a filename or an id. CANCEL is handled in onStartCommand on the main
 * thread, so it can flag the store and expander objects while onHandleIntent is still using them
 * on the worker thread. Every status change is also written to shared preferences, where the
 * static helpers read it without a service instance.
 */
package belmeria.alishmas.mehdi.jahani;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for managing playlists in the background.
 */
public class Audio180840_PlaylistManager extends IntentService
{
	/*
	 * A static reference for the current playlist.
	 * 
	 * The playlist object is accessible as a static member outside the
	 * PlaylistManager.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread; it
	 * stays UNKNOWN until the first setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Each load and save replaces the store, and each expansion replaces the expander, before the
	 * work starts, so the main thread can cancel the running subtask; neither is set back to null
	 * afterwards.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL request and never cleared in this class, so later LOAD and EXPAND
	 * requests handled by the same instance are reported as cancelled.
	 */
	private volatile boolean cancelled;

    /**
     * The name given to IntentService names its worker thread.
     */
    public Audio180840_PlaylistManager() {
        super("Audio180840_PlaylistManager");
    }

    @Override
	public void onCreate()
	{
		super.onCreate();
	}
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind a LOAD or EXPAND already running.
     */
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
    	/*
    	 * Received an intent object.
    	 */
    	if (intent != null)
    	{
    		final String action = intent.getAction();
    		
    		if ("com.example.player.Audio180840.PlaylistManager.action.CANCEL".equals(action))
    		{
    			cancelled = true;
    			
    			if (store != null)
    			{
    				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
    			}

    			if (expander != null)
    			{
    				expander.cancel();
    			}
    			
    			// Stopping without a start id stops the service whatever requests are still
    			// queued, which leads to onDestroy.
    			stopSelf();
    		}
    	}
    	
		// The superclass queues the intent for onHandleIntent, so a CANCEL also arrives there,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called on the worker thread for one queued intent at a time; each action branch ends by
	 * setting a status and sending a broadcast.
	 */
	@Override
    protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			if ("com.example.player.Audio180840.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
				// The default is 24 hours in milliseconds; a value of zero or less turns off the
				// age check in loadPlaylist.
				final long maxAgeMillis = intent.getLongExtra("com.example.player.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					// loadPlaylist sets FRESH, STALE, NOT_FOUND or ERROR_LOADING itself and
					// returns null whenever no playlist is produced.
					final Playlist loaded = loadPlaylist(filename, maxAgeMillis);

					// The task is cancelled if the service or one of its subtasks was cancelled.
					if (cancelled || ((store != null) && store.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						// A cancel wins over the load result, so even a successfully loaded
						// playlist is dropped and currentPlaylist is left unchanged.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						// Attempt to load a playlist was successful.
						if (loaded != null)
						{
							/*
							 * Broadcast loaded playlist to listeners.
							 */
							if (loaded != null)
							{
                                final Intent broadcast = new Intent();
                                broadcast.setAction("com.example.player.Audio180840.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // Assigned before sending the broadcast so that receivers calling
                                // getCurrentPlaylist already see the new playlist; the status
                                // stays FRESH from loadPlaylist.
                                currentPlaylist = loaded;
                                broadcast.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);

                                sendBroadcast(broadcast);
							}
						}
						// Attempt to load a playlist was not successful.
                        else
                        {
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.example.player.Audio180840.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The STATUS extra tells receivers why loading failed, for example
                            // STALE when the stored timestamp is 30 hours old and the default
                            // 24-hour limit applies.
                            broadcast.putExtra("com.example.player.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);

                            sendBroadcast(broadcast);
                        }
					}
				}
			}
			else if ("com.example.player.Audio180840.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Reading the shared reference into a local keeps the same playlist for the whole
				// expansion, even if setCurrentPlaylist is called meanwhile.
				final Playlist original = currentPlaylist;

				if (original == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else
				{
					// Kept for the error broadcasts after expansion, which name the playlist by
					// id.
					final String originalPlaylistId = original.id;

					// A missing extra leaves 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					final int filesArrayId = intent.getIntExtra("com.example.player.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesArrayId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsArrayId = intent.getIntExtra("com.example.player.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesArrayId = intent.getIntExtra("com.example.player.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
					// A null filename passes this test because "".equals(null) is false;
					// savePlaylist then rejects it and reports ERROR_SAVING.
					final boolean save = (("".equals(filename) == false) && intent.getBooleanExtra("com.example.player.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

					Playlist expanded = null;

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					}
					else if (original != null)
					{
						final 	Resources res = getResources();

						if (res != null)
						{
							// Stored in the field before expanding so that a CANCEL or onDestroy
							// on the main thread can reach it through expander.cancel().
							expander = new Playlist.PlaylistExpander(original.id, original.name);

							if (expander != null)
							{
								final String[] files = res.getStringArray(filesArrayId);
								final String[] titles = res.getStringArray(titlesArrayId);
								final String[] descriptions = res.getStringArray(descriptionsArrayId);
								final String[] trackTypes = res.getStringArray(trackTypesArrayId);

								/*
								 * Copy the metadata from the original playlist
								 * into the expander.
								 */
								expander.title = original.title;
								expander.author = original.author;
								expander.description = original.description;
								expander.version = original.version;

								// expand takes the four resource arrays, and build turns the
								// expander, with the copied metadata, into the new Playlist.
								expanded = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// The expansion operation was cancelled.
					if ((expander != null) && expander.isCancelled())
					{
						// Checked after the expansion, so a cancel that arrived during the work
						// wins over any result.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
					else if (expanded != null)
					{
						// EXPANDED is set first; if saving was requested, savePlaylist then moves
						// the status on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						/*
						 * Broadcast the expanded playlist to listeners.
						 */
						if (expanded != null)
						{
                            final Intent broadcast = new Intent();
                            broadcast.setAction("com.example.player.Audio180840.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            /*
                             * Make the expanded playlist the application's
                             * current playlist.
                             */
                            currentPlaylist = expanded;
                            // Only the id travels in the broadcast; receivers get the playlist
                            // itself through getCurrentPlaylist, which is why it was replaced
                            // first.
                            broadcast.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", expanded.id);

                            sendBroadcast(broadcast);
						}

						/*
						 * The savePlaylist method takes care of setting the
						 * state of PlaylistManager to SAVING.
						 */
						if (save)
                        {
							// Saves the expanded playlist itself, which is now also the current
							// one.
							savePlaylist(expanded, filename);
						}
					}
					else if (!cancelled)
					{
						// The !cancelled guard keeps a request skipped above from also being
						// reported as an error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
			}
			else if ("com.example.player.Audio180840.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// SAVE writes whatever playlist is current; a null playlist or filename ends as
				// ERROR_SAVING inside savePlaylist.
				final Playlist pl = currentPlaylist;
				final String filename = intent.getStringExtra("com.example.player.PlaylistManager.extra.FILENAME");
				
				savePlaylist(pl, filename);
			}
			else if ("com.example.player.Audio180840.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * While the status is SAVING the store is left alone, so a save in progress is not marked
	 * cancelled; a pending or running expander is cancelled in every case.
	 */
	@Override
    public void onDestroy()
	{
		/*
		 * If there have been subtasks executing, cancel them at the first 
		 * opportunity.
		 */
		if (status != PlaylistStatus.SAVING)
		{
			if ((store != null) && ((store.state == Playlist.PlaylistStore.StoreState.LOADING) || (store.state == Playlist.PlaylistStore.StoreState.SAVING)))
			{
				store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
			}
		}
		
		if ((expander != null) && ((expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING) || (expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)))
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * Loads a serialized playlist.
	 *
	 * @param filename	The file name of the serialized playlist.
	 *
	 * @return			A Playlist object.
	 */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
    	Playlist result = null;

    	// A new store per load, published in the field so that CANCEL can mark it.
    	store = new Playlist.PlaylistStore();
        if (store != null)
    	{
    		try
    		{
    			// The time is taken before reading, so the time spent loading the file does not
    			// count toward the playlist's age.
    			final long now = System.currentTimeMillis();
    			
				store.load(this, filename);
				
				// No status is set here; onHandleIntent chooses between the cancelled report and
				// the not-loaded broadcast.
				if (store.isCancelled() || (store.state == Playlist.PlaylistStore.StoreState.FAILED))
				{
					result = null;
				}
				else
				{
					final long diff = now - store.timestamp;

					// For example, with the 86400000 ms default, a timestamp 25 hours old gives a
					// diff of 90000000, which is over the limit, so the playlist is STALE; a
					// timestamp in the future gives a negative diff and is also STALE.
					if ((maxAgeMillis > 0) && ((diff < 0) || (diff > maxAgeMillis)))
					{
                        setStatus(PlaylistStatus.STALE);
					}
					else
					{
                        result = new Playlist(store, this);
                        setStatus(PlaylistStatus.FRESH);
					}					
				}
			}
    		catch (FileNotFoundException e)
			{
    			// This catch must come before IOException, which is its superclass.
    			setStatus(PlaylistStatus.NOT_FOUND);
			}
    		catch (IOException e)
			{
    			e.printStackTrace();
    			setStatus(PlaylistStatus.ERROR_LOADING);
			}
    	}
    	
    	return result;
    }
    
    private void savePlaylist(final Playlist pl, final String filename)
    {
    	DataOutputStream dos = null;

    	// Invalid input is reported at once and nothing is written.
    	if ((pl == null) || (filename == null) || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    	}
    	else
    	{
    		setStatus(PlaylistStatus.SAVING);
			// Built from the playlist and published in the field, so onDestroy can see its state.
			store = new Playlist.PlaylistStore(pl);
    		if (store != null)
    		{
	    		try
	    		{
	    			store.state = Playlist.PlaylistStore.StoreState.SAVING;

	    			try
	    			{
	    				// MODE_PRIVATE creates the file in the app's private storage, replacing
	    				// any earlier file with that name.
	    				dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename,
	    						MODE_PRIVATE)));

	    				store.write(dos);
	    				store.state = Playlist.PlaylistStore.StoreState.DONE;
	    			}
	    			catch (IOException ioe)
	    			{
	    				// Marks the store as failed, then rethrows so the outer catch sets the
	    				// status and sends the error broadcast.
	    				store.state = Playlist.PlaylistStore.StoreState.FAILED;
	    				throw ioe;
	    			}
	    			finally
	    			{
	    				if (dos != null)
	    				{
	    					try
	    					{
	    						// Flushing happens inside try and closing inside finally, so the
	    						// stream is closed even if the flush fails; an exception from
	    						// either still reaches the outer catch after the state was set to
	    						// DONE.
	    						dos.flush();
	    					}
	    					finally
	    					{
	    						dos.close();
	    					}
	    				}
	    			}
	    			
	    			// Reached only when the write, the flush and the close have all succeeded.
	    			setStatus(PlaylistStatus.SAVED);
		    		final Intent broadcast = new Intent();
		    		
		    		broadcast.setAction("com.example.player.Audio180840.PlaylistManager.broadcast.PLAYLIST_SAVED");
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		broadcast.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
		    		
		    		sendBroadcast(broadcast);
	    		}
	    		catch (IOException e)
	    		{
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
	    		}
    		}
    	}
    }
    
    /**
     * The STATUS extra comes from the status field, so callers set the status before calling; the
     * filename and id extras are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
    	final Intent broadcast = new Intent();
    	
    	broadcast.setAction("com.example.player.Audio180840.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.example.player.PlaylistManager.extra.STATUS", this.status.name());
    	
    	if (filename != null)
    	{
        	broadcast.putExtra("com.example.player.PlaylistManager.extra.FILENAME", filename);
    	}

    	if (playlistId != null)
    	{
        	broadcast.putExtra("com.example.player.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    	}
		
		sendBroadcast(broadcast);
    }
    
    /*
     * Updates the status of this PlaylistManager and stores it under the key
     * "STATUS" in the PlaylistManager's shared preferences, where the static
     * methods of this class can read it.
     * 
     * @param status	A status of the PlaylistManager.
     */
    private void setStatus(final PlaylistStatus status)
    {
    	this.status = status;
    	
        SharedPreferences prefs = this.getSharedPreferences("com.example.player.Audio180840.PlaylistManager", MODE_PRIVATE);
        if (prefs != null)
        {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null)
        	{
        		editor.putString("STATUS", status.name());
        		// commit writes synchronously on the worker thread, so readStatus on another
        		// thread sees the new value once this returns.
        		editor.commit();
        	}
        }
    }
    
    /*
     * Reads the status of the PlaylistManager from the key "STATUS" of the
     * PlaylistManager's shared preferences.
     * 
     * @param context	The application context.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	// This must use the same preferences name as setStatus, or readers would see only UNKNOWN.
    	SharedPreferences prefs = context.getSharedPreferences("com.example.player.Audio180840.PlaylistManager", MODE_PRIVATE);
        if ((prefs != null)
        		&& (prefs.contains("STATUS")))
        {
        	// valueOf throws IllegalArgumentException if the stored string matches no
        	// PlaylistStatus constant.
        	result = PlaylistStatus.valueOf(prefs.getString(
            		"STATUS",
            		PlaylistStatus.UNKNOWN.name()));
        }

    	return result;
    }
    
    /*
     * Indicates whether the PlaylistManager is currently LOADING or EXPANDING.
     * 
     * @returns true indicates a playlist is currently being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context)
    {
    	// These helpers report the last persisted status, which remains until the next setStatus,
    	// even after the service is destroyed.
    	final PlaylistStatus status = Audio180840_PlaylistManager.readStatus(context);
    	
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }
    
    /*
     * Indicates whether the PlaylistManager is currently in the process of
     * expanding the playlist.
     * 
     * @returns true indicates the playlist is currently being expanded.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = Audio180840_PlaylistManager.readStatus(context);
    	
		return (status == PlaylistStatus.EXPANDING);
    }
    
    /*
     * Indicates whether the PlaylistManager is currently in the process of
     * saving or expanding the playlist.
     * 
     * @returns true indicates the playlist is currently being saved or expanded.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context)
    {
    	final PlaylistStatus status = Audio180840_PlaylistManager.readStatus(context);
    	
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
    
    											/*
    											 * Static Method
    											 */
	
	static Playlist getCurrentPlaylist()
	{
		// May be null until a load or expansion succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		// The playlist set here is what a later EXPAND uses as its original and what SAVE writes.
		Audio180840_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
}
