/*
 * Holds one recorded request of a taplet and converts it to and from text. A request carries its
 * URL, referer, a post body or basic-auth credentials, form data, a cookie flag and its position.
 * toString writes the fields with "___^" and a newline after each. fromString splits on that
 * marker and reads fixed indexes, so the two methods have to change together. requestsToString
 * joins several requests with "_._" and renumbers their orders from 0; requestsFromString splits
 * them back apart. TapletData embeds this text after its own header fields.
 */
package com.rentetra.android.loginbox.db;

import com.rentetra.android.loginbox.util.URLUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RequestData  implements Serializable {
	
	private String url ;
	private String referer ;
	/**
	 * Stored only as the second field of the text form.
	 */
	private String notUsed ;
	private String postString;
	private String formData;
	/**
	 * Position within the request list; requestsToString overwrites it on every serialization.
	 */
	private int order ;
	boolean recievedCookies;
	private String basicAuthUser;
	private String basicAuthPassword;
	/**
	 * hasTextValue, hasPasswordValue and homePageURL are not part of the text form, so they do not
	 * survive a toString/fromString round trip.
	 */
	private boolean hasTextValue;
	private boolean hasPasswordValue;
	/**
	 * Marks a post-string field that holds "user:password" for basic authentication instead of a
	 * post body.
	 */
	private static final String BASIC_AUTH_SIGN = "BASIC_AUTHENTICATION=";
	
	private String homePageURL ;
	
	/**
	 * Separator between requests in a list. Its regex form escapes the dot so that split matches
	 * the dot literally and not as a wildcard.
	 */
	private static final String REQUESET_INNER_SEPERATOR = "_._"; 
	private static final String REQUESET_INNER_SEPERATOR_REGEX = "_\\._"; 
	
	public String getDomain(){
		return URLUtils.getDomain(url);
	}
	
	// is form submit etc.
	public boolean isFormSubmit(){
		// Either a non-empty post body or non-empty form data counts. && binds tighter than ||, so
		// each null check guards only its own length test.
		return (postString != null && postString.length() > 0 || (formData != null && formData.length() > 0));
	}


	// updates the username/password of the Basic Authanthication that was entered
	public static void updateLastURLBasicAutheUsername(String user,
			String password, List<RequestData> requests) {
		// Writes the credentials into the post string of the last request as BASIC_AUTH_SIGN +
		// "user:password"; fromString later splits that text into basicAuthUser and
		// basicAuthPassword. An empty list is left untouched.
		if (requests.size() > 0){
			String basicAuthString = BASIC_AUTH_SIGN + user + ":" + password;
			RequestData requestData = requests.get(requests.size() -1 );
			requestData.setPostString(basicAuthString);
		}		
	}

	@Override
	public String toString() {
		// Field order must match the indexes read in fromString: 1 url, 2 notUsed, 3 referer, 4
		// post, or the basic-auth pair that fromString read from it, 5 form data, 6 cookie flag,
		// 7 order. Index 0 is the dashed header, and the three empty slots are left unread.
		return "----------___^\n" +
				getValue(url) + "___^\n" +
				getValue(notUsed) + "___^\n" +
				getValue(referer) + "___^\n" +
				getValue(postString == null && basicAuthUser != null
						? BASIC_AUTH_SIGN + basicAuthUser + ":" + basicAuthPassword : postString) + "___^\n" +
				getValue(formData) + "___^\n" +
				(recievedCookies ? '1' : '0') + "___^\n" + 
				order + "___^\n" +
				"___^\n" +
				"___^\n" +
				"___^\n" +
				"----------";
		
	}

	/**
	 * Turns null into "" and the literal text "(null)" into null; any other text is returned as it
	 * is. A null field therefore comes back from a toString/fromString round trip as "", not as
	 * null.
	 */
	public static String getValue(String value){
		if (value == null){
			value = "";
		}
		else {
			if (value.equals("(null)")){
				value = null;
			}
		}
		return value;
	}
	
	// Create a RequestData object from a string represententation
	public static RequestData fromString(String postAsString) {
		// toString writes a newline after each field separator, which is not part of the field.
		String[] postProperties = postAsString.split("___\\^\n?");
		// The split has to yield at least eight pieces, since indexes 1 to 7 are read directly;
		// shorter text throws ArrayIndexOutOfBoundsException.
		RequestData post = new RequestData();
		post.setUrl(getValue(postProperties[1]));
		post.setNotUsed(getValue(postProperties[2]));
		post.setReferer(getValue(postProperties[3]));
		String postOrBasicAuth = getValue(postProperties[4]);
		// The split point is the first colon. "BASIC_AUTHENTICATION=u:p" gives user "u" and
		// password "p", and "BASIC_AUTHENTICATION=u:" gives an empty password. A colon inside the
		// password stays with the password. Without any colon, neither the credentials nor the
		// post string are set.
		if (postOrBasicAuth != null && postOrBasicAuth.length() > 0){
			if (postOrBasicAuth.startsWith(BASIC_AUTH_SIGN)){
				int passwordSeperater = postOrBasicAuth.indexOf( ":");
				if (passwordSeperater > -1){
					post.setBasicAuthUser(postOrBasicAuth.substring(BASIC_AUTH_SIGN.length() , passwordSeperater));
					if (passwordSeperater == postOrBasicAuth.length() -1 ){
						post.setBasicAuthPassword("");
					}
					else {
						post.setBasicAuthPassword(postOrBasicAuth.substring(passwordSeperater +1));
					}
				}
			}
			else {
				post.setPostString(postOrBasicAuth );
			}
		}
		post.setFormData(getValue(postProperties[5]));
		// Only the exact text "1" sets the cookie flag.
		post.setRecievedCookies("1".equals(getValue(postProperties[6])));
		// A field reading "(null)" becomes null here, which leaves order at its default of 0.
		String orderString = getValue(postProperties[7]);
		if (orderString != null){
			// Newlines are stripped before parsing; non-numeric text throws NumberFormatException.
			post.setOrder(Integer.valueOf(orderString.replaceAll("\n", "").trim()));
		}
		
		return post;
	}
	
	// transform the list of posts to a single string
	public static String requestsToString(List<RequestData>requests){
		// Renumbers every request to its list position before writing it. A separator goes only
		// between items: three requests get orders 0, 1 and 2 and two separators, and an empty
		// list gives "".
		StringBuilder requestsAsStrings = new StringBuilder();
		int orderCounter = 0;
		
		for (RequestData post : requests ){
			post.setOrder(orderCounter);
			requestsAsStrings.append(post.toString());
			if (orderCounter < requests.size() -1 ){
				requestsAsStrings.append(REQUESET_INNER_SEPERATOR);
			}
			
			orderCounter ++;
		}
		
		return requestsAsStrings.toString();
	}
	
	// transforms a string representation of the list of posts to a list
	public static List<RequestData> requestsFromString(String requestsAsString){
		List<RequestData> requests = new ArrayList<RequestData>();
		// A field that contains "_._" would split in the wrong place. An empty input still gives
		// one piece, "", which fromString cannot index.
		String[] requestsAsStrings = requestsAsString.split(REQUESET_INNER_SEPERATOR_REGEX);
		 
		for (String requestAsString : requestsAsStrings ){
			requests.add(RequestData.fromString(requestAsString));
		}
		
		return requests;
	}
	

	// = = = = = ======== Setters & Getters === ====== == =====
	
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getReferer() {
		return referer;
	}
	public void setReferer(String referer) {
		this.referer = referer;
	}
	public String getNotUsed() {
		return notUsed;
	}
	public void setNotUsed(String notUsed) {
		this.notUsed = notUsed;
	}
	public String getPostString() {
		return postString;
	}
	public void setPostString(String postString) {
		this.postString = postString;
	}
	
	public String getBasicAuthUser() {
		return basicAuthUser;
	}

	public void setBasicAuthUser(String basicAuthUser) {
		this.basicAuthUser = basicAuthUser;
	}

	public String getBasicAuthPassword() {
		return basicAuthPassword;
	}

	public void setBasicAuthPassword(String basicAuthPassword) {
		this.basicAuthPassword = basicAuthPassword;
	}

	public String getHomePageURL() {
		return homePageURL;
	}

	public void setHomePageURL(String homePageURL) {
		this.homePageURL = homePageURL;
	}
	public String getFormData() {
		return formData;
	}
	public void setFormData(String formData) {
		this.formData = formData;
	}
	public int getOrder() {
		return order;
	}
	public void setOrder(int order) {
		this.order = order;
	}
	public boolean isRecievedCookies() {
		return recievedCookies;
	}
	public void setRecievedCookies(boolean recievedCookies) {
		this.recievedCookies = recievedCookies;
	}

	public boolean getHasPasswordValue() {
		return hasPasswordValue;
	}
	
	public void setHasPasswordValue(boolean hasPasswordValue) {
		this.hasPasswordValue = hasPasswordValue;
	}


	public boolean isSecurityQuestion(){
		// The marker text counts only from index 1 on; a match at index 0 returns false.
		return formData != null && formData.indexOf("isSecurityQuestion") > 0;
		
	}

	public boolean getHasTextValue() {
		return hasTextValue;
	}
	
	public void setHasTextValue(boolean hasTextValue) {
		this.hasTextValue = hasTextValue;
	}




}
