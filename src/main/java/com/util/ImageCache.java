package com.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Process-wide cache of drawables loaded from URLs. Each image is also stored as a file in the app
 * cache directory, named by the MD5 of its URL. Memory entries are weak, so the files are the
 * lasting copy.
 */
public final class ImageCache
{
	/**
	 * The singleton instance of the cache.
	 */
	private static ImageCache _instance = null;
	/**
	 * The cache containing the drawables.
	 */
	private static HashMap<String, WeakReference<Drawable>> _cache;
	/**
	 * The timeout period for image cache is 30s
	 */
	public static long CACHE_TIMEOUT = 30000;
	/**
	 * A map containing callbacks that need to be executed once an image has
	 * been prepared for use from the cache directory. Because multiple
	 * callbacks might be passed for the same image, and to prevent creating 
	 * those same pairs more than once, a map of callbacks for each image is kept.
	 */
	private HashMap<String, List<ImageCallback>> _callbacks;

	/**
	 * Private lock objects that ensure a callback can be added (and thus no 
	 * concurrency issues happen using the map, or two copies of an image happen 
	 * to be executed) and to ensure that concurrent threads can safely write
	 * to the cache.
	 */
	private final Object _callbackLock = new Object();
	private final Object _cacheLock = new Object();

	/**
	 * Gets an instance of the image cache.
	 * @return the singleton
	 */
	public synchronized static ImageCache getInstance()
	{
		if (_instance == null)
		{
			_instance = new ImageCache();
		}
		return _instance;
	}

	/**
	 * private constructor for the singleton
	 */
	private ImageCache()
	{
		// _cache is static but assigned here; getInstance creates the one instance only once, so
		// it is set only once.
		_cache = new HashMap<String, WeakReference<Drawable>>();
		_callbacks = new HashMap<String, List<ImageCallback>>();
	}

	/**
	 * Gets the MD5 hash by the String content, used for naming
	 * the cached image in the application's cache directory.
	 * @param content - the content to get signature of
	 * @return - the hash signature of the input content
	 * @throws NoSuchAlgorithmException if MD5 is not available
	 */
	private String getHash(final String content) throws NoSuchAlgorithmException
	{
		final MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
		digest.update(content.getBytes());
		
		// BigInteger reads the digest as a signed number. Names therefore drop leading zeros and
		// carry a minus sign when the first digest byte is 0x80 or above. Names differ in length,
		// but the same URL always maps to the same file.
		return new BigInteger(digest.digest()).toString(16);
	}

	/**
	 * Gets a Drawable object from the cache,
	 * using an MD5 signature of its URL.
	 * @param hash - signature that was stored in the cache.
	 * @return the drawable object if found, otherwise null.
	 */
	private Drawable drawableFromCache(final String hash)
	{
		Drawable d = null;
		synchronized(_cacheLock) // make sure we don't try to add/get image while adding
		{
			if (_cache.containsKey(hash)) // an entry exists, though its drawable may have been collected
			{
				WeakReference<Drawable> ref = _cache.get(hash);
				if (ref != null)
				{
					d = ref.get(); // returns null if it was collected
					if (d == null) // free the reference item from the Map
						_cache.remove(hash);
				}
			}
			
		}
		return d;
	}
	/**
	 * Detaches every live cached drawable from its view callback so the cache does not keep views
	 * alive; errors while iterating are ignored.
	 */
	public static void cleanupCache()
	{
		try 
		{
			for (WeakReference<Drawable> reference : _cache.values())
			{
				Drawable nextDrawable = reference.get();
				if (nextDrawable != null)
				{
					nextDrawable.setCallback(null);
				}
			}
		}catch (Exception ex){} // ignore failures such as a concurrent modification while iterating
	}
	/**
	 * Loads an image from the cache or the web asynchronously, then notifies the callback.
	 * @param imageUrl - the url of the image we want to download or load from the cache
	 * @param imageCallback - the callback to notify when the image is ready for use.
	 * @param contextOfImage - the current application context
	 */
	public void loadAsync(final String imageUrl, final ImageCallback imageCallback, final Context contextOfImage)
	{		
		loadAsync(imageUrl, imageCallback, contextOfImage, false);
	}	
	/**
	 * Callbacks run on the loader thread, not the caller's thread, so callers that touch views
	 * must post back themselves.
	 */
	public void loadAsync(final String imageUrl, final ImageCallback imageCallback, final Context applicationContext, final boolean reload)
	{
		if (imageUrl == null) return;

		String tmpHash = "";
		try
		{
			tmpHash = getHash(imageUrl);
		}
		catch (NoSuchAlgorithmException ex)
		{
			Log.e(ImageCache.class.getName(), ex.getMessage(), ex);
			return;
		}
		
		final String hash = tmpHash;

		// Only the first request for a URL starts a thread; later requests made while it runs just
		// join its callback list. The list is created even for a null callback, so the load still
		// counts as running.
		synchronized(_callbackLock)
		{
			List<ImageCallback> callbacks = _callbacks.get(hash);
			if (callbacks != null) // there's already a load running for the same url, just add the callback to the list
			{
				if (imageCallback != null)
				{
					callbacks.add(imageCallback);
					_callbacks.put(hash, callbacks);
				}
				return;
			}
			// the first of it's kind, create the list and pass it
			else
			{
				callbacks = new ArrayList<ImageCallback>();
				if (imageCallback != null)
				{
					callbacks.add(imageCallback);
				}
				_callbacks.put(hash, callbacks);
			}
		}

		final Thread thread = new Thread(new Runnable()
		{
			public void run()
			{
			    loadSync(imageUrl, applicationContext, hash, reload);
			}
		}, "ImageCache loader: " + imageUrl);

		thread.start();
	}

