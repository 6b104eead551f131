/*
 * Holds a profile query set, a sample query and a base-table profile text, and fills placeholders
 * in SQL templates. getUpdatedQuery substitutes column and table names and expands * into an
 * explicit column list that masks flagged columns. getUpdatedHistogramQuery computes numeric
 * bucket values, or hands date profile types to getHistogramDateColumnQuery, which picks a
 * granularity variant from the day span between the bounds. Every substitution uses
 * String.replace, so each occurrence of a placeholder changes.
 */
package com.tordetro.rule;

import com.tordetro.logger.CustomLogger;
import com.tordetro.model.ref.RefQueryType;
import com.tordetro.util.DateUtil;
import com.tordetro.util.Util;

import java.util.List;

import net.snowflake.client.jdbc.internal.amazonaws.util.CollectionUtils;

import org.json.simple.JSONObject;

public class TemplateQueries {
    private ProfileQueries profileQueries;
    private String sampleQuery;
    private String baseTableProfile;

    private static final CustomLogger logger = CustomLogger.getLogger(TemplateQueries.class);

    public TemplateQueries(ProfileQueries profileQueries, String sampleQuery, String baseTableProfile){
        this.profileQueries = profileQueries;
        this.sampleQuery = sampleQuery;
        this.baseTableProfile = baseTableProfile;
    }

    /**
     * The profile key must hold a JSONObject for ProfileQueries to read. An absent sample_query or
     * base_table_profile becomes the text "null" through String.valueOf.
     */
    public TemplateQueries(JSONObject templateQueries){
        JSONObject profileJson = (JSONObject) templateQueries.get("profile");
        this.profileQueries = new ProfileQueries(profileJson) ;
        this.sampleQuery =String.valueOf(templateQueries.get("sample_query"));
        this.baseTableProfile = String.valueOf(templateQueries.get("base_table_profile"));
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        json.put("profile", profileQueries.toJSON());
        json.put("sample_query", sampleQuery);
        json.put("base_table_profile", baseTableProfile);

        return json;
    }

    /**
     * A null colName leaves both column placeholders untouched, and a null tableName leaves
     * $CHANGEMETABLE$ untouched.
     */
    public static String getUpdatedQuery(String query,String tableName,String colName,List<ColumnDetail> columns) {
        if(colName != null) {
            // Only * with a non-empty column list expands. * with an empty or null list falls to
            // the else branch, which inserts * literally.
            if(colName.equals("*") && !CollectionUtils.isNullOrEmpty(columns)) {
                StringBuilder columnNames = new StringBuilder();

                for (ColumnDetail column : columns) {
                    if (column.getIsColumnMasked()) {
                        // A masked column keeps its name but returns the constant 'XXX', so
                        // unmasked a and masked b give a,'XXX' as b.
                        columnNames.append("'XXX' as ").append(column.getColName()).append(",");
                    } else {
                        columnNames.append(new StringBuilder(String.valueOf(column.getColName())).append(",").toString());
                    }
                }
                // Removes the comma after the last column. The list is non-empty here, so that
                // comma always exists.
                columnNames.deleteCharAt(columnNames.length() - 1);
                query = query.replace("$COLNAMES$", columnNames.toString());
                query = query.replace("$CHANGEME$", colName);
            }else {
                query = query.replace("$CHANGEME$",colName);
                query = query.replace("$COLNAMES$", colName);
            }

        }

        if(tableName != null) {
            query = query.replace("$CHANGEMETABLE$",tableName);
        }
        return query;

    }

    /**
     * Returns an empty string when the template is empty, when either bound is missing, or when
     * non-date bounds are equal, because a zero range has no bucket width. Non-date bounds must
     * parse as doubles, or Double.valueOf throws.
     */
    public static String getUpdatedHistogramQuery(Object query,String queryType,String tableName,String colName, String minValue, String maxValue) {
        String updatedQuery = String.valueOf(query);
        if(Util.isNullOrEmpty(updatedQuery))
            return "";
        if (RefQueryType.isDateProfileQuery(queryType) && Util.isNotNullOrEmpty(maxValue) && Util.isNotNullOrEmpty(minValue)) {
            // Passes on the raw query object rather than its text, so a JSONObject of granularity
            // variants reaches the date method intact.
            updatedQuery = getHistogramDateColumnQuery(query, minValue, maxValue, colName, tableName);
        }
        else if (Util.isNotNullOrEmpty(maxValue) && Util.isNotNullOrEmpty(minValue) && !minValue.equalsIgnoreCase(maxValue)) {

            // Defining interval parameter
            Double vInterval = Double.valueOf(1);
            vInterval = Double.valueOf(maxValue) - Double.valueOf(minValue);

            // Rounds the bucket width to two significant digits so that about 20 buckets cover the
            // range. For min 3 and max 250, the interval is 247 and the factor is 10^(2-1)=10. The
            // width is ceil(247/20/10)*10=20, and the rounded minimum is floor(3/20)*20=0.
            double vRoundFactor = Math.pow(10, Math.floor(Math.log10(vInterval)) - 1);
            double vRoundInterval = Math.ceil(vInterval / 20 / vRoundFactor) * vRoundFactor;
            double vRoundMinValue = Math.floor(Double.valueOf(minValue) / vRoundInterval) * vRoundInterval;
            updatedQuery = updatedQuery.replace("$CHANGEME$", colName).replace("$CHANGEMETABLE$", tableName);
            updatedQuery   = updatedQuery.replace("$CHANGEMEMINVAL$",minValue)
                    .replace("$CHANGEMEMAXVAL$",maxValue);

            // The raw range goes in as a double's text, for example 247.0. The bucket count is
            // fixed at 10 regardless of the rounded width.
            updatedQuery  = updatedQuery.replace("$CHANGEMEINTERVAL$",String.valueOf(vInterval));
            updatedQuery  = updatedQuery.replace("$CHANGEMEBUCKETS$","10");
            updatedQuery  = updatedQuery.replace("$CHANGEMEROUNDMINVAL$",String.valueOf(vRoundMinValue));
            updatedQuery  = updatedQuery.replace("$CHANGEMEROUNDINTERVAL$",String.valueOf(vRoundInterval));
        }
        else
            updatedQuery = "";

        return updatedQuery;
    }


