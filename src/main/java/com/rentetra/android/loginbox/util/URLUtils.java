package com.rentetra.android.loginbox.util;

public class URLUtils {
    /**
     * This method extracts the host of a given URL.
     * E.g. "http://www.aol.co.uk/folder/file.html" will result in "www.aol.co.uk".
     * 
     * @param url to get host from
     * @return the host of the URL, or an empty string for a null or empty URL
     */
    public static String getHost(String url){

        if(url == null || url.length() == 0)
            return "";    

        // Without a scheme the host is taken from the start of the string, e.g. "example.com/a"
        // gives "example.com".
        int doubleslash = url.indexOf("//");
        if(doubleslash == -1)
            doubleslash = 0;
        else
            doubleslash += 2;

        int end = url.indexOf('/', doubleslash);
        end = end >= 0 ? end : url.length();

        return url.substring(doubleslash, end);
    }

    // Returns the last two dot-separated labels of the URL's host
    public static String getDomain(String url){

        String host = getHost(url);

        int startIndex = 0;
        int nextIndex = host.indexOf('.');
        int lastIndex = host.lastIndexOf('.');
        // Stops once nextIndex reaches the last dot, so startIndex points after the second-to-last
        // dot, e.g. "a.b.example.com" gives "example.com"; hosts with one dot or none are returned
        // unchanged.
        while(nextIndex < lastIndex){
            startIndex = nextIndex + 1;
            nextIndex = host.indexOf('.', startIndex);
        }
        if(startIndex > 0)
            host = host.substring(startIndex);

        return host;    
    }     
}
