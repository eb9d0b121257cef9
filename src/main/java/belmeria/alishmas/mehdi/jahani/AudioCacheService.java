/*
 * Keeps a per-URL audio cache store and passes the heavy work to other services: downloads go to
 * FileDownloader, saving to AudioCacheSaver and loading to AudioCacheLoader. Each is started with
 * an Intent and answers with broadcasts, which the three inner receivers turn into store updates
 * and this service's own AudioCache broadcasts. savingFilename and loadingFilename mark the save
 * and the load in flight, so only replies for those names are acted on. pendingLoadFilename holds
 * a load that waits for a save of the same file to end. The PlaylistLoader methods delegate to
 * cacheStore and return neutral defaults once onDestroy has set it to null.
 */
package belmeria.alishmas.mehdi.jahani;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements PlaylistLoader {
	
	/**
	 * The receivers are created and registered in onCreate and unregistered and nulled in
	 * onDestroy; the null checks there register each one at most once per instance.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Set true with savingFilename in saveCache and cleared when the saver replies for that name;
	 * savingFilename is "" when no save is awaited.
	 */
	private boolean saving;
	private String savingFilename;
	
	/**
	 * Mirrors the saving pair for AudioCacheLoader: set in loadCache and cleared by any loader
	 * reply that matches loadingFilename.
	 */
	private boolean loading;
	private String loadingFilename;
	/**
	 * Name of the last file loaded into cacheStore; onDestroy saves back to it, and while it is ""
	 * saveCache skips the save.
	 */
	String cacheFilename = "";
	/**
	 * A load requested while the same name was being saved; the saver receiver starts it after the
	 * save ends.
	 */
	String pendingLoadFilename = "";
	
	/**
	 * Optional outside listener, called after the STATUS_CHANGE broadcast for each status change;
	 * may be null.
	 */
	private CacheListener cacheListener;
	
	// should never EVER be null aside from before onCreate and after onDestroy.
	// otherwise NPEs will abound!
	PlaylistLoader cacheStore = new AudioCacheMap();
	
	private final Handler handler = new Handler();
	
	@Override
	public void onCreate() {
		// Swapping out a null store or the shared AudioCacheMap.INSTANCE makes sure the listener
		// below is attached to a map of this service's own.
		if (cacheStore == null || cacheStore == AudioCacheMap.INSTANCE)
			cacheStore = new AudioCacheMap();
		// The wrapper broadcasts first and then forwards to cacheListener; the same wrapper is
		// attached again in the loader receiver because a loaded map replaces cacheStore.
		cacheStore.setCacheListener(new CacheListener() {
			@Override
			public final void onStatusChange(String uri, CacheItem.CacheState state) {
				broadcastStatusChange(uri, state);
				if (cacheListener != null)
					cacheListener.onStatusChange(uri, state);
			}
		});
		// The filter lists the four FileDownloader outcomes that FileDownloaderReceiver handles.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("org.example.player.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("org.example.player.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("org.example.player.FileDownloader.broadcast.CANCELLED");
			filter.addAction("org.example.player.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerAppReceiver(downloaderReceiver, filter);
		}
		// Registering the saver receiver also resets the saving state, so no stale name can match
		// a reply.
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("org.example.player.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("org.example.player.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("org.example.player.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				saving = false;
				savingFilename = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("org.example.player.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("org.example.player.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("org.example.player.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFilename = "";
			}
		}
	}
	
	/**
	 * From Android 13 (TIRAMISU) a flag can be given; RECEIVER_NOT_EXPORTED limits these receivers
	 * to broadcasts from the app itself, while older versions take the plain call.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(receiver, filter);
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no reply can change state while the service is
		// being torn down.
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFilename = "";
		}
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFilename = "";
		}
		// Must run before cacheStore is nulled, since saveCache does nothing without a store; the
		// saver gets the map inside its Intent.
		saveCache(cacheFilename);
		if (cacheStore != null)
			cacheStore.setCacheListener(null);
		cacheStore = null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Actions are matched by exact string; START and SET_ITEM only cause the service to be
		// created if needed.
		final String action = intent.getAction();
		String tempFilename;
		if (action.equals("org.example.player.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("org.example.player.AudioCache.action.SAVE_CACHE")) {
			
			// A missing or empty FILENAME extra falls back to a fixed default name, so save and
			// load from an Intent always have a name.
			tempFilename = intent.getStringExtra("org.example.player.extra.FILENAME");
			if (tempFilename == null || tempFilename.length() == 0)
				tempFilename = "Lorg/example/player_cache.dat";
			saveCache(tempFilename);
			
		} else if (action.equals("org.example.player.AudioCache.action.LOAD_CACHE")) {
			
			tempFilename = intent.getStringExtra("org.example.player.extra.FILENAME");
			if (tempFilename == null || tempFilename.length() == 0)
				tempFilename = "Lorg/example/player_cache.dat";
			loadCache(tempFilename);
			
		} else if (action.equals("org.example.player.AudioCache.action.SET_ITEM")) {
			
			// nothing to do
			
		} else if (action.equals("org.example.player.AudioCache.action.DOWNLOAD")) {
			
			// OVERWRITE and AUTOPLAY default to false when the extras are absent; a null FROM_URI
			// makes download return false.
			download(intent.getStringExtra("org.example.player.extra.FROM_URI"),
					intent.getBooleanExtra("org.example.player.extra.OVERWRITE", false),
					intent.getBooleanExtra("org.example.player.extra.AUTOPLAY", false));
			
		} else if (action.equals("org.example.player.AudioCache.action.DELETE")) {
			
			deleteAudio(intent.getStringExtra("org.example.player.extra.FROM_URI"));
		}
		// START_NOT_STICKY: if the process is killed, the system does not restart the service
		// until a new start request.
		return START_NOT_STICKY;
	}
	
	/**
	 * Every branch ignores an empty URL or one the store does not know, so only items already in
	 * cacheStore change status.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String url;
			if ("org.example.player.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				url = intent.getStringExtra("org.example.player.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (cacheStore.hasItem(url)) {
						final String path = intent.getStringExtra("org.example.player.extra.TO_PATH");
						cacheStore.setStatus(url, CacheItem.CacheState.DOWNLOADING);
						broadcastDownloading(url, path);
					} // ignore if not found
				} // ignore if a bad url is received
			} // end downloading
			// The downloaded flag is set before the status, and the AUTOPLAY value the downloader
			// echoed back is passed on with the path.
			if ("org.example.player.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				
				// extract the media url and encoded filename from the callback
				
				url = intent.getStringExtra("org.example.player.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (cacheStore.hasItem(url)) {
						final String path = intent.getStringExtra("org.example.player.extra.TO_PATH");
						cacheStore.setDownloaded(url, true);
						cacheStore.setStatus(url, CacheItem.CacheState.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("org.example.player.extra.AUTOPLAY", false);
						broadcastDownload(url, path, autoplay);
					} // ignore if not found
				} // ignore if a bad url is received
			} // end downloaded
			
			else if ("org.example.player.FileDownloader.broadcast.CANCELLED".equals(action)) {
				url = intent.getStringExtra("org.example.player.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (cacheStore.hasItem(url)) {
						cacheStore.setStatus(url, CacheItem.CacheState.CANCELLED);
					}
				}
			}
			
			else if ("org.example.player.FileDownloader.broadcast.ERROR".equals(action)) {
				url = intent.getStringExtra("org.example.player.extra.FROM_URI");
				if (url != null && url.length() > 0) {
					if (cacheStore.hasItem(url)) {
						
						cacheStore.setStatus(url, CacheItem.CacheState.ERROR);
						
						// A downloader message is sent on in the FILE extra of an AudioCache ERROR
						// broadcast; without one, broadcastError sends FILE as "".
						final String message = intent.getStringExtra("org.example.player.extra.ERROR_MESSAGE");
						if (message != null && message.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("org.example.player.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("org.example.player.extra.FILE", message);
							sendBroadcast(errorIntent);
						} else
							broadcastError();
					}
				} // ignore if a bad url is received
			}
		} // end onReceive
		
	} // end FileDownloaderReceiver
	
	/**
	 * Saved, cancelled and error replies all clear the saving state and then start any pending
	 * load. Example: while "a.dat" is being saved, loadCache("a.dat") only sets
	 * pendingLoadFilename; SAVED for "a.dat" clears savingFilename to "", so the loadCache call
	 * here no longer matches it and starts the loader.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			if ("org.example.player.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("org.example.player.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					
					broadcastSaved(filename);
					saving = false;
					// Clearing savingFilename before loadCache is needed, or loadCache would see
					// the name as still saving and only queue it again.
					savingFilename = "";
					
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} // end saved
			
			else if ("org.example.player.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("org.example.player.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastCancelled(filename);
					saving = false;
					savingFilename = "";
					
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} // end cancelled
			
			else if ("org.example.player.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("org.example.player.extra.FILENAME");
				if (filename != null && filename.equals(savingFilename)) {
					broadcastError();
					saving = false;
					savingFilename = "";
					
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadCache(pendingLoadFilename);
						pendingLoadFilename = "";
					}
				}
			} // end error
		} // end onReceive
	} // end AudioCacheSaverReceiver
	
	/**
	 * LOADED replaces the whole store with the map parceled in the reply; items held before the
	 * load are not merged in. cacheFilename is set so onDestroy later saves back to the same file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("org.example.player.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("org.example.player.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					cacheFilename = filename;
					cacheStore = (AudioCacheMap) intent.getParcelableExtra("org.example.player.extra.AUDIO_CACHE");
					
					if (filename.equals(pendingLoadFilename))
						pendingLoadFilename = "";
					
					// The new map object needs the wrapper listener attached again, or status
					// changes would stop reaching broadcasts and cacheListener.
					cacheStore.setCacheListener(new CacheListener() {
						@Override
						public final void onStatusChange(String uri, CacheItem.CacheState state) {
							broadcastStatusChange(uri, state);
							if (cacheListener != null)
								cacheListener.onStatusChange(uri, state);
						}
					});
					
					broadcastLoaded(filename);
					loading = false;
					loadingFilename = "";
				}
			} // end loaded
			
			else if ("org.example.player.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("org.example.player.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastCancelled(filename);
					loading = false;
					loadingFilename = "";
				}
			} // end cancelled
			
			else if ("org.example.player.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("org.example.player.extra.FILENAME");
				if (filename != null && filename.equals(loadingFilename)) {
					broadcastError();
					loading = false;
					loadingFilename = "";
				}
			} // end error
			
		} // end onReceive
	} // end AudioCacheLoaderReceiver

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public final boolean hasItem(String url) {
		// These delegates return false, NONE, "" or CacheItem.empty() while cacheStore is null,
		// which is the case after onDestroy.
		return cacheStore != null ? cacheStore.hasItem(url) : false;
	}

	@Override
	public final boolean isCached(String url) {
		return cacheStore != null ? cacheStore.isCached(url) : false;
	}

	@Override
	public final CacheItem.CacheState getStatus(String url) {
		return cacheStore != null ? cacheStore.getStatus(url) : (CacheItem.CacheState.NONE);
	}

	@Override
	public final String getPath(String url) {
		return cacheStore != null ? cacheStore.getPath(url) : "";
	}

	@Override
	public final String getUrl(String url) {
		return cacheStore != null ? cacheStore.getUrl(url) : "";
	}

	@Override
	public final String createPath(String url) {
		return cacheStore != null ? cacheStore.createPath(url) : "";
	}
	
	/**
	 * Each broadcast helper builds an Intent with an AudioCache action and CATEGORY_DEFAULT and
	 * sends it with sendBroadcast.
	 */
	final void broadcastDownloading(final String url, final String path) {
		
		Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.FROM_URI", url);
		intent.putExtra("org.example.player.extra.TO_PATH", path);
		sendBroadcast(intent);
	}
	
	final void broadcastDownload(final String url, final String path, final boolean autoplay) {
		
		Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.FROM_URI", url);
		intent.putExtra("org.example.player.extra.TO_PATH", path);
		intent.putExtra("org.example.player.extra.AUTOPLAY", autoplay);
		sendBroadcast(intent);
	}
	
	/**
	 * Sends FILE as "" and no ERROR_MESSAGE; the two-argument form below carries both.
	 */
	final void broadcastError() {
		
		Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.FILE", "");
		sendBroadcast(intent);
	}
	
	final void broadcastError(final String file, final String error) {
		
		Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.ERROR_MESSAGE", error);
		intent.putExtra("org.example.player.extra.FILE", file);
		sendBroadcast(intent);
	}
	
	final void broadcastStatusChange(final String url, final CacheItem.CacheState state) {
		
		Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The state goes out as its enum constant name, so receivers can turn it back with
		// CacheState.valueOf.
		intent.putExtra("org.example.player.extra.STATUS", state.name());
		intent.putExtra("org.example.player.extra.FILE", url);
		sendBroadcast(intent);
	}
	
	final void broadcastCancelled(final String filename) {
		
		Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	final void broadcastLoaded(final String filename) {
		
		Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	final void broadcastSaved(final String filename) {
		
		Intent intent = new Intent();
		intent.setAction("org.example.player.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("org.example.player.extra.FILENAME", filename);
		sendBroadcast(intent);
	}
	
	/**
	 * A null or empty name, or a null store, skips the save; repeating the save in flight is
	 * ignored. A different name takes over savingFilename, so after saveCache("a") and then
	 * saveCache("b"), a SAVED reply for "a" is ignored and saving stays true until "b" replies.
	 */
	final void saveCache(final String filename) {
		if (filename != null && filename.length() > 0 && cacheStore != null) {
			if (!filename.equals(savingFilename)) {
				// now to save it
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// The cast holds for every store assigned in this class, since each one is an
				// AudioCacheMap.
				intent.putExtra("org.example.player.extra.AUDIO_CACHE", (AudioCacheMap)cacheStore);
				intent.putExtra("org.example.player.extra.FILENAME", filename);
				saving = true;
				savingFilename = filename;
				startService(intent);
			}
		}
	}
	
	/**
	 * Unlike saving, the loader Intent carries only the filename; the map comes back in the LOADED
	 * reply. After onDestroy the null store makes this a no-op.
	 */
	final void loadCache(final String filename) {
		if (filename != null && filename.length() > 0 && cacheStore != null) {
			// As with saving, a repeat of the load in progress is ignored, and a new name replaces
			// loadingFilename. A file still being saved is loaded once its save ends.
			if (filename.equals(savingFilename)) {
				pendingLoadFilename = filename;
			} else if (!filename.equals(loadingFilename)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("org.example.player.extra.FILENAME", filename);
				loading = true;
				loadingFilename = filename;
				startService(intent);
				
				// Once the load that was waiting is started here, its pending entry is cleared so
				// the saver receiver will not start it a second time.
				if (filename.equals(pendingLoadFilename))
					pendingLoadFilename = "";
			}
		}
	}
	
	@Override
	public final void setCacheListener(CacheListener listener) {
		cacheListener = listener;
	}

	@Override
	public final void setItemPath(String url, String path) {
		if (cacheStore != null)
			cacheStore.setItemPath(url, path);
	}

	@Override
	public final void setProgress(String url, int percentage) {
		if (cacheStore != null)
			cacheStore.setProgress(url, percentage);
	}

	@Override
	public final void setStatus(String url, CacheItem.CacheState state) {
		if (cacheStore != null)
			cacheStore.setStatus(url, state);
	}

	@Override
	public final void setDownloaded(final String url, final boolean downloaded) {
		if (cacheStore != null)
			cacheStore.setDownloaded(url, downloaded);
	}

	@Override
	public final void updateItem(final String url, final int percentage, final CacheItem.CacheState state) {
		if (cacheStore != null)
			cacheStore.updateItem(url, percentage, state);
	}

	@Override
	public final String getCacheDirectory() {
		return cacheStore != null ? cacheStore.getCacheDirectory() : "";
	}

	@Override
	public final CacheItem getItem(String url) {
		return cacheStore != null ? cacheStore.getItem(url) : CacheItem.empty();
	}

	/**
	 * Keeps the playback position, in milliseconds, with the url's item in the store.
	 */
	public final void savePosition(final String url, final int position) {
		// An unknown URL is ignored; for a known one, the position is written straight onto the
		// item the store returns.
		if (cacheStore != null && cacheStore.hasItem(url))
			cacheStore.getItem(url).position = position;
	}

	/**
	 * Returns true when the item is already cached with its file on disk, which sends
	 * ALREADY_IN_CACHE and sets READY, or when a download is queued. It returns false for a null
	 * store, a null or empty URL, or when DownloadPolicy does not allow downloading. A cached item
	 * whose file is gone falls through to a new download.
	 */
	public final boolean download(final String url, final boolean overwrite, final boolean autoplay) {
		if (cacheStore != null && url != null) {
			if (url.length() > 0) {
				
				if (!overwrite && cacheStore.isCached(url)) { // we already have it!
					final String path = cacheStore.getPath(url);
					if (new File(path).exists()) { // sanity check to make sure that it hasn't been deleted behind the cache's back
						cacheStore.setStatus(url, CacheItem.CacheState.READY);
						Intent intent = new Intent();
						intent.setAction("org.example.player.AudioCache.broadcast.ALREADY_IN_CACHE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.putExtra("org.example.player.extra.FROM_URI", url);
						intent.putExtra("org.example.player.extra.TO_PATH", path);
						intent.putExtra("org.example.player.extra.AUTOPLAY", autoplay);
						sendBroadcast(intent);
						return true;
					}
				}
				
				if (DownloadPolicy.isAllowed()) { // we can still download it
					cacheStore.setStatus(url, CacheItem.CacheState.QUEUED);
					// The cache directory is created first, and the new path is stored on the item
					// before getPath reads it back into the Intent.
					new File(cacheStore.getCacheDirectory()).mkdirs();
					cacheStore.setItemPath(url, cacheStore.createPath(url));
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("org.example.player.extra.FROM_URI", url);
					intent.putExtra("org.example.player.extra.TO_PATH", cacheStore.getPath(url));
					intent.putExtra("org.example.player.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("org.example.player.extra.AUTOPLAY", autoplay);
					intent.putExtra("org.example.player.extra.OVERWRITE", false);
					
					ArrayList<String> errorTypes = new ArrayList<String>();
					errorTypes.add("text/html");
					intent.putStringArrayListExtra("org.example.player.extra.UNACCEPTABLE_MIME_TYPES", errorTypes);
					startService(intent);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true as soon as the checks pass, before the file is removed; the outcome arrives
	 * later as a DELETED or ERROR broadcast. An empty path still returns true without changing
	 * anything.
	 */
	public final boolean deleteAudio(final String url) {
		if (cacheStore != null && url != null && url.length() > 0
				&& DownloadPolicy.isAllowed() && cacheStore.isCached(url)) {
			
			final String path = cacheStore.getPath(url);
			
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					DeleteFileTask.DeleteCallback callback = new DeleteFileTask.DeleteCallback() {
						@Override
						public final void onComplete(boolean success) {
							if (success) {
								// The service's own setters skip the store once onDestroy has
								// cleared it.
								setDownloaded(url, false);
								setStatus(url, CacheItem.CacheState.READY);
								Intent intent = new Intent();
								intent.setAction("org.example.player.AudioCache.broadcast.DELETED");
								intent.addCategory(Intent.CATEGORY_DEFAULT);
								intent.putExtra("org.example.player.extra.FROM_URI", url);
								intent.putExtra("org.example.player.extra.TO_PATH", path);
								sendBroadcast(intent);
							} else {
								// The FILE extra carries the URL, and the message is the string
								// resource formatted with the file path.
								broadcastError(url, getString(R.string.unable_to_delete_file, path));
							}
						}
					};
					new DeleteFileTask(callback).execute(path);
				} else {
					// When the file is already gone, the item is reset at once with no background
					// task and no DELETED broadcast.
					cacheStore.setDownloaded(url, false);
					cacheStore.setStatus(url, CacheItem.CacheState.READY);
				}
			}
			return true;
		}
		return false;
	}
}