	/**
	 * Notifies the callbacks registered for a particular image.
	 * @param imageUrl - the url of the image
	 * @param hash - the hash of the image's url
	 * @param d - the image's drawable object
	 * @param remove - whether to remove the callbacks from the map after notifying them
	 */
	private void postCallback(final String imageUrl, final String hash, final Drawable d, final boolean remove)
	{
		// note - make sure no other thread is adding while we are notifying the callbacks
		final List<ImageCallback> callbacks;
		synchronized(_callbackLock)
		{
			// With remove false the list stays registered, so the final call in loadSync notifies
			// the same callbacks again.
			if (remove)
				callbacks = _callbacks.remove(hash); // one time use, remove it from the map
			else
				callbacks = _callbacks.get(hash); // multiorientation fires multiple callbacks for same hash
		}

		for (ImageCallback callback : callbacks)
		{
			if (callback != null)
			{
				callback.onImageLoaded(d, imageUrl);
			}
		}
	}
	/**
	 * Loads an image synchronously from the cache directory or web (if not present).
	 * @param imageUrl - the URL of the image.
	 * @param applicationContext - the current application context - used to get directory
	 * @param hash - the hash signature of the URL
	 * @param reload - whether to force a fresh download of the image
	 */
	private void loadSync(final String imageUrl, final Context applicationContext, final String hash, final boolean reload)
	{
		Drawable d = null;
		try
		{
			d = drawableFromCache(hash);

			final File f = new File(applicationContext.getCacheDir(), hash);
			boolean timeout = reload;
			// check the timeout
			if (!timeout)
			{
				// check if it's older than CACHE_TIMEOUT
				timeout = f.lastModified() + CACHE_TIMEOUT < System.currentTimeMillis();
			} 

			// if it's in the cache already, required no reload and its file is out of date,
			// execute callback methods immediately (the fresh copy notifies them again at the end)
			if ((d != null) && (!reload) && (timeout))
			{
				// Shows the stale in-memory drawable right away; the same callbacks fire again
				// once the fresh copy is loaded.
				postCallback(imageUrl, hash, d, false);
			}

			// if it reached it's timeout that's when we need to destroy it and download from the server,
			// otherwise keep it (files in the cache directory don't get removed by this class otherwise).
			// if neither happened, move on that's when we try to load it from the file
			if ((d == null) || (timeout))
			{
				if (timeout) // destroy it
					if (f.exists())
						f.delete();
				// not locally cached, so let's download it
				if (!f.exists())
				{
					// The literal string "null" is handled like a missing URL: callbacks get a
					// null drawable and are removed.
					if ((imageUrl != null) && (!imageUrl.equals("null")))
					{
						final InputStream is = getStream(imageUrl); 
						// When every download attempt fails, or the file already exists, nothing
						// is written here. The drawable is then built from whatever file is
						// present, or is null.
						if (is != null)
							if (f.createNewFile())
							{
								final FileOutputStream fo = new FileOutputStream(f);
								try
								{
									byte[] buffer = new byte[128];
									for (int size = 0; (size = is.read(buffer)) > 0; )
									{
										fo.write(buffer, 0, size);
									}
									fo.flush();
								}
								finally
								{
									fo.close();
									is.close();
								}
							}								
					}
					else
					{
						postCallback(imageUrl, hash, null, true);
						return;
					}						
				}
				System.gc(); // free up some application wide memory

				// create the drawable
				try
				{
					// createFromPath gives null for a missing or undecodable file. The empty
					// reference stored then is dropped by drawableFromCache on the next lookup.
					d = Drawable.createFromPath(f.getAbsolutePath()); // get and add it to cache
					synchronized(_cacheLock)
					{
						_cache.put(hash, new WeakReference<Drawable>(d));
					}
				}
				catch (Exception e) {}
			}
		}
		catch (Exception ex)
		{
			Log.e(getClass().getName(), ex.getMessage(), ex);
		}
		// Reached even after an exception, so the callbacks are always notified and removed. A
		// later loadAsync for this URL then starts a new load.
		postCallback(imageUrl, hash, d, true);
	}
	/**
	 * Gets an input stream from a URL, trying up to five times.
	 * @param imageUrl the url to open
	 * @return an input stream to read the contents from, or null if every attempt failed
	 */
	public InputStream getStream(final String imageUrl)
	{		
		InputStream is = null;
		int failed = 0;
		while (is == null)
		{
			try
			{
				// Gives up after five attempts (failed 0 to 4), retrying immediately; null means
				// all of them failed. The caller closes the returned stream.
				if (failed > 4)
					break;
				
				URL url = new URL(imageUrl);
				URLConnection urlConnection = url.openConnection();
				is = urlConnection.getInputStream();
			}
			catch (Exception e)
			{
				if (GlobalUtil.debugging)
					Log.e("Image Failed to load", imageUrl);
			}
			failed++;
		}
		
		return is;			
	}
	/**
	 * Returns the path loadSync uses for this URL; the file may not exist yet. Returns null if MD5
	 * is unavailable.
	 */
	public File getLocalFileFromUrl(
			final Context c, 
			final String url)
	{
		File f = null;
		try
		{
			final String hash = getHash(url);
			f = new File(c.getCacheDir(), hash);
		}
		catch (NoSuchAlgorithmException ex)
		{
			Log.e(ImageCache.class.getName(), ex.getMessage(), ex);
		}
		return f;
	}
}
