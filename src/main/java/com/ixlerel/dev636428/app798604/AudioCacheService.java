/*
 * Keeps one active AudioCacheMap of downloaded audio entries and hands the real work to other
 * services: AudioCacheSaver and AudioCacheLoader persist and restore maps, FileDownloader fetches
 * files, and AudioCacheUpdater records downloads made for non-current cache files. Results come
 * back as local broadcasts to four receivers registered in onCreate. Those receivers update the
 * map, the pending-download set and the active-download counter, then re-broadcast AudioCache.*
 * events for the UI. A static registry maps cache file names to maps so they can be found by name.
 * When the last active download ends, the map is saved if it changed and the foreground
 * notification is dropped.
 */
package com.ixlerel.dev636428.app798604;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance through onBind and call the item accessors and downloadFile
 * directly. Started clients send the action intents handled in onStartCommand. The lifecycle
 * methods and the LocalBroadcastManager receivers all run on the main thread, so they share the
 * fields below without locks.
 */
public class AudioCacheService extends Service implements AdLoader {

	/**
	 * Static registry of maps by cache file name, so it is shared by every service instance in the
	 * process and outlives onDestroy. It is created lazily in registerCacheMap. ConcurrentHashMap
	 * rejects null keys and values, so registerCacheMap drops empty keys and turns a null map into
	 * a removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Empty when idle. startSaving will not start a second save under the same name, and saver
	 * broadcasts for any other name are ignored.
	 */
	private String savingFile; // currently saving file
	/**
	 * Recorded just before a save is started, and copied into lastSaveTime only when that save
	 * succeeds.
	 */
	private long saveStartTime; // millis
	private long lastSaveTime; // millis

	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Empty when idle. loadCache skips a request for the same name, and CANCELLED or plain ERROR
	 * results are applied only when they name this file.
	 */
	private String loadingFile; // currently loading file
	/**
	 * When non-empty, the saver receiver loads this file once the current save ends, whatever its
	 * outcome, and then clears it.
	 */
	private String pendingFile = ""; // pending load

	private AudioCacheUpdaterReceiver updaterReceiver;

	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * URIs with a download in flight. It is set back to null rather than left empty, so membership
	 * is always checked through isPending.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Raised only in downloadFile and lowered by the finish handlers of both receivers. When it
	 * reaches zero, the cache is saved if dirty and the foreground notification is removed.
	 */
	private int activeDownloads;

	/**
	 * Stamped on every item status change and every applied load. isDirty compares it with
	 * lastSaveTime.
	 */
	private long lastChangeTime; // millis

	/**
	 * Optional second listener. statusListener calls it after broadcasting; when it is null the
	 * call is skipped.
	 */
	private AdLoader.StatusListener listener;

	/**
	 * Attached to each map this service creates or adopts. It turns the map's delete results into
	 * a DELETED broadcast or an ERROR broadcast with a localized message naming the path.
	 */
	private AudioCacheMap.MapDeleteCallback cacheDeleteCallback = new AudioCacheMap.MapDeleteCallback() {
		@Override
		public final void onDeleteResult(final String fromUri, final String toPath, final boolean result) {
			if (result) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};
	/**
	 * Built at construction with capacity 1024, before onCreate runs. onCreate replaces it only
	 * when it is null or the EMPTY sentinel. onDestroy sets it to null, which is why every
	 * accessor checks for null.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), cacheDeleteCallback);
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Each status change marks the cache dirty and broadcasts STATUS_CHANGE carrying the enum name
	 * and the item key. Receivers can rebuild the state with CacheState.valueOf.
	 */
	private AdLoader.StatusListener statusListener = new AdLoader.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("com.ixlerel.dev636428.app798604.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.ixlerel.dev636428.app798604.extra.STATUS", status.name());
			intent.putExtra("com.ixlerel.dev636428.app798604.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);

			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * Name of the cache file whose map is active. It stays empty until LOAD_CACHE or switchCache
	 * sets it. It is the default name for SAVE_CACHE and LOAD_CACHE, and downloadFile tags
	 * download intents with it so results can be matched to this map.
	 */
	String currentFile = "";
	/**
	 * Assigned in onCreate. Every broadcast helper and receiver registration depends on it, so
	 * none of them may run before onCreate.
	 */
	LocalBroadcastManager broadcastManager;

	/**
	 * Every download reuses the same notification id, so all downloads share one foreground
	 * notification. That id is also the one the PROGRESS handler updates.
	 */
	private void startForegroundNotification(Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	final void saveCache(String file) {
		startSaving(file, cacheMap);
	}

	/**
	 * Requires a non-empty name, a map, and no save already running under that name. The map is
	 * registered under the name so getCacheMap(file) reaches it. The start time is taken before
	 * the saver starts. Example: the save starts at 1000, a status change arrives at 1500, then
	 * SAVED arrives. lastSaveTime becomes 1000, which is below 1500, so the cache stays dirty.
	 */
	private void startSaving(String file, AudioCacheMap map) {
		if (file != null && file.length() > 0 && map != null && !file.equals(savingFile)) {
			Intent save = new Intent(this, AudioCacheSaver.class);
			registerCacheMap(file, map);
			save.putExtra("com.ixlerel.dev636428.app798604.extra.FILENAME", file);
			savingFile = file;
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, save);
		}
	}

	/**
	 * This and the two setters below do nothing once onDestroy has nulled the map.
	 */
	public final void setItemProgress(String key, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	public final void setItemProgressStatus(String key, int progress, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setProgressAndStatus(key, progress, status);
		}
	}

	public final void setItemStatus(String key, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, status);
		}
	}

