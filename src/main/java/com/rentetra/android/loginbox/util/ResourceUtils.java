/*
 * Loads a JavaScript asset from the script/ folder, wraps it as "javascript: (function(){ … })()"
 * and runs it in a WebView on the UI thread. When Util.isDebug is true, plain .js files are read
 * with their line breaks kept. Otherwise .log files are read, their lines joined, and the result
 * decrypted by one shared Security instance. Optional extra script can be appended after the
 * wrapped function before it runs.
 */
package com.rentetra.android.loginbox.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ResourceUtils
{
	/**
	 * Created once when the class loads and shared by every decryption call.
	 */
	private static Security securityUtil = new Security(Security.getJSKey());
	
	public static String readEncryptedResource(String resourceName, AssetManager assets)
	{
		String line = null;
		String ret = null;
		StringBuilder js = new StringBuilder();
		StringBuilder jsDecrypted = new StringBuilder();
		try
		{
			InputStream is = assets.open("script/" + resourceName + ".log");
			InputStreamReader sReader = new InputStreamReader(is);
			BufferedReader bReader = new BufferedReader(sReader);
			while((line = bReader.readLine()) != null)
			{
				// Lines are joined without separators, so decryption receives the file as one
				// continuous string.
				js.append(line);
			}
			ret = securityUtil.decrypt(js.toString());
			is.close();
			
			jsDecrypted.append("javascript: (function(){");
			jsDecrypted.append(ret.toString());
			jsDecrypted.append("})()");
		}
		catch(Exception ex)
		{
			
		}

		// If opening, reading or decrypting fails, the wrapper has not been written yet, so an
		// empty string is returned.
		return jsDecrypted.toString();
	}
	
	public static String readUnEncryptedResource(String resourceName, AssetManager assets)
	{
		String line = null;
		
		StringBuilder js = new StringBuilder();
		js.append("javascript: (function(){");
		
		try
		{
			InputStream is = assets.open("script/" + resourceName + ".js");
			InputStreamReader sReader = new InputStreamReader(is);
			BufferedReader bReader = new BufferedReader(sReader);
			while((line = bReader.readLine()) != null)
			{
				js.append(line).append('\n');
			}
			is.close();
			js.append("})()");
		}
		catch(Exception ex)
		{
		}
		
		// If reading fails after the prefix was added, the returned text lacks the closing "})()".
		return js.toString();
	}

	public static void loadWebviewResource(final WebView webview, String resourceName, AssetManager assets)
	{
		loadWebviewResource(webview, resourceName, assets, null);
	}
	
	public static void loadWebviewResource(final WebView webview, String resourceName, AssetManager assets, String postLoading)
	{
		final String jsFormattedCode;
		String jsCode;
		if(Util.isDebug())
		{
			jsCode = readUnEncryptedResource(resourceName, assets);
		}
		else
		{
			jsCode = readEncryptedResource(resourceName, assets);
		}
		
		if(postLoading != null)
		{
			// postLoading goes on its own line after the wrapped function, so it runs after the
			// asset code in the same evaluation.
			jsCode = new StringBuilder(String.valueOf(jsCode)).append("\n").append(postLoading).toString();
		}
		
		// The WebView's context must be an Activity. The load is posted to its UI thread because
		// WebView calls must run there.
		jsFormattedCode = jsCode;
		((Activity) webview.getContext()).runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				loadJavaScriptOnWebView(jsFormattedCode, webview);
			}
		});
	}

	@SuppressLint("NewApi")
	public static void loadJavaScriptOnWebView(final String string, final WebView webview)
	{
		// evaluateJavascript exists from API 19. Its result callback is empty, so any return value
		// is discarded. Older versions run the "javascript:" URL through loadUrl.
		if(Build.VERSION.SDK_INT >= 19)
		{
			webview.evaluateJavascript(string, new ValueCallback<String>()
			{
				@Override
				public void onReceiveValue(String value) {
				}
			});
		} 
		else
		{
			webview.loadUrl(string);
		}
	}
}
