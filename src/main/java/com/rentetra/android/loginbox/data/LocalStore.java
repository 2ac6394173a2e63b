package com.rentetra.android.loginbox.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rentetra.android.loginbox.db.RequestData;
import com.rentetra.android.loginbox.db.TapletData;
import com.rentetra.android.loginbox.util.FileUtil;
import com.rentetra.android.loginbox.util.PinUtils;
import com.rentetra.android.loginbox.util.Security;
import com.rentetra.android.loginbox.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Singleton storing encrypted taplet files, an in-memory cache of parsed taplets and the user
 * order in shared preferences.
 */
public class LocalStore
{
	public static String ALREADY_IMPORTED_KEY = "alreadyImported_06";

	private static LocalStore instance = null;
	private static Context mContext = null;

	public String TAPLET_DATA_FILE_EXTENSION = "data";

	public String ORDERED_IDS = "ORDERED_IDS";
	private Security security;
	private Set<TapletData> tapletFromCloud;

	// Read on the UI thread while the pool's saves write it.
	private Map<Long, TapletData> tapletsCache = Collections.synchronizedMap(new HashMap<Long, TapletData>());

	/**
	 * Singleton access. The given context is stored and used by all later operations.
	 *
	 * @param context context to use
	 * @return {@link LocalStore} object
	 */
	public static LocalStore getInstance(Context context)
	{
		// The context is replaced on every call, even when the instance exists, so the latest
		// caller's context is used by all later operations.
		mContext = context;
		if (instance == null)
		{
			instance = new LocalStore();
			instance.customInit();
		}
		return instance;
	}

	private void customInit()
	{
		tapletFromCloud = new HashSet<TapletData>();
	}

	private String readTapletAsString(long tapletID)
	{
		String decodedData = null;
		String fileName = getTapletFileNameWithPath(tapletID);
		String encodedFileData = FileUtil.readFromfile(fileName, mContext);
		if (encodedFileData != null)
		{
			decodedData = decryptString(encodedFileData);
		}
		return decodedData;
	}

	public void saveTapletAsync(final TapletData tapletData)
	{
		Util.executeRunnableOnPool(new Runnable()
		{
			@Override
			public void run()
			{
				saveTaplet(tapletData);
			}
		});
	}

	private void saveTaplet(final TapletData tapletData)
	{
		if (tapletData != null)
		{
			// The update date is reset before serialising, so the saved text holds the new date.
			tapletData.resetUpdateDate(); // always reset the update date when saving
			String tapletDataString = tapletData.toString();

			String encryptedTapletDataString = encryptString(tapletDataString);
			saveTaplet(tapletData.getTid(), encryptedTapletDataString);
			// The cache keeps what the saved file reads back as, the taplet that it gives after a
			// restart.
			tapletsCache.put(tapletData.getTid(), TapletData.fromString(readTapletAsString(tapletData.getTid())));
		}
	}

	private TapletData getTapletDataFromEncryptedString(String encodedFileData)
	{
		String decodedData = decryptString(encodedFileData);
		TapletData tapletData = null;
		if (decodedData != null && decodedData.length() > 0)
		{
			tapletData = TapletData.fromString(decodedData);
		}
		return tapletData;
	}

	private void saveTaplet(long tid, String tapletDataString)
	{
		saveTaplet(tid, tapletDataString, false);
	}

	private synchronized void saveTaplet(long tid, String tapletDataString, boolean tapletFromCloud)
	{
		String tapletFileName = getTapletFileNameWithPath(tid);
		// The old file is deleted first, so the file is absent if writing fails.
		FileUtil.deleteFile(tapletFileName, mContext);
		FileUtil.saveInternalFile(tapletDataString, tapletFileName);

		List<Long> currentOrderedIds = getOrderedTapletIDsFromProperty();
		// A taplet saved again keeps its place in the stored order.
		if (!currentOrderedIds.contains(tid))
		{
			currentOrderedIds.add(tid);
		}
		setOrderedTapletIDs(currentOrderedIds); // order new taplet last
	}

	public boolean isFromCloud(int data)
	{
		return false;
	}

	public void removeFlagIfFromCloud(int id)
	{
	}

	/**
	 * Get tapletData object
	 *
	 * @param id the taplet ID (filename)
	 * @return {@link TapletData} for the specified ID, or null for a negative ID.
	 */
	public TapletData getTapletData(long id)
	{
		TapletData tapletData = null;
		if (id < 0)
		{
			return null;
		}
		else
		{
			tapletData = tapletsCache.get(id);
			if (tapletData == null)
			{
				String tapletStringData = readTapletAsString(id);
				// A missing file gives null text here; the parsed result, possibly null, is cached
				// too, so a null is cached and not reread from disk.
				tapletData = TapletData.fromString(tapletStringData);
				tapletsCache.put(id, tapletData);
			}
		}
		return tapletData;
	}

	public TapletData getTestDummyData1()
	{
		// read file from resources
		InputStream in = getClass().getResourceAsStream("/com/rentetra/android/tapin/dummy/test.dummy.data.txt");
		String stringData = readFileAsString(in);
		TapletData tapletData = TapletData.fromString(stringData);
		return tapletData;
	}

