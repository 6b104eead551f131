package com.tordetro.util;

import com.tordetro.logger.CustomLogger;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Two passes over the array: the first gathers the union of leaf paths from every object, so a
 * column seen only in a later object still gets a header; the second fills each row against that
 * fixed header list.
 */
public class JSONToCSVUtil {
    
    private static final CustomLogger logger = CustomLogger.getLogger(JSONToCSVUtil.class);
   /**
     * Converts a JSON array string to CSV.
     *
     * @param jsonArrayStr JSON array string
     * @return CSV string
     */
    public static String convertJsonArrayToCsv(String jsonArrayStr) {

        // Initialize a StringBuilder to build the CSV string
        StringBuilder csvBuilder = new StringBuilder();

        // Define a LinkedHashSet to collect all header keys
        Set<String> headers = new LinkedHashSet<>();
        JSONArray jsonArray = null;
        try {
	        // Parse the JSON array string
	        JSONParser parser = new JSONParser();
	        // Any top-level value other than an array fails this cast and leaves as an
	        // IllegalArgumentException.
	        jsonArray = (JSONArray) parser.parse(jsonArrayStr);
	    
	        // Collect headers by iterating over each JSON object
	        for (Object obj : jsonArray) {
	            // A null element passes the cast and adds no keys, yielding a row of empty fields;
	            // a number or string element throws.
	            JSONObject jsonObject = (JSONObject) obj;
	            collectKeys("", jsonObject, headers);
	        }
	
	        // Build the header row
	        for (String header : headers) {
	            // Every field gets a trailing comma that is cut afterwards. With no headers at
	            // all, such as for "[]" or "[{}]", that cut goes to length -1 and throws.
	            csvBuilder.append(csvField(header)).append(",");
	        }
	        // Remove the trailing comma and append a newline
	        csvBuilder.setLength(csvBuilder.length() - 1);
	        csvBuilder.append("\n");
	    
	        // Build each row of the CSV data
	        for (Object obj : jsonArray) {
	            JSONObject jsonObject = (JSONObject) obj;
	            Map<String, String> rowValues = new LinkedHashMap<>();
	            collectValues("", jsonObject, rowValues, headers);
	    
	            for (String header : headers) {
	                // A path absent from this object becomes an empty field, so every row has
	                // exactly as many fields as the header.
	                String value = rowValues.getOrDefault(header, "");
	                csvBuilder.append(csvField(value)).append(",");
	            }
	            // Remove the trailing comma and append a newline
	            csvBuilder.setLength(csvBuilder.length() - 1);
	            csvBuilder.append("\n");
	        }

	    } catch (Exception e) {
	        System.err.println("Error while converting JSON to CSV. Error: " + e.getMessage());
	        e.printStackTrace();
	        // the caller learns of the failure instead of taking a partial CSV
	        throw new IllegalArgumentException("Error while converting JSON to CSV: " + e.getMessage(), e);
	        }
        // Return the CSV string
        return csvBuilder.toString();
    }

   /**
     * Collects all keys from a JSON object to use as headers.
     * Handles nested JSON objects and arrays by using a prefix.
     *
     * @param parentKey prefix for nested keys
     * @param jsonObject JSON object to traverse
     * @param headers Set to collect headers
     */
     private static void collectKeys(String parentKey, JSONObject jsonObject, Set<String> headers) {
        if (jsonObject == null) return;
    
        for (Object keyObj : jsonObject.keySet()) {
            String key = keyObj.toString();
            Object value = jsonObject.get(key);
    
            // Nested paths are joined with dots, so {"a":{"b":1}} yields column "a.b". A key
            // literally named "a.b" lands in the same column, and one value overwrites the other.
            String fullKey = parentKey.isEmpty() ? key : parentKey + "." + key;
    
            if (value instanceof JSONObject) {
                // Recursively collect keys from nested JSON objects
                collectKeys(fullKey, (JSONObject) value, headers);
            } else if (value instanceof JSONArray) {
                // Handle JSON arrays by iterating over each object in the array
                JSONArray array = (JSONArray) value;
                // Array elements are addressed by index: {"m":[7,{"x":2}]} gives "m[0]" and
                // "m[1].x". An empty array or empty object adds no column.
                for (int i = 0; i < array.size(); i++) {
                    if (array.get(i) instanceof JSONObject) {
                        collectKeys(fullKey + "[" + i + "]", (JSONObject) array.get(i), headers);
                    } else {
                        headers.add(fullKey + "[" + i + "]");
                    }
                }
            } else {
                // Add leaf key to headers
                headers.add(fullKey);
            }
        }
    }

