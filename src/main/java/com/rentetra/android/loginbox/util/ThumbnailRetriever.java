/*
 * Resolves, downloads and caches one thumbnail bitmap per taplet id, with a square crop of a saved
 * preview screenshot as the fallback image. getThumbnail first resolves a source URL by checking
 * memory, then default SharedPreferences, then the taplet's first stored request, then the
 * caller's fallback. It then hands that URL to cacheThumbnail, which checks the in-memory map and
 * then the internal thumbnail file. When both miss, it starts a background RetreiveThumbnailTask,
 * which writes the result to internal storage and the shared maps for a later call to find. The
 * singleton's maps are created lazily, so cacheThumbnail or savePreview must run before any path
 * that saves a thumbnail.
 */
package com.rentetra.android.loginbox.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;

import com.rentetra.android.loginbox.data.LocalStore;
import com.rentetra.android.loginbox.db.RequestData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton created eagerly by the static field below, so every caller shares the same maps for
 * the life of the process.
 */
public final class ThumbnailRetriever {

	/**
	 * Side of the square crop in dp, converted to pixels before cropping a screenshot.
	 */
	private static final int CROPPED_IMAGE_SIZE = 240;

	/**
	 * Taplet id to resolved source URL; holds only non-empty values and is touched only by
	 * getURLForTaplet.
	 */
	private Map<Long, String> cachedURLs;
	/**
	 * Keyed by getCacheKey; synchronized because RetreiveThumbnailTask writes it off the UI
	 * thread.
	 */
	private Map<String, Bitmap> thumbnailsImagesCache;
	/**
	 * Counts remote attempts per URL rather than per taplet, so taplets sharing a URL share one
	 * count.
	 */
	private Map<String, Integer> thumbnailsRetries;
	/**
	 * Set to true only after a background download succeeds; read through
	 * isThumbnailsImagesFromDefault.
	 */
	private Map<Long, Boolean> thumbnailsImagesFromDefault;

	private static ThumbnailRetriever instance = new ThumbnailRetriever();

	private ThumbnailRetriever() { // For singleton pattern

	}

	public static ThumbnailRetriever getInstance() {
		return instance;
	}

	/**
	 * Returns null while a download or fallback is still pending, so callers see the image only on
	 * a later call once the task has filled the cache.
	 */
	public Bitmap getThumbnail(long tapletId, String fallbackUrl,
		Context context) {
	    String url = getURLForTaplet(tapletId, fallbackUrl, context);
	
	    return cacheThumbnail(tapletId, url, context);
	}

	/**
	 * Decimal text of the id, e.g. 42 gives "42"; every cache read and write must use this form.
	 */
	String getCacheKey(long tapletId) {
		return "" + tapletId;
	}

