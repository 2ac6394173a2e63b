package com.rentetra.android.loginbox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts iOS Localizable.strings files under each "xx.lproj" folder into Android
 * values-xx/strings.xml files, keeping entries already present in the target files and using the
 * default values file to fix the key order.
 */
public class SyncLocale {
	
	public static final String DEFAULT_MODE = "DEFAULT_MODE";
	public static final String XML_MODE = "XML_MODE";
	public static final String STRINGS_MODE = "STRINGS_MODE";

	public static final String SOURCE_FILE_NAME = "/Localizable.strings";
	public static final String TARGET_FILE_NAME = "/strings.xml";
	private StringBuffer strWarning = new StringBuffer("");
	private Map<String, String> iOSEnglishMap = new LinkedHashMap<String, String>();

	private Map<String, String> inputMap = new LinkedHashMap<String, String>();
	private LinkedHashMap<String,String> outputMap = new LinkedHashMap<String,String>();
	private LinkedHashMap<String, String> defaultMap = new LinkedHashMap<String, String>();
	private LinkedHashMap<String, LinkedHashMap<String,String>> allLanguageMaps = new LinkedHashMap<String, LinkedHashMap<String,String>>();
	private File sourceFolder;
	private File targetFolder;
	private String currLanguage;

	// ---------------------------------------------
	private SyncLocale(String inFolder, String outFolder) {
		sourceFolder = new File(inFolder);
		targetFolder = new File(outFolder);
	}
	
	// ---------------------------------------------
	private List<File> findLprojFolders() {
		List<File> folders = new ArrayList<File>();
		try {
			log("\nRunning through input folder to find all Locale folders");
			// Only a folder whose name contains "en" moves to the front, so English is read before
			// other languages and iOSEnglishMap is filled before they are checked against it.
			int englishIndex = -1;//index of English input folder
			if (sourceFolder.listFiles() != null){
				for (File folder : sourceFolder.listFiles()) {
					if (checkInputFolder(folder)){	//found Locale folder
						folders.add(folder);
						if (folder.getName().indexOf("en") > -1)
							englishIndex = folders.size() - 1;
					}
				}
			}
			else
				log("No Folders found under input folder");
			
			// An index of 0 means English is already first, and -1 means it was not found, so
			// neither case swaps.
			if (englishIndex > 0){ //English locale has been found. Put it first in the list
				File temp = folders.get(englishIndex);
				folders.set(englishIndex, folders.get(0));
				folders.set(0, temp);
			}
		} catch (Exception e) {
			throw new RuntimeException("Can't find input folder"); 
		}
		return folders;
	}
	
	// ---------------------------------------------
	/**
	 * checks that folder name contains only 2 chars before the dot, in format "en.lproj"
	 */
	private boolean checkInputFolder(File folder) {
		String fileName;
		boolean isLocaleFolder = false;
		if (folder.isDirectory()) {
			fileName = folder.getName();
			// Accepts only names like "fr.lproj": eight characters, a dot at index 2 and the
			// ".lproj" suffix.
			if (fileName.length() == 8 && (fileName.charAt(2) == '.') && fileName.endsWith(".lproj")){
				isLocaleFolder = true;
			}
		}
		return isLocaleFolder;
	}