    /**
     * Both bounds must be non-null, or equalsIgnoreCase throws NullPointerException. A JSONObject
     * template yields one variant chosen by span, while a plain string template is filled with
     * ten-bucket values.
     */
    public static String getHistogramDateColumnQuery(Object histoGramQuery, String min_value, String max_value, String colName, String tableName) {

        long diffInDays = DateUtil.getDifferenceDays(min_value,max_value);
        String updatedHistogramQuery = String.valueOf(histoGramQuery);

        // Span ranges: under 1 day or equal bounds gives HLY, 1–30 gives DLY, 31–60 WLY, 61–730
        // MLY, 731–1460 QLY and above 1460 YLY, so 45 days picks WLY. The numeric ranges do not
        // overlap, and a later match replaces HLY. A missing key yields the text "null".
        if(histoGramQuery instanceof JSONObject) {
            JSONObject histogramQueryJson = (JSONObject) histoGramQuery;
            // values within one day are bucketed by the hour
            if (min_value.equalsIgnoreCase(max_value) || diffInDays < 1) {
                updatedHistogramQuery = String.valueOf(histogramQueryJson.get("HLY"));
            }
            if (1 <= diffInDays && diffInDays <= 30) {
                updatedHistogramQuery = String.valueOf(histogramQueryJson.get("DLY"));
            }
            if (30 < diffInDays && diffInDays <= 60) {
                updatedHistogramQuery = String.valueOf(histogramQueryJson.get("WLY"));
            }
            if (60 < diffInDays && diffInDays <= 730) {
                updatedHistogramQuery = String.valueOf(histogramQueryJson.get("MLY"));
            }
            if (730 < diffInDays && diffInDays <= 1460) {
                updatedHistogramQuery = String.valueOf(histogramQueryJson.get("QLY"));
            }
            if (1460 < diffInDays) {
                updatedHistogramQuery = String.valueOf(histogramQueryJson.get("YLY"));
            }
            // Only the column and table are filled for a variant; no bound placeholders are
            // replaced.
            updatedHistogramQuery = updatedHistogramQuery.replace("$CHANGEME$", colName).replace("$CHANGEMETABLE$", tableName);
        }
        else {
            // Equal bounds return the template without any substitution.
            if (!min_value.equalsIgnoreCase(max_value)) {
                long CHANGEMEINTERVAL = 1;
                // Integer division, so a 95-day span gives an interval of 9 and any span under 10
                // days gives 0.
                CHANGEMEINTERVAL = (diffInDays / 10);

                updatedHistogramQuery = updatedHistogramQuery.replace("$CHANGEME$", colName).replace("$CHANGEMETABLE$", tableName);
                updatedHistogramQuery = updatedHistogramQuery.replace("$CHANGEMEMINVAL$", min_value)
                        .replace("$CHANGEMEMAXVAL$", max_value);

                updatedHistogramQuery = updatedHistogramQuery.replace("$CHANGEMEINTERVAL$", String.valueOf(CHANGEMEINTERVAL));
                updatedHistogramQuery = updatedHistogramQuery.replace("$CHANGEMEBUCKETS$", "10");
            }
        }
        return updatedHistogramQuery;
    }

    public ProfileQueries getProfileQueries() {
        return profileQueries;
    }

    public void setProfileQueries(ProfileQueries profileQueries) {
        this.profileQueries = profileQueries;
    }

    public String getSampleQuery() {
        return sampleQuery;
    }

    public void setSampleQuery(String sampleQuery) {
        this.sampleQuery = sampleQuery;
    }

    public String getBaseTableProfile() {
        return baseTableProfile;
    }

    public void setBaseTableProfile(String baseTableProfile) {
        this.baseTableProfile = baseTableProfile;
    }

}
