/*
 * Helpers that read, write and delete files under the app's internal files folder and its external
 * files folder, and that bundle diagnostic data. createZippedTempFileWithData writes the taplet
 * data, a logcat dump and each entry into a fresh temp folder through writeDataToFile, then zips
 * the collected paths with ZipCompress. saveScreenshot draws a view into a bitmap, turns it into
 * PNG bytes with getBlobFromBitMap and writes them with saveInternalDataFile. Most failures are
 * logged or printed rather than thrown, so callers get false, an empty string, null or a file that
 * was never written.
 */
package com.rentetra.android.loginbox.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import com.rentetra.android.loginbox.R;
import com.rentetra.android.loginbox.db.TapletData;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FileUtil
{

	/**
	 * Deletes the given file if it and its parent folder exist
	 */
	public static boolean deleteFile(String fileName, Context context)
	{
		// Stays false when the file or its parent folder is missing, or when delete throws; a bare
		// name such as "a.txt" has no parent, so it also gives false.
		boolean result = false;
		try
		{
			File file = new File(fileName);
			if (file != null && file.getParent() != null && file.getParentFile().exists() && file.exists())
			{
				result = file.delete();
			}

		}
		catch (Exception e)
		{
			Log.e("FILEUTIL", "Deletion of file " + fileName + " failed " + e.getMessage(), e);

		}
		return result;
	}

	/**
	 * Reads back the lines of a stored file, joined without line breaks
	 */
	public static String readFromfile(String fileName, Context context)
	{
		// Lines are appended without separators, so a file holding "a\nb" comes back as "ab".
		StringBuilder returnString = new StringBuilder();
		InputStream fIn = null;
		InputStreamReader isr = null;
		BufferedReader input = null;
		// On any exception the text read so far is returned, which is empty when the file could
		// not be opened.
		try
		{
			File file = new File(fileName);
			fIn = new FileInputStream(file);
			isr = new InputStreamReader(fIn);
			input = new BufferedReader(isr);
			String line = null;
			while ((line = input.readLine()) != null)
			{
				returnString.append(line);
			}
		}
		catch (Exception e)
		{
			e.getMessage();
		}
		finally
		{
			try
			{
				if (isr != null)
				{
					isr.close();
				}
				if (fIn != null)
				{
					fIn.close();
				}
				if (input != null)
				{
					input.close();
				}

			}
			catch (Exception e2)
			{
				e2.getMessage();
			}
		}
		return returnString.toString();
	}

	/**
	 * Base folder in the internal storage for a taplet
	 */
	public static String getInternalBaseFolderForTaplet(long tapletID, Context context)
	{
		// For tapletID 42 this is "<filesDir>/42/"; the result of mkdir is ignored, so the path is
		// returned even if the folder could not be made.
		String path = context.getFilesDir().getAbsolutePath() + File.separator + tapletID + File.separator;
		File file = new File(path);
		if (!file.exists())
		{
			file.mkdir();
		}
		return path;
	}

	public static String getInternalBaseFolder(Context context)
	{
		// Unlike getBaseFolderForAllTaplets, this path ends in a separator.
		String path = context.getFilesDir().getAbsolutePath() + File.separator;
		File file = new File(path);
		if (!file.exists())
		{
			file.mkdir();
		}
		return path;
	}

	public static String getExternalBaseFolderForTaplet(long tapletID, Context context)
	{
		// Returns the absolute path of the external base folder, which has no trailing separator.
		String path = getExternalBaseFolder(context).getAbsolutePath();
		return path;
	}

	public static File getExternalBaseFolder(Context context)
	{
		// The folder is named after the app_name string resource; mkdir creates only this last
		// level.
		String path = context.getExternalFilesDir(null) + File.separator + context.getString(R.string.app_name) + File.separator;
		File file = new File(path);
		if (!file.exists())
		{
			file.mkdir();
		}
		return file;
	}

	/**
	 * Writes the taplet data, the logcat output and each of the given entries to temp files and zips them
	 * 
	 * @return path of the zip file
	 */
	public static String createZippedTempFileWithData(Context context, List<String> htmlDatas, TapletData tapletData, String zipFileName,
			String extension)
	{
		// A temp folder of its own inside the base folder.
		String tempHtmlSaveLocation = getExternalBaseFolder(context) + File.separator + "tmp_" + System.currentTimeMillis()
				+ File.separator;
		// The millisecond stamp in the name gives each call its own folder, and mkdirs creates any
		// missing parents.
		new File(tempHtmlSaveLocation).mkdirs();

		// The zip sits in the temp folder beside the entry files.
		String tempZipSaveLocation = tempHtmlSaveLocation + zipFileName;
		// Gets a path only after writeDataToFile has written that file, so the zip never lists a
		// file whose write failed.
		List<String> allDataFiles = new ArrayList<>();

		// The data file is written only when taplet data is given; its contents are
		// tapletData.toString().
		if (tapletData != null)
		{
			String dataFilePath = tempHtmlSaveLocation + "data";
			writeDataToFile(allDataFiles, tapletData.toString(), dataFilePath);
		}

		String logCatDataFilePath = tempHtmlSaveLocation + "logcat";
		String logCatDataText = getLogCatData();
		writeDataToFile(allDataFiles, logCatDataText, logCatDataFilePath);

		// Numbers the entries from 0: with extension "html" they become entry-0.html, entry-1.html
		// and so on; with a null extension, entry-0.dat.
		int count = 0;

		for (String htmlData : htmlDatas)
		{
			String fileName = null;
			if (extension != null)
			{
				fileName = tempHtmlSaveLocation + String.format("entry-%d.%s", count, extension);
			}
			else
			{
				fileName = tempHtmlSaveLocation + String.format("entry-%d.dat", count);
			}

			writeDataToFile(allDataFiles, htmlData, fileName);
			count++;
		}

		// The temp folder and its files are not removed here; the returned path is the zip target
		// inside that folder.
		ZipCompress zip = new ZipCompress(allDataFiles.toArray(new String[allDataFiles.size()]), tempZipSaveLocation);
		zip.zip();
		return tempZipSaveLocation;

	}

	public static String saveScreenshot(View view, Context context)
	{
		// The bitmap takes the parent's measured size, so the parent must already be measured;
		// Bitmap.createBitmap throws for a width or height of 0.
		int width = ((View) view.getParent()).getMeasuredWidth();
		int height = ((View) view.getParent()).getMeasuredHeight();
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		// Lays the view out over the whole bitmap area so that it draws at full size from the
		// origin.
		view.layout(0, 0, width, height);
		view.draw(c);
		byte bitmapdata[] = FileUtil.getBlobFromBitMap(b);
		String tempHtmlSaveLocation = getExternalBaseFolder(context).getAbsolutePath();
		// The absolute path has no trailing separator, so one is added before the name.
		String fileName = tempHtmlSaveLocation + File.separator + "screenshot" + ".png";
		// The name is fixed, so each screenshot replaces the previous one.
		FileUtil.saveInternalDataFile(bitmapdata, fileName);
		return fileName;
	}

	private static byte[] getBlobFromBitMap(Bitmap bitmap)
	{

		ByteArrayOutputStream boas = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality value of 0.
		bitmap.compress(Bitmap.CompressFormat.PNG, 0, boas);
		byte[] bitmapdata = boas.toByteArray();

		return bitmapdata;
	}

	public static String getLogCatData()
	{
		String log = null;
		Process process;
		try
		{
			// "logcat -d" dumps the current log and exits, so the read loop ends; lines are joined
			// without breaks, and null is returned on IOException.
			process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			StringBuilder classStacksStringbuilder = new StringBuilder();

			String line;
			while ((line = bufferedReader.readLine()) != null)
			{
				classStacksStringbuilder.append(line);
			}
			bufferedReader.close();
			process.destroy();

			log = classStacksStringbuilder.toString();

		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return log;
	}

	/**
	 * Replaces any existing content, since the writer opens with append false; on IOException the
	 * error is printed and the path is not added to the list.
	 */
	public static void writeDataToFile(List<String> allDataFiles, String htmlData, String fileName)
	{
		try
		{
			File file = new File(fileName);
			if (file.exists())
			{
				file.createNewFile();

			}
			FileWriter dataFileWriter = new FileWriter(file, false);
			dataFileWriter.append(htmlData);
			dataFileWriter.close();

			allDataFiles.add(fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();

		}
	}

	/**
	 * Deletes a folder
	 */
	public static void deleteFolder(String baseFolderForTaplet)
	{
		try
		{
			File file = new File(baseFolderForTaplet);
			// The path needs an existing parent folder; the recursive calls pass absolute paths,
			// so every child has one.
			if (file != null && file.getParent() != null && file.getParentFile().exists() && file.exists())
			{
				// File.delete removes only empty folders, so the content goes first.
				File[] children = file.listFiles();
				// listFiles returns null for a plain file, so a file is deleted directly, while a
				// folder is emptied depth-first before its own delete.
				if (children != null)
				{
					for (File child : children)
					{
						deleteFolder(child.getAbsolutePath());
					}
				}
				file.delete();
			}

		}
		catch (Exception e)
		{
			Log.e("FILEUTIL", "Deletion of file " + baseFolderForTaplet + " failed " + e.getMessage(), e);

		}

	}

	public static File getBaseFolderForAllTaplets(Context context)
	{
		// Unlike the base-folder getters, this neither creates the folder nor adds a trailing
		// separator.
		return new File(context.getFilesDir().getAbsolutePath());
	}

	/**
	 * Creates any missing parent folders, then replaces the file's content with the string;
	 * closing the writer in finally flushes the buffered text.
	 */
	public static void saveInternalFile(String encryptedString, String fileNameWithPath)
	{

		// in case the underlying folders does not exist
		File file = new File(fileNameWithPath);
		File parentFile = file.getParentFile();
		if (parentFile != null)
		{
			if (!parentFile.exists())
			{
				parentFile.mkdirs();
			}
		}

		BufferedWriter bufferedWriter = null;
		try
		{
			FileWriter fileWriter = new FileWriter(fileNameWithPath);
			bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.append(encryptedString);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (bufferedWriter != null)
			{
				try
				{
					bufferedWriter.close();
				}
				catch (IOException e)
				{

				}
			}
		}

	}

	/**
	 * Same steps as saveInternalFile: the parent folders are created and the content is replaced.
	 */
	public static void saveExternalFile(String encryptedString, String fileNameWithPath)
	{

		// in case the underlying folders does not exist
		File file = new File(fileNameWithPath);
		File parentFile = file.getParentFile();
		if (parentFile != null)
		{
			if (!parentFile.exists())
			{
				parentFile.mkdirs();
			}
		}

		BufferedWriter bufferedWriter = null;
		try
		{
			FileWriter fileWriter = new FileWriter(fileNameWithPath);
			bufferedWriter = new BufferedWriter(fileWriter);
			bufferedWriter.append(encryptedString);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (bufferedWriter != null)
			{
				try
				{
					bufferedWriter.close();
				}
				catch (IOException e)
				{

				}
			}
		}

	}

	/**
	 * Writes the bytes in place of any existing content, creating missing parent folders first;
	 * write errors are printed, not thrown.
	 */
	public static void saveInternalDataFile(byte[] file, String fileNameWithPath)
	{
		// in case the underlying folders does not exist
		File file1 = new File(fileNameWithPath);
		File parentFile = file1.getParentFile();
		if (parentFile != null)
		{
			if (!parentFile.exists())
			{
				parentFile.mkdirs();
			}
		}
		BufferedOutputStream bufferedWriter = null;
		try
		{
			FileOutputStream fileWriter = new FileOutputStream(fileNameWithPath);
			bufferedWriter = new BufferedOutputStream(fileWriter);
			bufferedWriter.write(file);
			bufferedWriter.flush();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (bufferedWriter != null)
			{
				try
				{
					bufferedWriter.close();
				}
				catch (IOException e)
				{

				}
			}
		}
	}

	/**
	 * Same as saveInternalDataFile without the explicit flush; closing the BufferedOutputStream
	 * still flushes the buffered bytes.
	 */
	public static void saveExternalDataFile(byte[] file, String fileNameWithPath)
	{
		// in case the underlying folders does not exist
		File file1 = new File(fileNameWithPath);
		File parentFile = file1.getParentFile();
		if (parentFile != null)
		{
			if (!parentFile.exists())
			{
				parentFile.mkdirs();
			}
		}
		BufferedOutputStream bufferedWriter = null;
		try
		{
			FileOutputStream fileWriter = new FileOutputStream(fileNameWithPath);
			bufferedWriter = new BufferedOutputStream(fileWriter);
			bufferedWriter.write(file);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (bufferedWriter != null)
			{
				try
				{
					bufferedWriter.close();
				}
				catch (IOException e)
				{

				}
			}
		}
	}

}