	public TapletData getTestDummyData2()
	{
		// read file from resources
		InputStream in = getClass().getResourceAsStream("/com/rentetra/android/tapin/dummy/test1.dummy.data.txt");
		String stringData = readFileAsString(in);
		TapletData tapletData = TapletData.fromString(stringData);
		return tapletData;
	}

	private String readFileAsString(InputStream in)
	{
		String stringResult = null;
		StringBuffer fileData = new StringBuffer();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));     // todo: use baos
			char[] buf = new char[1024];
			int numRead;
			// Reads in 1024-char chunks until end of stream; on IOException null is returned, not
			// partial text.
			while ((numRead = reader.read(buf)) != -1)
			{
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
			}
			reader.close();
			stringResult = fileData.toString();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return stringResult;
	}

	/**
	 * Get array of all taplets (file names) in the folder specified by {@link FileUtil#getBaseFolderForAllTaplets(android.content.Context)}.
	 * File names will have the full file path.<BR>
	 * If the method {@link File#isFile()} for file is false, it will not be added to list.
	 *
	 * @return {@link List} of file names
	 */
	public List<String> getAllTapletFileNames()
	{
		List<String> result = new ArrayList<String>();
		File baseTopPath = FileUtil.getBaseFolderForAllTaplets(mContext);

		String[] fileNames = baseTopPath.list();
		if (fileNames != null)
		{
			for (String fileItem : fileNames)
			{
				// Only regular files are returned; subfolders are skipped.
				File fileToCheck = new File(baseTopPath.getAbsolutePath() + File.separator + fileItem);
				if (fileToCheck.exists() && fileToCheck.isFile())
				{
					result.add(fileToCheck.getAbsolutePath());
				}
			}
			return result;
		}
		else
		{
			return result;
		}
	}

	/**
	 * Gets array of all taplet IDs for all taplets.
	 *
	 * @return {@link List} of tapletID items
	 */
	private List<Long> getAllTapletIDs()
	{
		List<Long> result = new ArrayList<Long>();
		List<String> allTapletFileNames = getAllTapletFileNames();

		File currentFile;
		for (String tapletFile : allTapletFileNames)
		{
			currentFile = new File(tapletFile);
			String fileName = currentFile.getName();
			int indexOf = fileName.indexOf(".");
			// An index above 0 requires at least one character before the first dot, so names like
			// ".data" are skipped.
			if (indexOf > 0)
			{
				String tapletIDAsString = fileName.substring(0, indexOf);
				try
				{
					Long tapletID = Long.parseLong(tapletIDAsString);
					result.add(tapletID);
				}
				catch (final Exception ex)
				{
					// ignore file names that are not numeric IDs
				}
			}
		}

		return result;
	}

	public synchronized void deleteTaplet(long tapletID, boolean withRemote)
	{
		// delete data file
		String fileNameToDelete = getTapletFileNameWithPath(tapletID);
		FileUtil.deleteFile(fileNameToDelete, mContext);
		tapletsCache.remove(tapletID);

		// remove from ordered list
		List<Long> currentTapletIDs = getOrderedTapletIDsFromProperty();
		// remove(Object) is used because tapletID is boxed to Long; only the first matching
		// occurrence goes.
		currentTapletIDs.remove(tapletID); // remove found taplet from ordered list
		setOrderedTapletIDs(currentTapletIDs);
	}

	public void deleteTaplet(long tapletID)
	{
		deleteTaplet(tapletID, true);
	}

	/**
	 * Generates a new unique tid value.
	 */
	public long generateNewUniqueTapletID()
	{
		long ID = Util.generateNewID();
		return ID;
	}

	public RequestData getFirstRequest(long tapletID)
	{
		TapletData tapletData = getTapletData(tapletID);
		if (tapletData == null)
		{
			return null;
		}
		List<RequestData> requests = tapletData.getRequests();
		// Returns null for a taplet with no requests, or with no taplet (a negative id).
		return requests.size() > 0 ? requests.get(0) : null;
	}

	public String getTapletDataFileExtension()
	{
		return TAPLET_DATA_FILE_EXTENSION;
	}

	public String getTapletDataFileName(long id)
	{
		return id + "." + getTapletDataFileExtension();
	}

	public String getTapletFileNameWithPath(long id)
	{
		String basePath = FileUtil.getBaseFolderForAllTaplets(mContext).getAbsolutePath();
		String dataFileName = getTapletDataFileName(id);
		String result = basePath + File.separator + dataFileName;
		return result;
	}

	public void setOrderedTapletIDs(List<Long> tapletIDs)
	{
		StringBuilder newOrderedIdsString = new StringBuilder();
		for (Long id : tapletIDs)
		{
			newOrderedIdsString.append(id);
			// Every id gets a trailing comma, e.g. [5, 7] is stored as "5,7,"; split drops the
			// trailing empty piece when reading.
			newOrderedIdsString.append(",");
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String currentOrderedTapletIDs = prefs.getString(ORDERED_IDS, "");
		// Preferences are written only when the text changed, avoiding a needless commit.
		if (currentOrderedTapletIDs == null || !currentOrderedTapletIDs.equals(newOrderedIdsString.toString()))
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString(ORDERED_IDS, newOrderedIdsString.toString());
			prefsEditor.commit();
		}
	}

	public List<Long> getOrderedTapletIDsFromProperty()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		String currentOrderedTapletIDsString = prefs.getString(ORDERED_IDS, "");
		String[] splitCommasIds = currentOrderedTapletIDsString.split(",");
		List<Long> currentOrderedTapletIDs = new ArrayList<Long>();
		// An empty stored string splits into one empty piece, so this check keeps Long.parseLong
		// from seeing "".
		if (currentOrderedTapletIDsString != null && currentOrderedTapletIDsString.length() != 0)            // no ordered taplets, only new ones.
		{
			for (String idAsString : splitCommasIds)
			{
				currentOrderedTapletIDs.add(Long.parseLong(idAsString));
			}

		}
		return currentOrderedTapletIDs;
	}

	/**
	 * Get all taplet IDs while applying the saved custom item order.
	 *
	 * @return List of taplet IDs ordered by user.
	 */
	public List<Long> getOrderedTapletIDs()
	{
		List<Long> allIDs = getAllTapletIDs();
		if (allIDs == null || allIDs.size() == 0)
		{
			return allIDs;
		}

		List<Long> orderedIDs = getOrderedTapletIDsFromProperty();
		// Removals go to the copy so indexes in orderedIDs stay valid while walking backwards.
		List<Long> orderedIDsClone = new ArrayList<Long>(orderedIDs);   // clone for removing/adding items while iterating

		if (orderedIDs == null || orderedIDs.size() == 0) // fresh install, ordered not set
		{
			return allIDs;
		}

		Set<Long> allIDsSet = new HashSet<Long>(allIDs);

		Long id;
		// Walking from the end means removing index i from the copy never shifts entries not yet
		// visited.
		for (int i = orderedIDs.size() - 1; i >= 0; i--)   // check the existing ordered for deleted taplets, and remove
		{
			id = orderedIDs.get(i);
			// Negative ids are kept in the order untouched and never matched against files.
			if (id >= 0)
			{
				if (allIDsSet.contains(id))
				{
					allIDsSet.remove(id);
				}
				else
				{
					// Since orderedIDs and the copy start equal, ids whose files are gone are
					// removed by position.
					if (i < orderedIDsClone.size())
					{
						orderedIDsClone.remove(i);
					}
				}
			}
		}

		// Remaining set entries are files missing from the saved order; they go last in HashSet
		// iteration order.
		orderedIDsClone.addAll(allIDsSet);            // at the end of this process allIDsSet contains only new taplets not included in the saved order yet, add as last items.

		allIDs = orderedIDsClone;
		return allIDs;
	}

	private String encryptString(String tapletDataString)
	{
		String AESCode = PinUtils.getAESCode(mContext);
		return encryptString(tapletDataString, AESCode);
	}

	private String encryptString(String tapletDataString, String AES)
	{
		security = new Security(AES);
		if (tapletDataString == null)
		{
			tapletDataString = null;
		}
		else
		{
			// On the simulator the text is stored and read unencrypted, so files are not
			// interchangeable between simulator and device.
			if (!Util.isSimulator())
			{
				tapletDataString = security.encrypt(tapletDataString);
			}
		}
		return tapletDataString;
	}

	private String decryptString(String encodedFileData)
	{
		String AES = PinUtils.getAESCode(mContext);
		security = new Security(AES);
		if (encodedFileData == null)
		{
			encodedFileData = null;
		}
		else
		{
			if (!Util.isSimulator())
			{
				encodedFileData = security.decrypt(encodedFileData);
			}
		}
		return encodedFileData;
	}

	public synchronized void updateTapletOrder(long newTapletId, int newPos, long currentTapletId, int currentPos)
	{
		// Dragging an item onto itself changes nothing.
		if (newTapletId == currentTapletId)
		{
			return; // nothing to reorder;
		}

		// get current order
		List<Long> existingOrderIds = getOrderedTapletIDs();
		List<Long> newOrderIds = new ArrayList<Long>(existingOrderIds.size());
		newOrderIds.addAll(existingOrderIds);

		// newPos must be a valid index, or set throws.
		newOrderIds.set(newPos, newTapletId); // set the new position of drag/drop taplet explicitly

		// remove(Object) on the boxed id takes the dragged taplet out, leaving the others in their
		// old order.
		existingOrderIds.remove(newTapletId); // remove from current order
		int index = 0;
		for (Long id : existingOrderIds)
		{
			// The slot at newPos is skipped so the others fill the remaining positions in order;
			// e.g. order [A,B,C], drag C to 0 gives [C,A,B].
			if (index == newPos)
			{
				index++;
			}
			newOrderIds.set(index, id);
			index++;
			if (index > existingOrderIds.size())
			{
				break;
			}
		}
		setOrderedTapletIDs(newOrderIds);
	}

	public int getTapletCount()
	{
		List<Long> orderedTapletIDs = getOrderedTapletIDs();
		return orderedTapletIDs.size();
	}
}
