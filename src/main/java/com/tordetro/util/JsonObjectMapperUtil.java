package com.tordetro.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.simple.JSONObject;

/**
 * This class provides utility methods for converting between Java objects and JSON using the Jackson library.
*/
public class JsonObjectMapperUtil {

    // The ObjectMapper instance used for serialization and deserialization.
    private static ObjectMapper objectMapper;
    
    private static ObjectWriter objectWriter;
    
    static {
        objectMapper = new ObjectMapper();
        objectWriter = objectMapper.writer().withDefaultPrettyPrinter();
        objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL); // Set the serialization inclusion to NON_NULL to exclude null values from being serialized.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false); // Do not fail deserialization on unknown properties.
    }

     /**
     * Converts a JSON string to an object of the specified type.
     *
     * @param json The JSON string to be converted.
     * @param valueType The target object type.
     * @param <T> The type of the output object.
     * @return The converted object or null if an error occurs.
     */
    public static <T> T getObjectFromJsonString(String json, Class<T> valueType) {
        try {
            InputStream inputStream = new ByteArrayInputStream(json.getBytes("UTF-8"));
            return (T) objectMapper.readValue(inputStream, valueType);
        } catch (JsonProcessingException e) {
            System.err.println("Error occurred while processing JSON: " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            System.err.println("IO error occurred: " + e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Converts a JSONObject to an object of the specified type.
     *
     * @param  json The JSONObject to be converted.
     * @param  valueType The target object type.
     * @return The converted object or null if an error occurs.
     */
    public static <T> T getObjectFromJsonObject(JSONObject json, Class<T> valueType) {
        return getObjectFromJsonString(json.toJSONString(), valueType);
    }

    /**
     * Converts a Java object to a JSON string.
     *
     * @param object The Java object to be converted.
     * @return The JSON string representation of the object.
     */
    public static String getJsonStringFromObject(Object object) {
        String json = "";
        try {
            json = objectWriter.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            System.err.println("Json processing error occurred: " + e.getMessage());
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Converts a Java object to a JSONObject.
     *
     * @param object The Java object to be converted.
     * @return The JSONObject representation of the object, or an empty JSONObject if an error occurs.
     */
    public static JSONObject getJsonObjectFromObject(Object object) {
        JSONObject jsonObject = new JSONObject();
        try {
            String jsonString = getJsonStringFromObject(object);
            jsonObject = JsonUtil.parseToJsonObject(jsonString);
        } catch (Exception e) {
            System.err.println("Json processing error occurred: " + e.getMessage());
            e.printStackTrace();
        }
        return jsonObject;
    }
}
