/*
 * Loads polling-urls.properties from the classpath into one shared table when the class
 * initializes, then answers lookups, putting the base.url value into URL templates.
 */
package com.tordetro.services;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigPropertiesHelper {
	
    private static final Properties properties = new Properties();

    static {
        loadProperties();
    }

    public static void loadProperties() {
        try (InputStream input = ConfigPropertiesHelper.class.getClassLoader().getResourceAsStream("polling-urls.properties")) {
            // A missing resource leaves the table empty, so every lookup returns null.
            if (input == null) {
                System.out.println("Sorry, unable to find polling-urls.properties");
                return;
            }
            properties.load(input);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public static String getProperty(String key) {
        return properties.getProperty(key);
    }
    

    public static String getResolvedUrl(String key) {
    	String baseUrl = getProperty("base.url");
        String urlTemplate = getProperty(key);
        if (urlTemplate != null && baseUrl != null) {
        	// Every "${base.url}" occurrence is replaced; e.g. base.url "B" and template
        	// "${base.url}/ws" give "B/ws".
        	return urlTemplate.replace("${base.url}",baseUrl);
        }
        // Null when either key is absent.
        return null;
        
    }
    
    
    public static void main(String[] args) {
		System.out.println(getResolvedUrl("get.websocket.url"));
	}
}