	/**
	 * Applies saver results only for the file in savingFile. All three outcomes clear savingFile,
	 * so a later save under that name can start, and then start any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlerel.dev636428.app798604.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String file = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					// Only a successful save moves lastSaveTime, to the time the save started, so
					// changes made while it ran keep the cache dirty. After a cancel or error the
					// cache stays dirty.
					lastSaveTime = saveStartTime;

					// Re-broadcast under the AudioCache action so listeners of this service need
					// not follow the saver's own broadcasts.
					Intent saved = new Intent();
					saved.setAction("com.ixlerel.dev636428.app798604.AudioCache.broadcast.SAVED");
					saved.addCategory(Intent.CATEGORY_DEFAULT);
					saved.putExtra("com.ixlerel.dev636428.app798604.extra.FILENAME", file);
					broadcastManager.sendBroadcast(saved);

					savingFile = "";

					// Load pending
					if (pendingFile != null && pendingFile.length() > 0) {
						// loadCache is skipped when the same file is already loading. pendingFile
						// is cleared either way.
						AudioCacheService.this.loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.ixlerel.dev636428.app798604.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					broadcastCancelled(file);

					savingFile = "";

					// Load pending
					if (pendingFile != null && pendingFile.length() > 0) {
						AudioCacheService.this.loadCache(pendingFile);
						pendingFile = "";
					}
				}
			} else if ("com.ixlerel.dev636428.app798604.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FILENAME");
				if (file != null && file.equals(savingFile)) {
					// Unlike the cancel path, the error broadcast carries an empty FILE extra and
					// no message.
					broadcastError();

					savingFile = "";

					// Load pending
					if (pendingFile != null && pendingFile.length() > 0) {
						AudioCacheService.this.loadCache(pendingFile);
						pendingFile = "";
					}
				}
			}
		}
	}

	/**
	 * LOADED works in two modes. With MERGE_AND_DELETE, the loaded map is adopted, the current
	 * entries are merged into it, and its file is deleted. Without it, the result is applied only
	 * if it names currentFile. A LOADED broadcast goes out only when one of these modes completes.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlerel.dev636428.app798604.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String file = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FILENAME");
				if (file != null && file.length() > 0) {
					boolean merge = intent.getBooleanExtra("com.ixlerel.dev636428.app798604.extra.MERGE_AND_DELETE", false);
					boolean done = false;
					if (merge) {
						// Merge loaded map into the current one and delete its file
						if (file != null && file.length() > 0 && !file.equals(currentFile)) {
							// The loaded map must already be in the static registry under its file
							// name. If it is not, nothing changes and no LOADED broadcast is sent.
							AudioCacheMap loadedMap = AudioCacheService.getCacheMap(file);
							if (loadedMap != null) {
								// Rewired so that deletes and status changes of the adopted map
								// report through this service.
								loadedMap.deleteCallback = cacheDeleteCallback;
								loadedMap.statusListener = statusListener;
								// Merge old entries
								if (loadedMap != cacheMap) {
									if (cacheMap != null) {
										// The direction is from the current map into the loaded
										// one, and the loaded map then becomes the active one.
										loadedMap.mergeFrom(cacheMap);
									}
								}
								cacheMap = loadedMap;
								// Registers the adopted map under the current name. If currentFile
								// is empty, registerCacheMap ignores the call.
								registerCacheMap(currentFile, cacheMap);
								// Delete
								File f = getFileStreamPath(file);
								final String path = f.getAbsolutePath();
								if (f.exists()) {
									new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
										@Override
										public final void onDeleteComplete(boolean result) {
										}
									}).execute(path);
								}
								// Records a "notfound_" flag for the merged file, as is done when
								// a merge finds no file.
								markNotFound(AudioCacheService.this, file);
								if (file != null && file.length() > 0) {
									if (AudioCacheService.cacheMaps != null) {
										// Drops the registry entry under the merged file's own
										// name, leaving the map reachable only under currentFile.
										AudioCacheService.cacheMaps.remove(file);
									}
								}
								done = true;
							}
						}
					} else {
						// A load for a file that is no longer current is ignored here.
						if (file.equals(currentFile)) {
							// With swapOld true, the registered map for the file takes over and
							// the entries from the previous active map are merged into it.
							switchCache(file, true);
							if (file.equals(pendingFile)) {
								pendingFile = "";
							}
							done = true;
						}
					}
					if (done) {
						// An applied load counts as a change, so the next saveIfChanged writes it
						// back.
						lastChangeTime = System.currentTimeMillis();

						broadcastLoaded(file);

						// A merge load leaves loadingFile alone, so a normal load still running
						// keeps its guard.
						if (!merge) {
							loadingFile = "";
						}
					}
				}
			} else if ("com.ixlerel.dev636428.app798604.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String file = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FILENAME");
				if (file != null && file.equals(loadingFile)) {
					broadcastCancelled(file);

					loadingFile = "";
				}
			} else if ("com.ixlerel.dev636428.app798604.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String file = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.ixlerel.dev636428.app798604.extra.MERGE_AND_DELETE", false);
				// A merge whose file is missing only sets the not-found flag. No error is
				// broadcast.
				if (merge) {
					markNotFound(AudioCacheService.this, file);
					return;
				} else if (file != null && file.equals(loadingFile)) {
					broadcastError();

					loadingFile = "";
				}
			} else if ("com.ixlerel.dev636428.app798604.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String file = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.ixlerel.dev636428.app798604.extra.MERGE_AND_DELETE", false);
				// Load errors during a merge are silent. Other load errors are reported only for
				// the tracked file.
				if (!merge && file != null && file.equals(loadingFile)) {
					broadcastError();

					loadingFile = "";
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which the downloader receiver starts for downloads
	 * belonging to a non-current cache file. All three outcomes release the key if it is pending.
	 * Only SAVED fires autoplay and broadcasts DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			if ("com.ixlerel.dev636428.app798604.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.PATH");

					// Start Autoplay if set
					boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev636428.app798604.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pi = intent.getParcelableExtra("com.ixlerel.dev636428.app798604.extra.AUTOPLAY_INTENT");
						if (pi != null) {
							try {
								// A cancelled PendingIntent is ignored, so the download still
								// counts as finished.
								pi.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Handle pending
					if (isPending(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}

						// Broadcast
						broadcastDownloaded(key, path);

						// Example: two downloads active. The first finish leaves 1; the second
						// leaves 0, which saves the cache if dirty and removes the notification.
						// The clamp keeps extra finish events from driving the count below zero.
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						// A download not started from this instance still gets its DOWNLOADED
						// broadcast, but the counter is not touched.
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.ixlerel.dev636428.app798604.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.KEY");
				if (key != null && key.length() > 0) {
					// Handle pending
					if (isPending(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.ixlerel.dev636428.app798604.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.KEY");
				if (key != null && key.length() > 0) {
					// Handle pending
					if (isPending(key)) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * matchesCurrent is true when the broadcast was tagged with currentFile by downloadFile.
	 * Events tagged with another file are still applied when the active map already holds the URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			final String cacheFile = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.AUDIO_CACHE_FILENAME");
			boolean matchesCurrent = (cacheFile != null && cacheFile.equals(currentFile));

			if ("com.ixlerel.dev636428.app798604.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI");
				// Registers the URI as pending. This is harmless if it is already there, since it
				// is a set. activeDownloads is raised only in downloadFile.
				if (fromUri != null && fromUri.length() > 0 && (matchesCurrent || cacheMap.hasItem(fromUri))) {
					String toPath = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.TO_PATH");
					cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
					addPendingDownload(fromUri);

					Intent downloading = new Intent();
					downloading.setAction("com.ixlerel.dev636428.app798604.AudioCache.broadcast.DOWNLOADING");
					downloading.addCategory(Intent.CATEGORY_DEFAULT);
					downloading.putExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI", fromUri);
					downloading.putExtra("com.ixlerel.dev636428.app798604.extra.TO_PATH", toPath);
					broadcastManager.sendBroadcast(downloading);
				}
			}

			if ("com.ixlerel.dev636428.app798604.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (matchesCurrent || cacheMap.hasItem(fromUri)) {
						String toPath = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.TO_PATH");
						// Marks the entry as cached before setting DOWNLOADED, so listeners
						// reacting to the status see the cached flag.
						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
						// Autoplay PendingIntent
						boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev636428.app798604.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pi = intent.getParcelableExtra("com.ixlerel.dev636428.app798604.extra.AUTOPLAY_INTENT");
							if (pi != null) {
								try {
									pi.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before the URI is removed below, because the removal would make
						// isPending false.
						boolean isPendingDownload = (matchesCurrent || isPending(fromUri));
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(fromUri, toPath);

						if (isPendingDownload) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// When the download belongs to another cache file, AudioCacheUpdater records
					// it in that file's map. If the active map also holds the URI, both this
					// branch and the one above run.
					if (!matchesCurrent) {
						String toPath = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.TO_PATH");
						if ((cacheFile != null && cacheFile.length() > 0)
								&& fromUri != null && fromUri.length() > 0
								&& toPath != null && toPath.length() > 0) {
							Intent i = new Intent("com.ixlerel.dev636428.app798604.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copies every original extra, such as autoplay and its
								// PendingIntent, then sets the updater's own keys.
								i.putExtras(intent.getExtras());
							}
							i.putExtra("com.ixlerel.dev636428.app798604.extra.AUDIO_CACHE_FILENAME", cacheFile);
							i.putExtra("com.ixlerel.dev636428.app798604.extra.KEY", fromUri);
							i.putExtra("com.ixlerel.dev636428.app798604.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, i);
						}
					}
				}
			} else if ("com.ixlerel.dev636428.app798604.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI");
				// Updates the shared notification with the file name and byte progress. Both byte
				// extras default to 0 when absent, and the longs are cast to int for setProgress.
				if (fromUri != null && fromUri.length() > 0 && (matchesCurrent || cacheMap.hasItem(fromUri))) {
					long progressBytes = intent.getLongExtra("com.ixlerel.dev636428.app798604.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.ixlerel.dev636428.app798604.extra.TOTAL_BYTES", 0);

					String tempPath = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.TO_PATH");
					String fileName = "";
					if (tempPath != null) {
						// Takes the part after the last '/' or, failing that, the last '\'.
						// Example: "/data/cache/a.mp3" gives "a.mp3", and "a.mp3" stays whole.
						int index = tempPath.lastIndexOf('/');
						if (index < 0) {
							index = tempPath.lastIndexOf('\\');
						}
						fileName = tempPath;
						if (index >= 0) {
							fileName = fileName.substring(index + 1);
						}
					}
					Notification n = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					// Uses the same id as the foreground notification, so this replaces it instead
					// of adding a second one.
					notificationManager.notify(R.id.audio_download_notification, n);
				}
			} else if ("com.ixlerel.dev636428.app798604.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (matchesCurrent || cacheMap.hasItem(fromUri))) {
					// The status is set for any matching URI, but the counter is lowered only for
					// pending or current-file downloads.
					cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
					if (matchesCurrent || isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.ixlerel.dev636428.app798604.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (matchesCurrent || cacheMap.hasItem(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
						String msg = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.ERROR_MESSAGE");
						// A non-empty message is forwarded with the URI. Otherwise a generic error
						// with an empty FILE extra is sent.
						if (msg != null && msg.length() > 0) {
							Intent error = new Intent();
							error.setAction("com.ixlerel.dev636428.app798604.AudioCache.broadcast.ERROR");
							error.addCategory(Intent.CATEGORY_DEFAULT);
							error.putExtra("com.ixlerel.dev636428.app798604.extra.ERROR_MESSAGE", msg);
							error.putExtra("com.ixlerel.dev636428.app798604.extra.FILE", fromUri);
							broadcastManager.sendBroadcast(error);
						} else {
							AudioCacheService.this.broadcastError();
						}
						if (matchesCurrent || isPending(fromUri)) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(fromUri);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}

							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Writes a per-file boolean under "notfound_" plus the name into private preferences. apply()
	 * writes to disk in the background. A null or empty name is a no-op.
	 */
	private static void markNotFound(Context context, String file) {
		if (file != null && file.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + file, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Lazily creates the set. Adding a URI twice is a no-op.
	 */
	private void addPendingDownload(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Must come first, because the receiver registrations below and every broadcast use it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// From API 26 a notification needs its channel to exist. "audio_cache" matches the channel
		// id used in getNotificationBuilder. The channel is low importance, hidden on the lock
		// screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Create cache
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getCacheCapacity(), cacheDeleteCallback);
		}
		// Forward status changes
		cacheMap.statusListener = statusListener;

		// Receivers
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev636428.app798604.FileDownloader.broadcast.DOWNLOADED");
						filter.addAction("com.ixlerel.dev636428.app798604.FileDownloader.broadcast.DOWNLOADING");
						filter.addAction("com.ixlerel.dev636428.app798604.FileDownloader.broadcast.PROGRESS");
						filter.addAction("com.ixlerel.dev636428.app798604.FileDownloader.broadcast.CANCELLED");
						filter.addAction("com.ixlerel.dev636428.app798604.FileDownloader.broadcast.ERROR");
						// Each filter requires CATEGORY_DEFAULT, and every broadcast this code
						// sends adds that category.
						filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev636428.app798604.AudioCacheSaver.broadcast.SAVED");
						filter.addAction("com.ixlerel.dev636428.app798604.AudioCacheSaver.broadcast.CANCELLED");
						filter.addAction("com.ixlerel.dev636428.app798604.AudioCacheSaver.broadcast.ERROR");
						filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Starts with no save in progress, so the first save of any name is allowed.
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev636428.app798604.AudioCacheLoader.broadcast.LOADED");
						filter.addAction("com.ixlerel.dev636428.app798604.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
						filter.addAction("com.ixlerel.dev636428.app798604.AudioCacheLoader.broadcast.CANCELLED");
						filter.addAction("com.ixlerel.dev636428.app798604.AudioCacheLoader.broadcast.ERROR");
						filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev636428.app798604.AudioCacheUpdater.broadcast.SAVED");
						filter.addAction("com.ixlerel.dev636428.app798604.AudioCacheUpdater.broadcast.CANCELLED");
						filter.addAction("com.ixlerel.dev636428.app798604.AudioCacheUpdater.broadcast.ERROR");
						filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.ixlerel.dev636428.app798604.AudioCache.action.START")) {
		} else if (action.equals("com.ixlerel.dev636428.app798604.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FILENAME");
			// With no name given, falls back to currentFile. If both are empty, startSaving
			// ignores the request.
			if ((file == null || file.length() == 0)
					&& currentFile != null
					&& currentFile.length() > 0) {
				file = currentFile;
			}

			boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev636428.app798604.extra.ONLY_IF_CHANGED", false);

			// With ONLY_IF_CHANGED the save happens only when isDirty. Otherwise it is
			// unconditional, subject to startSaving's own checks.
			if (!onlyIfChanged || isDirty()) {
				saveCache(file);
			}
		} else if (action.equals("com.ixlerel.dev636428.app798604.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FILENAME");
			if ((file == null || file.length() == 0)
					&& currentFile != null
					&& currentFile.length() > 0) {
				file = currentFile;
			}
			if (file != null) currentFile = file; // the LOADED receiver applies only the current file
			// currentFile is updated first so the LOADED result for this file is applied rather
			// than dropped.
			loadCache(file);
		} else if (action.equals("com.ixlerel.dev636428.app798604.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.ixlerel.dev636428.app798604.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev636428.app798604.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev636428.app798604.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev636428.app798604.extra.AUTOPLAY_INTENT");
			downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.ixlerel.dev636428.app798604.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI");
			deleteCachedFile(fromUri);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Recvrs
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Save if changed
		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	private boolean isDirty() {
		// Both times start at 0, so a fresh service is clean until its first status change or
		// applied load.
		return (lastChangeTime > lastSaveTime);
	}

	private void saveIfChanged() {
		// With currentFile empty, startSaving does nothing and the cache stays dirty.
		if (isDirty()) {
			saveCache(currentFile);
		}
	}

	/**
	 * Looks up the registered map for the key. If none exists, a new empty map is registered and a
	 * load is started, and the old entries are not carried over. Otherwise the found map is
	 * adopted and, with swapOld, the old entries are merged into it. currentFile is set last in
	 * both cases.
	 */
	final void switchCache(String key, boolean swapOld) {

		AudioCacheMap newMap = getCacheMap(key);
		if (newMap == null) {
			// Create new map
			cacheMap = new AudioCacheMap(getCacheCapacity(), cacheDeleteCallback);
			cacheMap.statusListener = statusListener;
			registerCacheMap(key, cacheMap);

			loadCache(key);
		} else {
			newMap.deleteCallback = cacheDeleteCallback;
			newMap.statusListener = statusListener;

			// Add old entries
			if (swapOld && cacheMap != null && newMap != cacheMap) {
				newMap.mergeFrom(cacheMap);
			}

			cacheMap = newMap;
		}
		currentFile = key;
	}

	/**
	 * An empty or null key is ignored, and a null map removes the key.
	 */
	public static void registerCacheMap(String key, AudioCacheMap map) {

		if (key == null || key.length() <= 0) {
			return;
		}

		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps != null) {
			if (map != null) {
				cacheMaps.put(key, map);
			} else {
				cacheMaps.remove(key);
			}
		}
	}

	/**
	 * Returns null for an empty key, before any map has been registered, or when the name is
	 * unknown.
	 */
	public static AudioCacheMap getCacheMap(String key) {

		if (key == null || key.length() <= 0 || AudioCacheService.cacheMaps == null) {
			return null;
		}

		return AudioCacheService.cacheMaps.get(key);
	}

	static int getCacheCapacity() {
		// Passed to each AudioCacheMap constructor. Its unit is defined by that class.
		return 1024;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	public final CacheItem getItem(String key) {
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		// With no map, callers get CacheItem.empty() instead of null.
		return CacheItem.empty();
	}

	public final boolean hasItemData(String key) {
		if (cacheMap != null) {
			return cacheMap.hasItem(key);
		}
		return false;
	}

	public final boolean isItemCached(String key) {
		if (cacheMap != null) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	public final String getItemPath(String key) {
		if (cacheMap != null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	public final String getItemFileName(String key) {
		if (cacheMap != null) {
			return cacheMap.getFileName(key);
		}
		return "";
	}

	public final void setItemPinned(String key, boolean pinned) {
		if (cacheMap != null) {
			// Pinning is stored as the map's cached flag, the same flag that downloads set and
			// deletes clear.
			cacheMap.setCached(key, pinned);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder wrapping this instance.
		return new LocalBinder<>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind for later binds instead of onBind.
		return true;
	}

	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	public final boolean download(String fromUri) {
		return downloadFile(fromUri, false, false, null);
	}

	final boolean isPending(String file) {
		return (pendingDownloads != null && file != null && pendingDownloads.contains(file));
	}

	/**
	 * Returns true if the URI is already pending, if it is cached with its file on disk (status
	 * READY and ALREADY_IN_CACHE), or if a download was sent. It returns false with no map, an
	 * empty URI, or caching disabled. A cached entry whose file is missing is downloaded again.
	 */
	public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(fromUri)) {
			return true;
		}

		boolean started = false;
		if (cacheMap != null) {
			if (fromUri != null && fromUri.length() > 0) {
				// overwrite skips the cache check and forces a new download.
				boolean alreadyCached = (!overwrite && cacheMap.isCached(fromUri));

				if (alreadyCached) {
					// Already cached
					String toPath = cacheMap.getPath(fromUri);
					if (new File(toPath).exists()) {
						// send completion
						cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(fromUri, toPath);

						started = true;
					}
				}
				if (!started) {
					// With caching disabled nothing is queued and the method returns false.
					if (CachePrefs.isCacheEnabled()) {
						cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

						File cacheDir = new File(cacheMap.getDirectory());
						cacheDir.mkdirs();

						// The file name is stored before getPath is read below, so TO_PATH uses
						// the new name.
						String name = cacheMap.createFileName(fromUri);
						cacheMap.setFileName(fromUri, name);

						// Download file
						Intent i = new Intent(AudioCacheService.this, FileDownloader.class);
						i.putExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI", fromUri);
						i.putExtra("com.ixlerel.dev636428.app798604.extra.TO_PATH", cacheMap.getPath(fromUri));
						i.putExtra("com.ixlerel.dev636428.app798604.extra.ACCEPT_HEADER", "audio/*");
						i.putExtra("com.ixlerel.dev636428.app798604.extra.AUTOPLAY", autoplay);
						// Tags the request with the active cache file so the downloader receiver
						// can set matchesCurrent.
						i.putExtra("com.ixlerel.dev636428.app798604.extra.AUDIO_CACHE_FILENAME", currentFile);
						i.putExtra("com.ixlerel.dev636428.app798604.extra.TIMESTAMP", System.currentTimeMillis());
						if (autoplayIntent != null) {
							i.putExtra("com.ixlerel.dev636428.app798604.extra.AUTOPLAY_INTENT", autoplayIntent);
						}
						// The downloader is always told not to overwrite, whatever this method was
						// given.
						i.putExtra("com.ixlerel.dev636428.app798604.extra.OVERWRITE", false);
						ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
						// The downloader is asked to reject text/html responses, for example an
						// error page served in place of audio.
						unacceptableMimeTypes.add("text/html");
						i.putStringArrayListExtra("com.ixlerel.dev636428.app798604.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
						// Start foreground to keep service alive. Only a download that is sent
						// raises activeDownloads.
						Notification n = getNotificationBuilder()
								.setContentText("")
								.build();
						startForegroundNotification(n);
						startService(i);

						started = true;

						// Marked pending only after the intent is sent, so a failed early exit
						// leaves nothing pending.
						addPendingDownload(fromUri);
					}
				}
			}
		}

		return started;
	}

	/**
	 * The builder is cached and shared, so text set by a progress update carries over until it is
	 * overwritten. downloadFile resets the content text to "" for that reason.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Does nothing for an empty name or when the same file is already loading. Otherwise it
	 * records the name in loadingFile and starts AudioCacheLoader, whose broadcasts go to the
	 * loader receiver.
	 */
	final void loadCache(String file) {
		if (file == null || file.length() <= 0) {
			return;
		}
		if (file.equals(loadingFile)) {
			return;
		}

		Intent load = new Intent(this, AudioCacheLoader.class);
		load.putExtra("com.ixlerel.dev636428.app798604.extra.FILENAME", file);
		loadingFile = file;
		startService(load);
		if (file.equals(pendingFile)) {
			pendingFile = "";
		}
	}

	final void broadcastLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev636428.app798604.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev636428.app798604.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev636428.app798604.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev636428.app798604.extra.FILENAME", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev636428.app798604.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The FILE extra is always empty here. broadcastErrorMessage is the variant that names a
		// file.
		intent.putExtra("com.ixlerel.dev636428.app798604.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev636428.app798604.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev636428.app798604.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.ixlerel.dev636428.app798604.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev636428.app798604.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixlerel.dev636428.app798604.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev636428.app798604.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixlerel.dev636428.app798604.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.ixlerel.dev636428.app798604.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.ixlerel.dev636428.app798604.extra.FROM_URI", fromUri);
		intent.putExtra("com.ixlerel.dev636428.app798604.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns true whenever caching is enabled and the URI is marked cached, even if the path is
	 * empty or the asynchronous delete later fails. The outcome arrives as a DELETED or ERROR
	 * broadcast.
	 */
	public final boolean deleteCachedFile(final String fromUri) {
		boolean result = false;
		if (cacheMap != null) {
			if (fromUri != null && fromUri.length() > 0) {
				if (CachePrefs.isCacheEnabled()) {
					if (cacheMap.isCached(fromUri)) {
						final String toPath = cacheMap.getPath(fromUri);
						if (toPath != null && toPath.length() > 0) {
							File file = new File(toPath);
							if (file.exists()) {
								new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
									@Override
									public final void onDeleteComplete(boolean result) {
										if (result) {
											cacheMap.setCached(fromUri, false);
											cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);

											broadcastDeleted(fromUri, toPath);
										} else {
											broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
										}
									}
								}).execute(toPath);
							} else {
								// If the file is already gone, the entry is cleared at once and no
								// DELETED broadcast is sent.
								cacheMap.setCached(fromUri, false);
								cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
							}
						}

						result = true;
					}
				}
			}
		}
		return result;
	}
}