	/**
	 * Returns a bitmap only from memory or the internal thumbnail file; a miss with a non-empty
	 * URL only starts a fetch and returns null.
	 */
	public Bitmap cacheThumbnail(long tapletId, String url, Context context) {
	    Bitmap result = null;
	
	    if (thumbnailsRetries == null) {
		thumbnailsRetries = new HashMap<String, Integer>();
	    }
	
	    if (thumbnailsImagesCache == null) {
		thumbnailsImagesCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	
	    }
	
	    initThumbsImagesFromDefault();
	
	    String tapletIdAsKey = getCacheKey(tapletId);
	    Bitmap cachedImage = thumbnailsImagesCache.get(tapletIdAsKey);
	    if (cachedImage != null) { // thumb in cache
		result = cachedImage;
	    } else {
		Bitmap internalSavedThumbnailForID = getInternalSavedThumbnailForID(
			tapletId, context);
		if (internalSavedThumbnailForID == null) { // We don't have it
							   // saved locally, so
							   // try to retrieve
							   // from remote.
		    // Check how many tries were made already.
		    Integer numberOfRetries = thumbnailsRetries.get(url);
		    if (numberOfRetries == null) {
			numberOfRetries = 0;
		    }

		    // Stop fetching once the retry count for this URL exceeds
		    // the maximum.
		    int maxNumberOfRetries = 10;
		    // The check is inclusive, so counts 0 through 10 all fetch, allowing 11 attempts per
		    // URL; at a count of 11 the fetch is skipped.
		    if (numberOfRetries <= maxNumberOfRetries) {
			if (url != null && url.length() > 0) {
			    try {
				// The downloaded image arrives later through the task, so this assignment leaves
				// the result null.
				internalSavedThumbnailForID = fetchDefaultThumbnail(
					url, tapletId, context);
			    } catch (MalformedURLException e) {
				e.printStackTrace();
				// A URL that cannot be parsed falls back synchronously to the screenshot crop,
				// which also puts the crop in the cache for the next call.
				createDefaultThumbFromScreenshot(tapletId, context);
			    } catch (URISyntaxException e) {
				e.printStackTrace();
				createDefaultThumbFromScreenshot(tapletId, context);
			    }

			    // Incremented after every attempt, including ones that threw, so a bad URL also
			    // uses up its retries.
			    numberOfRetries++;
			    thumbnailsRetries.put(url, numberOfRetries);
			}
		    }
		} else { // Thumb was found on persistent store and not in map.
		    // store in a local cache map so we don't retry reading it again.
		    thumbnailsImagesCache.put(tapletIdAsKey,
			    internalSavedThumbnailForID);
		    result = internalSavedThumbnailForID;
		}

	    }

	    return result;
	}

	public void initThumbsImagesFromDefault() {
	    if (thumbnailsImagesFromDefault == null) {
		thumbnailsImagesFromDefault = Collections.synchronizedMap(new HashMap<Long, Boolean>());
	    }
	}

	/**
	 * Concatenates the internal taplet folder with id + "_thumbnail.png", e.g. 7 gives folder +
	 * "7_thumbnail.png".
	 */
	public String getInternalThumbnailFileNameForID(long tapletId,
		Context context) {

	    String fileName = FileUtil
		    .getInternalBaseFolderForTaplet(tapletId, context)
		    + tapletId + "_thumbnail.png";

	    return fileName;
	}

	public String getExternalThumbnailFileNameForID(long tapletId,
		Context context) {

	    String fileName = FileUtil
		    .getExternalBaseFolderForTaplet(tapletId, context)
		    + tapletId + "_thumbnail.png";
	
	    return fileName;
	}

	public Bitmap getExternalSavedThumbnailForID(long tapletId, Context context) {
	    String thumbnailFileName = getExternalThumbnailFileNameForID(tapletId,
		    context);
	    // BitmapFactory.decodeFile returns null for a missing or undecodable file, which callers
	    // treat as "not saved".
	    return BitmapFactory.decodeFile(thumbnailFileName);
	}

	public Bitmap getInternalSavedThumbnailForID(long tapletId, Context context) {
	    String thumbnailFileName = getInternalThumbnailFileNameForID(tapletId,
		    context);
	    return BitmapFactory.decodeFile(thumbnailFileName);
	}

	private void saveExternalThumbnail(byte[] thumbnail, long tapletId,
		Context context) {

	    // Drops the stale in-memory entry so the next lookup rereads the file; the cache map must
	    // already exist.
	    thumbnailsImagesCache.remove(getCacheKey(tapletId));

	    String newThumbnailFileName = getExternalThumbnailFileNameForID(
		    tapletId, context);

	    FileUtil.saveExternalDataFile(thumbnail, newThumbnailFileName);
	}

	private void saveInternalThumbnail(byte[] thumbnail, long tapletId,
		Context context) {

	    thumbnailsImagesCache.remove(getCacheKey(tapletId));

	    String newThumbnailFileName = getInternalThumbnailFileNameForID(
		    tapletId, context);

	    FileUtil.saveInternalDataFile(thumbnail, newThumbnailFileName);
	}

	/**
	 * A null image is ignored; only internal storage is written.
	 */
	public void saveThumbnailImage(Bitmap thumbImage, long tapletId,
		Context context) {

	    if (thumbImage != null) {
		byte[] thumbnailToSave = getBlobFromBitMap(thumbImage);

		saveInternalThumbnail(thumbnailToSave, tapletId, context);
	    }
	}