    /**
     * Collects all leaf values from a JSON object, keyed by their full key.
     *
     * @param parentKey prefix for nested keys
     * @param jsonObject JSON object to traverse
     * @param rowValues Map to collect values with full key as key
     * @param headers Set of headers
     */
    private static void collectValues(String parentKey, JSONObject jsonObject, Map<String, String> rowValues, Set<String> headers) {
        if (jsonObject == null) return;
    
        for (Object keyObj : jsonObject.keySet()) {
            String key = keyObj.toString();
            Object value = jsonObject.get(key);
    
            String fullKey = parentKey.isEmpty() ? key : parentKey + "." + key;
    
            if (value instanceof JSONObject) {
                // Recursively collect values from nested JSON objects
                collectValues(fullKey, (JSONObject) value, rowValues, headers);
            } else if (value instanceof JSONArray) {
                // Handle JSON arrays by iterating over each object in the array
                JSONArray array = (JSONArray) value;
                // Must build paths exactly as collectKeys does, or values will not match their
                // headers.
                for (int i = 0; i < array.size(); i++) {
                    if (array.get(i) instanceof JSONObject) {
                        collectValues(fullKey + "[" + i + "]", (JSONObject) array.get(i), rowValues, headers);
                    } else {
                        rowValues.put(fullKey + "[" + i + "]", array.get(i) != null ? array.get(i).toString() : "");
                    }
                }
            } else {
                // Add leaf value to rowValues map
                rowValues.put(fullKey, value != null ? value.toString() : "");
            }
        }
    }

    // A field with a comma, quote or line break is quoted, its quotes doubled
    private static String csvField(String value) {
        // (?s) lets the dot cross line breaks, so an embedded newline still triggers quoting.
        // Example: 5,"x" becomes "5,""x""".
        return value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }

     /**
     * Main method for testing the conversion from JSON array to CSV.
     *
     * @param args command-line arguments
     */
  public static void main(String[] args) {
    // Objects keyed "0", "1" are objects, not arrays, so they give dotted paths such as "Sigma
    // DPM.service_details.0.package".
    String jsonArrayStr = "[{\"Sigma DPM\":{\"service_details\":{\"0\":{\"package\":\"JM_TK_IYR_LG_SIP ThreeInOne\",\"mac_address\":\"001122334455 [CM]   0a1b2c3d4e5f[SIP]   \",\"device_event_view\":{\"0\":{\"device_name\":\"dhcp-01.example\",\"role\":\"dhcp\",\"mac_address\":\"-\",\"ip_address\":\"10.159.10.140 \"},\"1\":{\"device_name\":\"cmts-01.example\",\"role\":\"DocsisCMTS\",\"mac_address\":\"-\",\"ip_address\":\"203.0.113.1 \"},\"2\":{\"device_name\":\"-\",\"role\":\"CM\",\"mac_address\":\"001122334455\",\"ip_address\":\"10.134.67.59 \"},\"3\":{\"device_name\":\"-\",\"role\":\"CPE\",\"mac_address\":\"0a1b2c3d4e60 \",\"ip_address\":\"203.0.113.2\"}}}},\"customer_id\":\"10000001\",\"bu_id\":\"JAM\",\"error\":\"NA\",\"status\":\"success\",\"timestamp\":\"20240405095129\"},\"tordetro_metadata\":{\"execution_id\":\"39150329_241122163726_28519055-1a79-42ce-baaa-bc1bd2225a76:STEP_1:crm_data:SIGNATURE_PLACEHOLDER\",\"instance\":\"CLOUD_DEV\"},\"Cerillion\":{\"mac_address\":{\"0\":\"001122334455\"},\"customer_id\":\"10000001\",\"bu_id\":\"JAM\",\"error\":\"NA\",\"status\":\"success\",\"timestamp\":\"20240405095129\"},\"customer_id\":\"10000001\",\"bu_id\":\"JAM\"}] ";

    String csvOutput = JSONToCSVUtil.convertJsonArrayToCsv(jsonArrayStr);
    System.out.println(csvOutput);
    }
}
