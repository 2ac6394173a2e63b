/*
 * Keeps a fixed set of sample TapletContent records in two static collections, filled once by the
 * static initializer when the class loads. addItem puts each record in both ITEMS, which keeps
 * insertion order, and ITEM_MAP, keyed by the record's id, so callers can list them in order or
 * look one up by id. TapletContent is a mutable holder of public fields with matching getters and
 * setters.
 */
package com.rentetra.android.loginbox.dummy;

import android.widget.ImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Helper class for providing sample content for user interfaces.
 */
public class TapletContentList {

    /**
     * An array of sample (dummy) items.
     */
    public static List<TapletContent> ITEMS = new ArrayList<TapletContent>();

    /**
     * A map of sample (dummy) items, by ID.
     */
    public static Map<String, TapletContent> ITEM_MAP = new HashMap<String, TapletContent>();

    /**
     * Writes to the list and the map together; a repeated id would leave both records in ITEMS
     * while ITEM_MAP keeps only the later one.
     */
    private static void addItem(TapletContent item) {
        ITEMS.add(item);
        ITEM_MAP.put(item.id, item);
    }
    
    static {
    	// Add some sample items.
    	addItem(new TapletContent("1", "https://gmail.com"));
    	addItem(new TapletContent("2", "https://cal-online.co.il"));
    	// An empty URL, so this item's toString returns an empty string.
    	addItem(new TapletContent("3", ""));
    }
    
    /**
     * A dummy item representing a piece of content.
     */
    public static class TapletContent {
        /**
         * Used as the ITEM_MAP key at the moment addItem runs; changing it later through setId
         * does not re-key the map.
         */
        public String id;
        public String url;
        public String referer;
		public String postString;
		public String formData;
		public boolean cookies;
		public ImageView mainSnapshot;
		public ImageView loginSnapshot;
		public ImageView lastPage;

        /**
         * Only id and url are set here; the other strings and the ImageViews stay null and cookies
         * stays false until their setters are called.
         */
        public TapletContent(String id, String url) {
            this.id = id;
            this.url = url;
        }

        @Override
        public String toString() {
            return url;
        }

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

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

		public String getPostString() {
			return postString;
		}

		public void setPostString(String postString) {
			this.postString = postString;
		}

		public String getFormData() {
			return formData;
		}

		public void setFormData(String formData) {
			this.formData = formData;
		}

		public boolean isCookies() {
			return cookies;
		}

		public void setCookies(boolean cookies) {
			this.cookies = cookies;
		}

		public ImageView getMainSnapshot() {
			return mainSnapshot;
		}

		public void setMainSnapshot(ImageView mainSnapshot) {
			this.mainSnapshot = mainSnapshot;
		}

		public ImageView getLoginSnapshot() {
			return loginSnapshot;
		}

		public void setLoginSnapshot(ImageView loginSnapshot) {
			this.loginSnapshot = loginSnapshot;
		}

		public ImageView getLastPage() {
			return lastPage;
		}

		public void setLastPage(ImageView lastPage) {
			this.lastPage = lastPage;
		}
    }
}
