/*
 * Turns a page URL into a favicon address and downloads the image as a Bitmap into recievedData. A
 * URL that already contains "favicon" is fetched as it is. Otherwise the scheme and path are
 * stripped, and the host goes into one of several favicon services picked by the fallback flags.
 * Malformed URLs throw out of fetchFavicon, while read failures are only logged and leave
 * recievedData as it was.
 */
package com.rentetra.android.loginbox.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class BookmarkFaviconRetriever {

	/**
	 * Checked in order from 1 to 4, and the first true flag wins. With all false, the service that
	 * receives the whole encoded URL is used.
	 */
	boolean useFallback1, useFallback2, useFallback3, useFallback4;

	Bitmap recievedData;

	private void fetchFavicon(String url, String uniqueRequestId) throws MalformedURLException, URISyntaxException
	{

		String faviconRetrieverString;

		boolean urlContainsFavicon = url.contains("favicon");
		if (urlContainsFavicon) {
		    faviconRetrieverString = url;
		} else {
			String originalUrl = url;
			
			String originalEncodedUrl = new URL(originalUrl).toURI().toASCIIString();
			
			url = url.replace("http://", "").replace("https://", "");
			
			// keep only the host part
			if (url.contains("/")) {
				// Only the host remains; for example, host/dir/page becomes host.
				url = url.substring(0, url.indexOf("/"));
			}

			if (useFallback1) { 
				faviconRetrieverString = String.format("http://%s/favicon.ico", url); 
			}
			else if (useFallback2) { 
				faviconRetrieverString = String.format("http://www.%s/favicon.ico", url); 
			} 
			else if (useFallback3) { 
				faviconRetrieverString = String.format("http://g.etfv.co/http://%s?defaulticon=none", url); 
			}
			else if (useFallback4) { 
				faviconRetrieverString = String.format("http://www.google.com/s2/u/0/favicons?domain=%s", url); 
			} else {
				faviconRetrieverString = String.format("http://favicon-service.example/service/tools/getFavicon.php?url=%s", originalEncodedUrl); 
			}
		    
		}

		URL faviconRetrieverUrl = new URL(faviconRetrieverString);

	    InputStream is = null;
	    try {
	        is = faviconRetrieverUrl.openStream();
	        
	        // decodeStream returns null when the bytes are not an image, so recievedData can
	        // become null.
	        recievedData = BitmapFactory.decodeStream(is);

	    } catch (IOException e) {
	        System.err.printf("Failed while reading bytes from %s: %s", faviconRetrieverUrl.toExternalForm(), e.getMessage());
	        e.printStackTrace();
	    } finally {
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException e) {
	            	e.printStackTrace();
	            }
	        }
	    }
	}
}
