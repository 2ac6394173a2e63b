/*
 * Describes one taplet and converts it to and from a versioned text form. A taplet holds an id, a
 * title, two timestamps, device fields and a list of RequestData. toString writes "V01" and the
 * header fields separated by "_|_", then two newlines and the request text from
 * RequestData.requestsToString. fromString checks the version prefix and the separator, reads the
 * header by fixed index and hands the request text to RequestData.requestsFromString.
 * getCredentials goes through the requests to build label/value FieldData from basic-auth pairs
 * and form-data JSON, moves one password-like entry to the end and flags password fields. The
 * order index and preview images are not part of the text form.
 */
package com.rentetra.android.loginbox.db;

import android.widget.ImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TapletData implements Serializable{
	
	private long tid = 0;
	/**
	 * -1 until set; like the preview images, it is not part of the text form.
	 */
	private int orderIndex = -1;
	private ImageView mainPreviewImage = null;
	private ImageView loginPreviewImage= null;
	private ImageView lastPagePreviewImage= null;
	String title;
	/**
	 * resetUpdateDate stores milliseconds as a double, so toString writes a value such as
	 * 1234567890123.0 as "1.234567890123E12", and Double.valueOf reads that back.
	 */
	double createDate;
	double updateDate;
	String deviceID;
	String deviceType;
	/**
	 * fromString writes FFU3 to FFU5 out but never reads them back.
	 */
	String FFU3;
	String FFU4;
	String FFU5;
	List<RequestData> requests;
	
	/**
	 * Every valid taplet string must start with this prefix.
	 */
	private static final String CURRENT_VERSION = "V01";
	private static final String REQUESET_SEPERATOR =  "_|_";
	private static final String REQUESET_SEPERATOR_REGEX =  "_\\|_";
	
	
	/**
	 * Strings that fail this check make fromString return an empty taplet instead of throwing.
	 */
	public static boolean isTapletStringValid(String tapletAsString){
		return tapletAsString != null && tapletAsString.length() > 0 && 
							tapletAsString.indexOf(REQUESET_SEPERATOR) > -1 && tapletAsString.startsWith(CURRENT_VERSION);
	}

	public static TapletData fromString(String tapletAsString){
		TapletData taplet;
		if (isTapletStringValid(tapletAsString)){
			// Index 0 is the version. The tid, create date and update date go through Long.valueOf
			// and Double.valueOf, which throw NumberFormatException on non-numeric text. A null
			// title or device ID was written as the text "null" and is read back as that string.
			String[] tapletProperties = tapletAsString.trim().split(REQUESET_SEPERATOR_REGEX);
			taplet = new TapletData();
			taplet.setTid(Long.valueOf(tapletProperties[1]));
			taplet.setTitle(tapletProperties[2]);
			taplet.setCreateDate(Double.valueOf(tapletProperties[3]));
			taplet.setUpdateDate(Double.valueOf(tapletProperties[4]));
			taplet.setDeviceID(tapletProperties[5]);
			taplet.setDeviceType(tapletProperties[6]);
			// properties 7-9 are reserved for future use
			
			// Drops the first three characters, which are the "\n\n" that toString places after
			// the last separator plus the first character of the request text. With no requests,
			// the trimmed text ends at the last separator and there is no index 10.
			taplet.setRequests(tapletProperties.length > 10
					? RequestData.requestsFromString(tapletProperties[10].substring(3)) : new ArrayList<RequestData>());
		}
		else {
			// An invalid string still gives a usable object, with an empty request list and
			// default header values.
			taplet = new TapletData();
			taplet.setRequests(new ArrayList<RequestData>());
		}
		
		return taplet;
	}
	
	/**
	 * The request list must not be null, because requestsToString iterates over it. Serializing
	 * also renumbers each request's order as a side effect.
	 */
	public String toString(){
			return CURRENT_VERSION + REQUESET_SEPERATOR + 
					getTid() + REQUESET_SEPERATOR + 
					getTitle() + REQUESET_SEPERATOR + 
					getCreateDate() + REQUESET_SEPERATOR + 
					getUpdateDate() + REQUESET_SEPERATOR + 
					getDeviceID() + REQUESET_SEPERATOR + 
					getDeviceType() + REQUESET_SEPERATOR + 
					(getFFU3() == null ? "" : getFFU3()) + REQUESET_SEPERATOR + 
					(getFFU4() == null ? "" : getFFU4()) + REQUESET_SEPERATOR + 
					(getFFU5() == null ? "" : getFFU5()) + REQUESET_SEPERATOR + 
					"\n\n" +
					RequestData.requestsToString(getRequests());

	}
	


	public long getTid() {
		return tid;
	}

	public void setTid(long tid) {
		this.tid = tid;
	}

	public ImageView getMainPreviewImage() {
		return mainPreviewImage;
	}

	public void setMainPreviewImage(ImageView mainPreviewImage) {
		this.mainPreviewImage = mainPreviewImage;
	}

	public ImageView getLoginPreviewImage() {
		return loginPreviewImage;
	}

	public void setLoginPreviewImage(ImageView loginPreviewImage) {
		this.loginPreviewImage = loginPreviewImage;
	}

	public ImageView getLastPagePreviewImage() {
		return lastPagePreviewImage;
	}

	public void setLastPagePreviewImage(ImageView lastPagePreviewImage) {
		this.lastPagePreviewImage = lastPagePreviewImage;
	}

	public int getOrderIndex() {
		return orderIndex;
	}

	public void setOrderIndex(int orderIndex) {
		this.orderIndex = orderIndex;
	}


	// = = = = = ======== Setters & Getters === ====== == =====

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public double getCreateDate() {
		return createDate;
	}

	public void setCreateDate(double createDate) {
		this.createDate = createDate;
	}

	public double getUpdateDate() {
		return updateDate;
	}

	public void setUpdateDate(double updateDate) {
		this.updateDate = updateDate;
	}

	public String getDeviceID() {
		return deviceID;
	}

	public void setDeviceID(String deviceID) {
		this.deviceID = deviceID;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public String getFFU3() {
		return FFU3;
	}

	public void setFFU3(String fFU3) {
		FFU3 = fFU3;
	}

	public String getFFU4() {
		return FFU4;
	}

	public void setFFU4(String fFU4) {
		FFU4 = fFU4;
	}

	public String getFFU5() {
		return FFU5;
	}

	public void setFFU5(String fFU5) {
		FFU5 = fFU5;
	}

	public List<RequestData> getRequests() {
		return requests;
	}

	public void setRequests(List<RequestData> requests) {
		this.requests = requests;
	}

	
	// creates a taplet object for a given taplet id
	public static TapletData createTapletDataForID(long tapletID, List<RequestData> requests, String title){
		// A null title is replaced by "", so toString will not write "null" for it. All other
		// header fields keep their defaults.
		TapletData tapletData = new TapletData();
		tapletData.setTid(tapletID);
		if (title != null){
			tapletData.setTitle(title);
		}
		else 
			tapletData.setTitle("");
		tapletData.setRequests(requests);
	
		return tapletData;
	}
	
	public void resetUpdateDate(){
		// Milliseconds since the epoch, stored as a double.
		this.setUpdateDate(System.currentTimeMillis());
	}
	



	/**
	 * The checks run in order on the lower-cased label and the first match wins. So "UserEmail"
	 * becomes "username" because "user" is checked before "email", and "userpass" becomes
	 * "password". "id" matches as a substring anywhere in the label. A null label or a label with
	 * no match gives null.
	 */
	private String getAmendedLabel(String label){
		String amendedLabel = null ;
		
		if (label != null && label.toLowerCase().contains("pas")) {
			amendedLabel = "password";
		} else if (label != null && label.toLowerCase().contains("user")) {
			amendedLabel = "username";
		} else if (label != null && label.toLowerCase().contains("id")) {
			amendedLabel = "username";
		} else if (label != null && label.toLowerCase().contains("login")) {
			amendedLabel = "username";
		} else if (label != null && label.toLowerCase().contains("email")) {
			amendedLabel = "Email";
		} else if (label != null && label.toLowerCase().contains("code")) {
			amendedLabel = "Code";
		}
		
		return amendedLabel;
	}
	
	private boolean isPassword(String label){
		return label.equals("password");
	}
	
	/**
	 * Familiar labels are the four values getAmendedLabel can produce: "password", "username",
	 * "Email" and "Code".
	 */
	private boolean isFamiliar(String label)
	{
		return (isPassword(label) || label.equals("username") ||  label.equals("Email") || label.equals("Code"));
	}
	
	/**
	 * Takes the host part of the first request's URL, or "" when there are no requests.
	 */
	public String getDisplayUrl(){
		String displayUrl ;
		if (requests != null && requests.size() > 0 ){
			RequestData request = requests.get(0);
			displayUrl = getDisplayUrl(request.getUrl());
		}
		else {
			displayUrl = "";
		}
		
		return displayUrl;
	}
	
	private String getDisplayUrl(String url){
		String displayUrl = url;
		displayUrl = displayUrl.replace("http://", "").replace("https://", "");
		
		int terminationRange = displayUrl.indexOf("/"); 
		if (terminationRange > 0){
			displayUrl = displayUrl.substring(0,terminationRange);
		}
		
		return displayUrl;
		
	}
	
	// get an array of key value pair from requests
	public List<FieldData> getCredentials() throws JSONException{
		// The map is keyed by label, so a later request overwrites an earlier value under the same
		// label. HashMap order is unspecified until the reordering below.
		Map<String, String> fieldsMap = new HashMap<String , String>();
		if (getRequests() != null){
			for (RequestData request : getRequests()){
				// When a request has a complete basic-auth pair, that pair is used and the
				// request's form data is skipped.
				if (request.getBasicAuthUser() != null && request.getBasicAuthUser().length() > 0 && 
						request.getBasicAuthPassword() != null && request.getBasicAuthPassword().length() > 0){
					fieldsMap.put("username", request.getBasicAuthUser());
					fieldsMap.put("password", request.getBasicAuthPassword());
					continue;
				}
				
				if (request.getFormData() != null && request.getFormData().length() > 0){
					String jsonString = request.getFormData();
					// Removes a trailing ",}" so that the text parses as JSON. Invalid JSON throws
					// a JSONException out of this method.
					jsonString = jsonString.replace(",}", "}");
					JSONObject json =  new JSONObject(jsonString);
					if (json != null){
						JSONObject fieldsObj = null;
						if (!json.isNull("fields")){
							fieldsObj = json.getJSONObject("fields");
						}
						if (fieldsObj != null){
							for (Iterator<String> fieldsIterator = fieldsObj.keys();fieldsIterator.hasNext();) {
								String fieldKey = fieldsIterator.next();
								Object fieldAsObject = fieldsObj.get(fieldKey);
								// A plain string value is stored under its amended label, or under
								// the raw key when no label matches.
								if (fieldAsObject instanceof String) {
									String label = getAmendedLabel(fieldKey);
									// A key that matches no known label stands for itself.
									fieldsMap.put(label != null ? label : fieldKey, fieldAsObject.toString());
								} else {
									if (fieldAsObject instanceof JSONObject) {
										JSONObject fieldJSONObject = (JSONObject) fieldAsObject;
										String fieldType = null;
										if (!fieldJSONObject.isNull("type")) {
											fieldType = fieldJSONObject
													.getString("type");
										}
										// Radio and checkbox fields carry no credential text and
										// are skipped.
										if (fieldType != null
												&& (fieldType.equals("radio") || fieldType
														.equals("checkbox"))) {
											continue;
										}
										// get throws a JSONException when "value" is missing,
										// which ends the whole call.
										Object valueObj = fieldJSONObject
												.get("value");
										if (valueObj instanceof String) {
											String value = valueObj.toString();
											if (value != null
													&& value.length() > 0) {
												String label;
												String originalLabel = null;
												if (!fieldJSONObject
														.isNull("label")) {
													originalLabel = fieldJSONObject
															.getString("label");
												}
												// A field type containing "password" decides the
												// label outright. Otherwise the label, placeholder,
												// id, className and type go through getAmendedLabel
												// in that order, and the raw field key is the last
												// fallback. For example, a label with no known word
												// and a placeholder of "User ID" gives "username".
												if (fieldType != null
														&& fieldType
																.toLowerCase()
																.contains(
																		"password")) {
													label = "password";
												} else {
													label = getAmendedLabel(originalLabel);
													if (label == null
															|| label.length() == 0) {
														if (!fieldJSONObject
																.isNull("placeholder")) {
															label = getAmendedLabel(fieldJSONObject
																	.getString("placeholder"));
														}
													}
													if (label == null
															|| label.length() == 0) {
														if (!fieldJSONObject
																.isNull("id")) {
															label = getAmendedLabel(fieldJSONObject
																	.getString("id"));
														}
													}
													if (label == null
															|| label.length() == 0) {
														if (!fieldJSONObject
																.isNull("className")) {
															label = getAmendedLabel(fieldJSONObject
																	.getString("className"));
														}
													}
													if (label == null
															|| label.length() == 0) {
														label = getAmendedLabel(fieldType);
													}
													if (label == null
															|| label.length() == 0) {
														label = fieldKey;
													}
												}
												// An unfamiliar label is replaced by the field's own
												// label text when it has one; otherwise the label
												// becomes null.
												if (!isFamiliar(label)){
													if (originalLabel != null && originalLabel.length() > 0){
														label = originalLabel;
													}
													else {
														label = null;
													}
												}
												// Without a label the value becomes its own key, so
												// a field holding "abc" is stored as "abc" mapped to
												// "abc".
												if (label != null && label.length() > 0) 
													fieldsMap.put(label, value);
												else fieldsMap.put(value, value);

											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		 List<FieldData> fields = new ArrayList<FieldData>();
		 for (String fieldKey: fieldsMap.keySet())
		 {
			 fields.add(new FieldData(fieldKey,fieldsMap.get(fieldKey)));
		 }
		 
		 // sort
		 if (fields.size() > 0){
			 // Moves the first password-like key (exactly "password", or containing "pas" or "pw")
			 // to the end and then stops. The loop skips the last index, so a key that is already
			 // last stays there. [password, user, x] becomes [user, x, password].
			 for (int i = 0; i < fields.size() -1; i++) {
				FieldData fieldData = fields.get(i);
				String label = fieldData.getKey();
				if ("password".equals(label) || label!= null && fieldData.getKey().toLowerCase().contains("pas") 
						|| label != null && fieldData.getKey().toLowerCase().contains("pw")){
					fields.remove(i);
					fields.add(fieldData);
					break;
				}
			}
			 
			// When there are exactly two fields and the second is "password", the first is renamed
			// "username" unless it already has a familiar label; for example "acct" becomes
			// "username".
			if (fields.size() == 2 && "password".equals(fields.get(1).getKey())){
				FieldData fieldData = fields.get(0);
				String label = fieldData.key;
				if (!isFamiliar(label)){
					fieldData.setKey("username");
				}
			}
			
			// Only keys that are exactly "password" are flagged as passwords; keys like "pw" are
			// moved last but not flagged.
			for (int i = 0; i < fields.size(); i++) {
				FieldData fieldData = fields.get(i);
				fieldData.setPassword(isPassword(fieldData.getKey()));
			}
			 
			return fields;
		 }
		 else return fields;
	}

}
