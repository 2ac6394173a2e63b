/*
 * A Runnable that packs debugging lines and TapletData into a temporary "logging.zip" through
 * FileUtil and attaches it to a caller-supplied send intent, shown through a chooser. The
 * constructor sets all four fields, and the setters can replace them before run executes. run
 * shows a Toast and starts an activity, so it has to run on a thread with a Looper, such as the UI
 * thread.
 */
package com.rentetra.android.loginbox.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.rentetra.android.loginbox.db.TapletData;

import java.io.File;
import java.util.List;

public class SendExRunnable implements Runnable {
	
	private Activity activity;
	private List<String> debuggingData;
	private TapletData encryptedData;
	private Intent intent;
	
	
	public Activity getActivity() {
		return activity;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	public List<String> getDebuggingData() {
		return debuggingData;
	}

	public void setDebuggingData(List<String> debuggingData) {
		this.debuggingData = debuggingData;
	}

	public TapletData getEncryptedData() {
		return encryptedData;
	}

	public void setEncryptedData(TapletData encryptedData) {
		this.encryptedData = encryptedData;
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public SendExRunnable(Activity activity, List<String> debuggingData, TapletData encryptedData, Intent intent) {
		this.activity = activity;
		this.debuggingData = debuggingData;
		this.encryptedData = encryptedData;
		this.intent = intent;
	}

	@Override
	public void run() {
		
		Log.i("SendExRunnable", "run:");
		String fileName = FileUtil.createZippedTempFileWithData(activity, debuggingData, encryptedData, "logging.zip", "html");
		File file = new File(fileName);
        // If the zip is missing or unreadable, only a Toast is shown and the intent is not sent.
        if((!file.exists()) || (!file.canRead()))
        {
        	Toast.makeText(activity, "Attachment Error", Toast.LENGTH_SHORT).show();
        }
        else
        {
        	Uri uri = Uri.parse("file://" + file);
        	intent.putExtra(Intent.EXTRA_STREAM, uri);
        	activity.startActivity(Intent.createChooser(intent, "Send email..."));
        	Log.i("SendExRunnable", "startActivity:");
        }
		
	}

}