    // ---------------------------------------------
    /**
     * Insert values from a file into a Map object 
     * @param readFile
     * @param mode
     */
    private void fileToMap(File readFile, String mode) {	
		BufferedReader reader = null;
		try {
			// A missing file leaves reader null, so the map stays unchanged and no error is
			// raised.
			if (readFile.exists()) // read the file only if it exists
				reader = new BufferedReader(new FileReader(readFile, StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException("An error has occurred while reading the input file");
		}

		if (reader != null) {
			try {
				String line = reader.readLine();
				int lineCounter = 0;

				while (line != null) {
					String entryKey = "";
					String entryValue = "";

					if (mode.equals(STRINGS_MODE)) {//Input file
						//extract entry key
						// A comment starts after the closing quote and semicolon, so a "//" inside
						// the value, as in a web address, stays.
						int intCommentSign = line.indexOf("//", line.lastIndexOf("\";") + 1);
						// The "> 0" test keeps a line starting with "//" whole, but a line without
						// '=' is skipped below anyway.
						if(intCommentSign > 0)
							line = line.substring(0, intCommentSign);
						// The quotes around key and value and the closing semicolon are removed; an
						// escaped quote and a semicolon inside the value stay.
						line = line.replaceAll("(?<!\\\\)\"", "").replaceAll(";\\s*$", "");
						int intEqualSign = line.indexOf("=");
						String lineToHandle = line;
						
						if(intEqualSign > -1){ //skipping rows that are not consistent with strings.properties format
							//extract entry key
							entryKey = lineToHandle.substring(0, intEqualSign).trim();
							
							// handling entry keys with white space
							if (entryKey.indexOf(" ") > 0){
								strWarning.append("\nInfo: Entry \""+entryKey+"\" in iOS "+currLanguage+" file included white spaces - replaced with underscore when writing into Android file\n");
								entryKey = entryKey.replaceAll(" ", "_");
							}
							
							//extract entry value
							entryValue = lineToHandle.substring(intEqualSign+1).trim().replace("&", "&amp;");
							inputMap.put(entryKey, entryValue);
							// English values are kept separately so later languages can be checked
							// for keys that English lacks.
							if (currLanguage.equalsIgnoreCase("en"))
								iOSEnglishMap.put(entryKey, entryValue);
						}
					} else if ((line.indexOf("<string name=\"") > -1) || (line.indexOf("<!--") == 0)) {
						line = line.trim();
						
						// A comment line is stored with itself as both key and value, so
						// flushMapIntoXML writes it back unchanged.
						if (line.indexOf("<!--") == 0){ //comment line
							entryKey = line;
							entryValue = line;
						} else {
							// A value split over several lines is joined with the following lines up
							// to its end tag; a file that ends before it cannot be read.
							while (line.indexOf("</string>")<0){ 
								String tempLine = line;
								line = reader.readLine();
								if (line == null)
									throw new IOException("No end tag for " + tempLine);
								line = tempLine+"\n"+ line;
							}
							int intIndexValue = line.indexOf("\">");
							int intIndexEnd = line.indexOf("</string>");
							// Offset 14 is the length of `<string name="`, which the trimmed line
							// is expected to start with.
							entryKey = line.substring(14, intIndexValue);
							// An empty element such as `<string name="a"></string>` produces an
							// empty value.
							if (intIndexEnd != intIndexValue + 2){
								entryValue = line.substring(intIndexValue+2, intIndexEnd).replaceAll("'", "'");
							} else
								entryValue = "";
						}
						if (mode.equals(XML_MODE))
							outputMap.put(entryKey, entryValue);
						if (mode.equals(DEFAULT_MODE))
							defaultMap.put(entryKey, entryValue);
						
					}
					//reads next line
					line = reader.readLine();
					lineCounter++;
				}
			} catch (Exception e) {
				// Nothing is written after a failed read, so the entries not read are not lost.
				e.printStackTrace();
				throw new RuntimeException("An error has occurred while reading " + readFile, e);
			} finally {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
		}
	}

	// ---------------------------------------------
	/**
	 * builds XML content from Map object
	 * @param sourceMap
	 */
	private StringBuffer flushMapIntoXML(Map<String,String> sourceMap) {
		StringBuffer xml = new StringBuffer();
		
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		Iterator<Map.Entry<String,String>> it = sourceMap.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry<String,String> currEntry = it.next();
			String entryValue = currEntry.getValue();
			
			if (entryValue != null){
				entryValue = handleInvalidChars(entryValue);
			}
					
			// handle comment lines
			if (currEntry.getKey().indexOf("<!--") == 0)
				xml.append(currEntry.getKey()).append("\n");
			else
				xml.append("<string name=\"").append(currEntry.getKey())
				.append("\">").append(entryValue).append("</string>\n");
		}
		xml.append("</resources>\n");
		// This clears outputMap, which writeTargetFiles has pointed at the language map being
		// written.
		outputMap.clear();
		return xml;
	}

	
	/**
	 * Verifies that the given folder name exists (else, create it) 
	 * @param dirName
	 */
	private void checkFolderExists(File dirName) {
		if (!dirName.exists()) {
			dirName.mkdirs();
		}
	}

	// ---------------------------------------------
	private static void log(String message) {
		System.out.println(message);
	}

	// ---------------------------------------------
	private String handleInvalidChars(String str) {
		String result = str;
		
		// Apostrophes are escaped for Android, and the second replace turns an apostrophe that was
		// already escaped back into a single escape.
		result = result.replace("'", "\\'");
		result = result.replace("\\\\'", "\\'");
		// Placeholders are renamed, so "%@ left" becomes "VARIABLE_ALLOCATION left" and is then
		// wrapped in CDATA.
		result = result.replace("%@", "VARIABLE_ALLOCATION");
		result = result.replace("%d", "NUMERIC_VARIABLE_ALLOCATION");
		// The CDATA check stops a value that is already wrapped from being wrapped twice.
		if (((result.indexOf("'") > -1)||(result.indexOf("?") > -1)|| (result.indexOf("NUMERIC_VARIABLE_ALLOCATION") > -1) || (result.indexOf("VARIABLE_ALLOCATION") > -1) || (result.indexOf("%") > -1))
				&& (result.indexOf("<![CDATA[") < 0 )){
			// Inside CDATA an ampersand stands for itself.
			result = "<![CDATA["+result.replace("&amp;", "&")+"]]>";
		}
		return result;
	}

	// ---------------------------------------------
	private void compareMaps() {
		log("**** Begin comparing files for language " + currLanguage+" ****\n");
		Iterator<Map.Entry<String, String>> it = inputMap.entrySet().iterator();
		
		while (it.hasNext()) {
			Map.Entry<String, String> currEntry = it.next(); 
			// displays the non English file entries that doesnt exist in English
			if (!currLanguage.equalsIgnoreCase("en") && !iOSEnglishMap.containsKey(currEntry.getKey()))	
				strWarning.append("\nWARNING: The entry " + currEntry.getKey() + " Exists in iOS " + currLanguage + " but not in the iOS English file\n"); 

			// A value already in the Android file is kept, and the iOS value fills in only keys
			// that are missing.
			if (!outputMap.containsKey(currEntry.getKey())) {
				log("entry added to "+currLanguage+" map: " + currEntry.getKey() + " = " + currEntry.getValue());
				outputMap.put(currEntry.getKey(), currEntry.getValue());
			}
			
			// A new key is added with an empty value to every language map stored so far, so all
			// files keep the same set of keys.
			if (!defaultMap.containsKey(currEntry.getKey())) { // adds the new key into defaultMap
				String value = ""; // only the English file provides a value
				if (currLanguage.equalsIgnoreCase("en"))
					value = currEntry.getValue();
				
				defaultMap.put(currEntry.getKey(), value);
				log("NEW ENTRY Added to defaultMap ("+currEntry.getKey()+")");
				writeNewStringToAllMaps(currEntry.getKey());
			}
		}
		// The map is copied because main clears outputMap after every language.
		LinkedHashMap<String,String> tempLangMap = new LinkedHashMap<String,String>(outputMap);
		allLanguageMaps.put(currLanguage, tempLangMap);
	}

	// ---------------------------------------------
	private void clearTargetFile(String targetFileName, File targetXMLFile) {
		// The old file is deleted and an empty one created, because writeTargetFiles opens the
		// file in append mode.
		targetXMLFile.delete();
		File targetXMLFileForClear = new File(targetFileName);
		try {
			targetXMLFileForClear.createNewFile();
		} catch (IOException e) {
			log("ERROR : Could not create target file "+targetFileName);
			e.printStackTrace();
		}
	}
	
	// ---------------------------------------------
	/**
	 * Write all language out maps into their respective files 
	 */
	public void writeTargetFiles(){
		Iterator<Map.Entry<String, LinkedHashMap<String,String>>> langsMap = allLanguageMaps.entrySet().iterator();

		while (langsMap.hasNext()){
			Map.Entry<String, LinkedHashMap<String, String>> langsMapEntry = langsMap.next();
			File targetXMLFile;
			
			targetXMLFile = getTargetFile(langsMapEntry.getKey(), true);
			outputMap = langsMapEntry.getValue();
			
			StringBuffer strXML = flushMapIntoXML(outputMap);
			
			try {//writing into targetFile
				FileWriter outFile = new FileWriter(targetXMLFile.toString(), StandardCharsets.UTF_8, true);
				PrintWriter outWriter = new PrintWriter(outFile);
				outWriter.append(strXML);
				outWriter.close();
				log("\nSUCCESSFULLY GENERATED " + targetXMLFile+"\n");
			} catch (IOException e) { 
				log("An error has occurred while writing into target file " + targetXMLFile);
				e.printStackTrace();
			}
		}
	}

	// ---------------------------------------------
	/**
	 * returns the target file, creating it if it doesn't exist
	 * @param targetFileName
	 */
	private File createTargetFile(String targetFileName) {
		File targetXMLFile = new File(targetFileName);
		if (!targetXMLFile.exists()) {
			try {
				targetXMLFile.createNewFile();
			} catch (IOException e) {
				log("ERROR: COULD NOT CREATE TARGET FILE FOR "+currLanguage+" LANGUAGE");
				e.printStackTrace();
				throw new RuntimeException("ERROR: COULD NOT CREATE TARGET FILE FOR "+currLanguage+" LANGUAGE");
			}
		}
		return targetXMLFile;
	}

	// ---------------------------------------------
	/**
	 * Prepare the localization maps to write into Android String values
	 * sort all languages according to default map order
	 * fill all maps with entries from default map
	 */
	
	private void sortOutputMaps() {
		// Each language map is rebuilt in defaultMap order; a key found only in defaultMap gets an
		// empty value, except for English, which takes the default value.
		LinkedHashMap<String,String> tempMap = new LinkedHashMap<String,String>();
		String currLang;
		Iterator<Map.Entry<String, LinkedHashMap<String, String>>> langsMap = allLanguageMaps.entrySet().iterator();
		
		while (langsMap.hasNext()){
			Map.Entry<String, LinkedHashMap<String, String>> langsMapEntry = langsMap.next();
			currLang = langsMapEntry.getKey();
			tempMap = langsMapEntry.getValue();
			
			Iterator<Map.Entry<String, String>> itDefault = defaultMap.entrySet().iterator();
			LinkedHashMap<String,String> tempLangMap = new LinkedHashMap<String,String>();
			
			while (itDefault.hasNext()){
				Map.Entry<String, String> defaultEntry = itDefault.next();
				String value = "";
				if (tempMap.containsKey(defaultEntry.getKey())){
					value = tempMap.get(defaultEntry.getKey());
				}
				else if (currLang.equalsIgnoreCase("en"))//English value is saved separately, if exists
					value = defaultEntry.getValue();
				
				tempLangMap.put(defaultEntry.getKey(),value);
			}
			allLanguageMaps.put(currLang, tempLangMap);
			// The old map is cleared after it has been replaced; if a map object is stored under
			// more than one language, that other entry is emptied too.
			tempMap.clear();
		}
	}
	
	
	/**
	 * Add any new entry record to all languages
	 * Language specific values will be filled only when iterating over the folder
	 * 
	 * @param newKey
	 */
	private void writeNewStringToAllMaps(String newKey) {
		Iterator<Map.Entry<String, LinkedHashMap<String, String>>> langsMap = allLanguageMaps.entrySet().iterator();
		
		while (langsMap.hasNext()){
			Map.Entry<String, LinkedHashMap<String, String>> langsMapEntry = langsMap.next();
			LinkedHashMap<String,String> tempLangMap = langsMapEntry.getValue();
			tempLangMap.put(newKey, "");
			langsMapEntry.setValue(tempLangMap);
			log("RETRO - NEW ENTRY ( "+newKey+" ) ADDED TO "+langsMapEntry.getKey()+" MAP");
		}
	}

	/**
	 * Identify the target proper folder corresponding to the input language
	 * create it if doesn't exist 
	 * @param language: language code, or DEFAULT_MODE for the default values folder
	 * @param isClear: indicate if existing target file should be emptied
	 * @return File object: target strings file for corresponding language
	 */
	private File getTargetFile(String language, boolean isClear){
		String targetFileName = "";
		File targetXMLFile;
		String s = "";
		
		// DEFAULT_MODE writes to the plain "values" folder; any other language writes to
		// "values-<code>".
		if (!language.equals(DEFAULT_MODE)){
			s = "-"+language; 
		}
		
		String dirName = targetFolder+"/values"+s;
		File dir = new File(dirName);
		
		try {
			checkFolderExists(dir);
			targetFileName = dirName + TARGET_FILE_NAME;
			targetXMLFile = createTargetFile(targetFileName);
			
			// Only writeTargetFiles asks to clear the file; main first reads the existing target
			// content.
			if (isClear)
				clearTargetFile(targetFileName, targetXMLFile);
		} catch (Exception e) {
			throw new RuntimeException("Can't create File object for " + targetFileName);
		}
		
		return targetXMLFile;
	}
	
	// MAIN
	// ---------------------------------------------
	public static void main(String[] args) throws IOException {
		String out = "./res";
		String in = "../OneTap/";
		File targetXMLFile;
		
		log("SyncLocale");
		SyncLocale syncLocalization = new SyncLocale(in, out);
		log("INOUT FOLDER : " + syncLocalization.sourceFolder);
		log("OUTPUT FOLDER : " + syncLocalization.targetFolder);
		
		List<File> localeFolders = syncLocalization.findLprojFolders();		
		
		log("LocalFolders : " + localeFolders);
		if (!localeFolders.isEmpty()){
			//first get the values from the Default Locale
			//and adjust the default locales output map
			targetXMLFile = syncLocalization.getTargetFile(DEFAULT_MODE, false); //target XML file: 1 single values file for each language
			syncLocalization.defaultMap.clear();
			syncLocalization.fileToMap(targetXMLFile, DEFAULT_MODE);
			
			for (File currLocaleFolder : localeFolders){
				log("\nFOUND INPUT LOCALIZATION FOLDER: "+currLocaleFolder.getName());
				File inputLocalizationFile = new File(currLocaleFolder.getAbsolutePath()+SOURCE_FILE_NAME);
				
	            // This test is always false, because new File never returns null, so no folder is
	            // skipped here.
	            if ((inputLocalizationFile == null) && (inputLocalizationFile.length() >= 1))
	            	continue;
	            // The language code is the first two characters of the folder name, for example
	            // "fr" from "fr.lproj".
	            syncLocalization.currLanguage = currLocaleFolder.getName().substring(0, 2);
	            log(" *** CREATING A MAP FOR "+syncLocalization.currLanguage+" LANGUAGE ***");
	            
	    		syncLocalization.inputMap.clear(); 			//refill the input map with new input file
				syncLocalization.fileToMap(inputLocalizationFile, STRINGS_MODE); 
				
				targetXMLFile = syncLocalization.getTargetFile(syncLocalization.currLanguage, false); 
				syncLocalization.fileToMap(targetXMLFile, XML_MODE);
	
				syncLocalization.compareMaps(); //Find lines that should be updated - does an update the output map
				syncLocalization.outputMap.clear();
			}
			syncLocalization.sortOutputMaps();
			
			// The default map is added after sorting, so it keeps its own order and is written to
			// the "values" folder.
			syncLocalization.allLanguageMaps.put(DEFAULT_MODE, syncLocalization.defaultMap);
			syncLocalization.writeTargetFiles();
		} else	//no input Locale folder has been found
			log(" *** NO LOCALIZATION FILES HAVE BEEN FOUND. EXITING WITH NO ACTION. ***");
		
		log(syncLocalization.strWarning.toString());
	}
}
