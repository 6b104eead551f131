/*
 * Holds the query strings for a base profile and its category, histogram and pattern statistics,
 * and converts them to and from a flat JSONObject whose keys are dotted paths. An instance is
 * built either from four strings or from parsed JSON, then read or changed through accessors, and
 * serialized back with toJSON. histogramJson is kept as an untyped Object, so it can hold nested
 * JSON. toJSON leaves it out, so it travels only in memory.
 */
package com.tordetro.rule;

import org.json.simple.JSONObject;

public class BaseProfileQueries 
{
    private String basePrf;
    private String categories;
    private String histograms;
    private Object histogramJson;
    private String patterns;
    
    public BaseProfileQueries(String basePrf, String categories, String histograms, String patterns) 
    {
        this.basePrf = basePrf;
        this.categories = categories;
        this.histograms = histograms;
        this.patterns = patterns;
    }
    
    /**
     * Copies only the keys that are present, so a missing key leaves its field null. The four
     * string fields are cast, and a non-string value such as a number throws ClassCastException.
     * histogramJson is taken without a cast.
     */
    public BaseProfileQueries(JSONObject json) 
    {
        if(json.containsKey("BASE_PRF")) 
            this.basePrf = (String)json.get("BASE_PRF");
        if(json.containsKey("data_profile.cat_stats.categories")) 
            this.categories = (String)json.get("data_profile.cat_stats.categories");
        if(json.containsKey("data_profile.num_stats.histograms")) 
            this.histograms = (String)json.get("data_profile.num_stats.histograms");
        if(json.containsKey("data_profile.num_stats.histograms_json")) 
            this.histogramJson = json.get("data_profile.num_stats.histograms_json");
        if(json.containsKey("data_profile.pattern_stats.patterns")) 
            this.patterns = (String)json.get("data_profile.pattern_stats.patterns");
    }
    
    public String getBasePrf() {
        return basePrf;
    }
    public void setBasePrf(String basePrf) {
        this.basePrf = basePrf;
    }
    public String getCategories() {
        return categories;
    }
    public void setCategories(String categories) {
        this.categories = categories;
    }
    public String getHistograms() {
        return histograms;
    }
    public void setHistograms(String histograms) {
        this.histograms = histograms;
    }
    public Object getHistogramJson() {
        return histogramJson;
    }
    public void setHistogramJson(Object histogramJson) {
        this.histogramJson = histogramJson;
    }
    public String getPatterns() {
        return patterns;
    }
    public void setPatterns(String patterns) {
        this.patterns = patterns;
    }
    
    /**
     * BASE_PRF and categories are always written, as JSON null when unset. Histograms and patterns
     * are written only when non-null. For example, an object read from {"BASE_PRF":"q"} comes back
     * as {"BASE_PRF":"q","data_profile.cat_stats.categories":null}.
     */
    public JSONObject toJSON() 
    {
        JSONObject json = new JSONObject();
        json.put("BASE_PRF", this.basePrf);
        json.put("data_profile.cat_stats.categories", this.categories);
        if(this.histograms != null)
            json.put("data_profile.num_stats.histograms", this.histograms);
        if(this.patterns != null)
            json.put("data_profile.pattern_stats.patterns", this.patterns);
        return json;
    }
    
}