	private byte[] getBlobFromBitMap(Bitmap thumbImage) {
	    ByteArrayOutputStream blob = new ByteArrayOutputStream();
	    thumbImage.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */,
		    blob);
	    byte[] result = blob.toByteArray();
	    return result;
	}

	/**
	 * Favicon URLs are requested as given; other URLs are turned into an ASCII URI,
	 * percent-encoded, and sent with the app's versionName as query values to the thumbnail
	 * service. The request runs on Util.getExecuter(), and the method returns null without waiting
	 * for it.
	 */
	public Bitmap fetchDefaultThumbnail(final String url, final long tapletId,
		Context context) throws MalformedURLException, URISyntaxException {

	    String faviconRetrieverString = null;

	    if (url.contains("favicon")) {
		faviconRetrieverString = url;// using favicon the given url
	    } else {

		String originalUrl = url;

		// new URL throws MalformedURLException and toURI throws URISyntaxException; both propagate
		// to cacheThumbnail, which falls back to the screenshot.
		URL aURL = new URL(originalUrl);
		URI uri = aURL.toURI();

		String asciiURL = uri.toASCIIString();
		String encodedContent = Uri.encode(asciiURL);

		// / parsing the host:
		String hostURL = url.replace("http://", "").replace("https://",
			"");/// removing redundant characters

		String hostURLWithoutWWW;
		if (hostURL.contains("/")) {
		    hostURLWithoutWWW = hostURL.substring(0, hostURL
			    .indexOf("/") - 1);
		}

		// parsing the version:

		PackageInfo pInfo = null;
		// If the package info cannot be read, the version parameter stays "1.0".
		try {
		    pInfo = context.getPackageManager().getPackageInfo(
			    context.getPackageName(), 0);
		} catch (Exception e) {
		    e.printStackTrace();
		}

		String appVersionName = "1.0";

		if (pInfo != null) {
		    appVersionName = pInfo.versionName;
		}

		// The formatted url parameter is the ASCII form of the URI, percent-encoded as a query
		// value.
		String loginboxRetrieverAPIFormatString = "http://thumbnails.example/tools/getThumbnail.php?url=%s&version=%s&icon_type=iphone";
		faviconRetrieverString = String.format(
			loginboxRetrieverAPIFormatString, encodedContent,
			appVersionName);
	    }

	    // An error while starting the task is only printed; no fallback runs in that case.
	    try {
		// Getting favicon off UI thread
		RetreiveThumbnailTask retreiveThumbnailTask = new RetreiveThumbnailTask();

		retreiveThumbnailTask.setTapletId(tapletId);
		retreiveThumbnailTask.setContext(context);

		retreiveThumbnailTask.executeOnExecutor(Util.getExecuter(),
			faviconRetrieverString);
	    } catch (Exception e) {
		e.printStackTrace();
	    }

	    return null;
	}

	/**
	 * Crops the top-left square of the saved preview and stores it as the thumbnail on disk and in
	 * memory. Its side is the pixel value of CROPPED_IMAGE_SIZE, clamped to the preview's width
	 * and height. For example, if dpToPx gives 480 and the preview is 720x400, the crop is
	 * 400x400. It returns null when no preview file decodes.
	 */
	public Bitmap createDefaultThumbFromScreenshot(long tapletId,
		Context context) {
	    Bitmap thumbnail = null;

	    String previewToUseAsThumb = getSelectedScreenshotForId(tapletId,
		    context);

	    if (previewToUseAsThumb != null) {
		Bitmap savedPreviewForID = getScreenshotForID(tapletId,
			previewToUseAsThumb, context);
		if (savedPreviewForID == null) {
		    thumbnail = null;
		} else {
		    // This is just default values, not screen size in pixels.
		    int desiredHeightAndWidth = CROPPED_IMAGE_SIZE;

		    desiredHeightAndWidth = UITheme.dpToPx(context,
			    desiredHeightAndWidth);

		    if (savedPreviewForID.getWidth() < desiredHeightAndWidth) {
			desiredHeightAndWidth = savedPreviewForID.getWidth();
		    }

		    if (savedPreviewForID.getHeight() < desiredHeightAndWidth) {
			desiredHeightAndWidth = savedPreviewForID.getHeight();
		    }

		    Bitmap croppedThumbnail = Bitmap.createBitmap(savedPreviewForID, 0, 0,
			    desiredHeightAndWidth, desiredHeightAndWidth);

		    saveThumbnailImage(croppedThumbnail, tapletId, context);

		    // Caching the crop lets the next cacheThumbnail return it without a disk read; the map
		    // must already exist.
		    thumbnailsImagesCache.put(getCacheKey(tapletId), croppedThumbnail);

		    // The uncropped screenshot is returned.
		    thumbnail = savedPreviewForID;
		}
	    } else {
		thumbnail = null;
	    }
	    return thumbnail;
	}

	/**
	 * Empty results are not kept in memory, so a taplet with no URL repeats the preferences and
	 * store lookups on every call. It can return "" when every source is empty, and cacheThumbnail
	 * then skips fetching.
	 */
	private String getURLForTaplet(long tapletId, String url, Context context) {

	    if (cachedURLs == null) {
		cachedURLs = new HashMap<Long, String>();
	    }

	    String result = cachedURLs.get(tapletId);

	    if (result == null || result.length() == 0) {
		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);
		result = prefs.getString(getTapletPreferenceURLKey(tapletId), "");
		if (result == null || result.length() == 0) {


		    RequestData firstRequest = LocalStore.getInstance(context)
			    .getFirstRequest(tapletId);

		    if (firstRequest != null) {
			result = firstRequest.getUrl();
		    }

		    if ((result == null || result.length() == 0) && url != null) {
			result = url;
		    }

		    if (result != null && result.length() > 0) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString(
				getTapletPreferenceURLKey(tapletId), result);
			// commit writes synchronously, so the key is on disk before the method returns.
			prefsEditor.commit();
		    }
		}

		// Save it for next time
		if (result != null && result.length() > 0) {
		    cachedURLs.put(tapletId, result);
		}
	    }

	    return result;
	}

	private String getTapletPreferenceURLKey(long tapletId) {
	    // E.g. 42 gives "URL_42".
	    return "URL" + "_" + tapletId;
	}

	/**
	 * Null context gives null; otherwise the internal taplet folder plus id + "_preview_0.png".
	 */
	public String getPreviewFileNameForID(long tapletId, Context context) {
	    if (context == null) {
		return null;
	    }
	    String screenshotFileName = "";

	    screenshotFileName = FileUtil.getInternalBaseFolderForTaplet(
		    tapletId, context)
		    + tapletId + "_preview_0.png";
	

	    return screenshotFileName;
	}

	public Bitmap getSavedPreviewForID(long tapletId, Context context) {
	    String selectedScreenshot = getSelectedScreenshotForId(tapletId,
		    context);
	    return getScreenshotForID(tapletId, selectedScreenshot, context);
	}

	/**
	 * Writes the screenshot bytes to the preview path after dropping the id's cached thumbnail.
	 */
	public void savePreview(byte[] screenShot, long tapletId, Context context) {
	    if (thumbnailsImagesCache == null) {
		thumbnailsImagesCache = Collections.synchronizedMap(new HashMap<String, Bitmap>());
	    }
	    thumbnailsImagesCache.remove(getCacheKey(tapletId));
	    String newScreenshotFileName = getPreviewFileNameForID(tapletId,
		    context);
	    FileUtil.saveInternalDataFile(screenShot, newScreenshotFileName);
	}

	/**
	 * Sizes the image from the parent's measured size, so the view must have a measured parent
	 * View. A width over 1000 is halved, and height is width × 1.77 truncated: a parent 1080 wide
	 * gives 540 × 955. A zero width yields null.
	 */
	public byte[] getBitmapFromView(View view) {
	
	    int width = ((View) view.getParent()).getMeasuredWidth();
	    int height = ((View) view.getParent()).getMeasuredHeight();
	    int bitMapWidth = width;
	    if (bitMapWidth > 1000)
		bitMapWidth = bitMapWidth / 2;
	    int bitMapHeight = (int) (bitMapWidth * 1.77);
	    byte[] result = null;
	    if (bitMapWidth != 0 && bitMapHeight != 0) {
		Bitmap b = Bitmap.createBitmap(bitMapWidth, bitMapHeight,
			Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// The view is laid out at the bitmap size so it draws into the whole canvas.
		view.layout(0, 0, bitMapWidth, bitMapHeight);
		view.draw(c);
		result = getBlobFromBitMap(b);
		// Restores the parent-sized bounds so the on-screen layout is not left at the capture
		// size.
		view.layout(0, 0, width, height);
	    }
	    return result;
	}

	private String getSelectedScreenshotForId(long tapletId, Context context) {
	    // Only the first screenshot is used.
	    String result = "_preview_0.png";
	    return result;
	}

	private Bitmap getScreenshotForID(long tapletId,
		String selectedScreenshot, Context context) {
	    String thumbnailFileName = getPreviewFileNameForID(tapletId, context);
	    return BitmapFactory.decodeFile(thumbnailFileName);
	}

	/**
	 * Ids never recorded report false.
	 */
	public boolean isThumbnailsImagesFromDefault(long tapletId) {
	    boolean result = false;
	    initThumbsImagesFromDefault();
	    Boolean isFromDefault = thumbnailsImagesFromDefault.get(tapletId);
	    if (isFromDefault != null) {
		result = isFromDefault;
	    }

	    return result;
	}

	/**
	 * Inner class writing the singleton's maps from a background thread; setTapletId and
	 * setContext must be called before execution, since doInBackground reads both.
	 */
	class RetreiveThumbnailTask extends AsyncTask<String, Void, Bitmap> {
	    private Exception exception;
	    private long tapletId;
	    private Context mContext;

	    /**
	     * Any failure, including a stream that does not decode, leaves storeData null, which
	     * triggers the screenshot fallback.
	     */
	    protected Bitmap doInBackground(String... urls) {
		Bitmap storeData = null; // no data...

		InputStream is = null;

		try {

		    URL faviconRetrieverUrl = new URL(urls[0]);
		    is = faviconRetrieverUrl.openStream();

		    // Get inputStream as Bitmap
		    storeData = BitmapFactory.decodeStream(is);

		} catch (Exception e) {
		    System.err.printf("Failed while reading bytes from %s: %s",
			    urls[0], e.getMessage());
		    e.printStackTrace();
		    exception = e;
		} finally {
		    // Closing in finally releases the stream whether decoding succeeded or threw.
		    if (is != null) {
			try {
			    is.close();
			} catch (IOException e) {
			    e.printStackTrace();
			}
		    }
		}

		if (storeData == null) {
		    // Records a tracker event carrying the failed URL before falling back.
		    Tracker.trackEventWithCategory(mContext,
			    "Thumbnail",
			    "Missing image", urls[0], 0L);
		}

		if (storeData == null) {
		    // Load thumb from latest snapshot.
		    createDefaultThumbFromScreenshot(tapletId, mContext);
		} else {
		    saveThumbnailImage(storeData, tapletId, mContext);
		    // These maps are written from the background thread while the UI thread reads them,
		    // so they are synchronized.
		    thumbnailsImagesFromDefault.put(tapletId, true);
		    thumbnailsImagesCache.put(getCacheKey(tapletId), storeData);
		}

		return storeData;
	    }

	    /**
	     * Nothing is delivered to the UI thread here; callers pick up the image from the cache on
	     * a later getThumbnail call.
	     */
	    protected void onPostExecute(Bitmap feed) {
	    }

	    public long getTapletId() {
		return tapletId;
	    }

	    public void setTapletId(long tapletId) {
		this.tapletId = tapletId;
	    }

	    public Context getContext() {
		return mContext;
	    }

	    public void setContext(Context mContext) {
		this.mContext = mContext;
	    }
	}

}
