/*
 * Picks one MAC address from a CRM payload that may hold a "Sigma DPM" section, a "Cerillion"
 * section, or both. extractMacAddress first gathers Cerillion's MAC values into a lowercase set.
 * If Sigma DPM has a success status, it matches the CM-role device MACs in Sigma DPM against that
 * set. Otherwise it takes Cerillion's first MAC. Every failure is logged to the workflow's UI log
 * and rethrown, and getMacAddress turns that failure into a null result.
 */
package com.tordetro.workflow.service;

import com.tordetro.util.JsonUtil;
import com.tordetro.util.Util;
import com.tordetro.workflow.model.Workflow;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONObject;

public class MacAddressExtractor {

    /**
     * A successful Sigma DPM section wins even when it then lacks service details: that case
     * throws rather than falling back to Cerillion. Cerillion is used only when Sigma DPM is
     * absent or not successful. Status is read with String.valueOf and compared ignoring case, so
     * a missing status reads as "null" and counts as not success. The catch also wraps exceptions
     * thrown inside this try, so every message reaching callers starts with "Failed to extract MAC
     * address: ".
     */
    public static String extractMacAddress(Workflow workflow, Map<String, Object> crmDataMap) throws Exception {
        try {
            JSONObject crmData = new JSONObject();
            for (Map.Entry<String, Object> entry : crmDataMap.entrySet()) {
                crmData.put(entry.getKey(), entry.getValue());
            }

            JSONObject sigmaDPM = getJSONObject(crmData, "Sigma DPM");
            JSONObject cerillion = getJSONObject(crmData, "Cerillion");

            if (sigmaDPM == null && cerillion == null) {
                throw new Exception("Both Sigma DPM and Cerillion data are missing from the payload.");
            }

            // Built before the branch; it is empty when Cerillion is absent or not successful, and
            // then only the entry count and package rules below decide.
            Set<String> cerillionMacAddresses = extractMacAddressesFromCerillion(cerillion);

            if (sigmaDPM != null && "success".equalsIgnoreCase(String.valueOf(sigmaDPM.get("status")))) {
                JSONObject serviceDetails = getJSONObject(sigmaDPM, "service_details");
                if (serviceDetails != null && !serviceDetails.isEmpty()) {
                    return processSigmaServiceDetails(serviceDetails, cerillionMacAddresses,workflow);
                } else {
                    throw new Exception("Service details in Sigma DPM are missing or empty.");
                }
            } else if (cerillion != null) {
                return processCerillion(cerillion,workflow);
            } else {
                throw new Exception("Cerillion data is missing or not successful.");
            }
        } catch (Exception e) {
            LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), "Error extracting MAC address: " + e.getMessage(), true);
            throw new Exception("Failed to extract MAC address: " + e.getMessage(), e);
        }
    }

    /**
     * Chooses among service details in three tiers. A detail whose CM MAC is also in Cerillion's
     * set is returned at once, and a lone detail is returned whatever its package. Otherwise one
     * detail is remembered as a fallback. Example: Cerillion holds "e457408f2c4c", detail "0" has
     * CM MAC "acd75be49bed", and detail "1" has CM MAC "e457408f2c4c " with a blocked package.
     * Detail 1's trimmed MAC is in the set, so it is returned despite the package.
     */
    private static String processSigmaServiceDetails(JSONObject serviceDetails, Set<String> cerillionMacAddresses,Workflow workflow)
            throws Exception {
        JSONObject bestCandidate = null;
        String minKey = null;
        // a blocked entry is the fallback only until an active one is found
        boolean bestIsActive = false;
        // Counts every entry, including those without a CM MAC, so the single-entry shortcut needs
        // exactly one entry in the section.
        int detailsCount = serviceDetails.size();

        // JSONObject is a HashMap, so keys do not arrive in payload order. The choice among active
        // entries does not depend on that order, but the inactive fallback does.
        for (Object key : serviceDetails.keySet()) {
            JSONObject detail = (JSONObject) serviceDetails.get(key);
            String packageStatus = (String) detail.get("package");

            String macAddress = findMacAddressForRole(detail, "CM");

            // A detail with no CM-role device, or with a null or empty CM MAC, is skipped and can
            // never be chosen.
            if (Util.isNotNullOrEmpty(macAddress)) {
                // The Sigma MAC is already trimmed; lowercasing it matches the lowercase form
                // stored in the Cerillion set.
                if (cerillionMacAddresses.contains(macAddress.toLowerCase())) {
                    showSigmaLogMessage(workflow);
                    return macAddress;
                } else if (detailsCount == 1) {
                    showSigmaLogMessage(workflow);
                    return macAddress;
                } else if (!packageStatus.toLowerCase().matches(".*(disabled|suspended|blocked).*")) {
                    // Keys compare as strings, so "10" sorts before "2". The first active entry
                    // always replaces an inactive fallback because bestIsActive is still false
                    // then.
                    if (!bestIsActive || key.toString().compareTo(minKey) < 0) {
                        minKey = key.toString();
                        bestCandidate = detail;
                        bestIsActive = true;
                    }
                } else if (bestCandidate == null) {
                    bestCandidate = detail;
                    minKey = key.toString();
                }
            }
        }

        if (bestCandidate != null) {
            String fallbackMacAddress = findMacAddressForRole(bestCandidate, "CM");
            showSigmaLogMessage(workflow);
            return fallbackMacAddress;
        } else {
            throw new Exception("No suitable MAC address found in Sigma DPM service details.");
        }
    }

    /**
     * Returns the trimmed MAC of the first device the iteration reaches whose role equals the
     * given role ignoring case. It returns null when no device has that role or that device has no
     * MAC, and a placeholder such as "-" is returned as is.
     */
    private static String findMacAddressForRole(JSONObject detail, String role) {
        JSONObject deviceEventView = (JSONObject) detail.get("device_event_view");
        String macAddress = null;

        for (Object key : deviceEventView.keySet()) {
            JSONObject deviceInfo = (JSONObject) deviceEventView.get(key);
            if (role.equalsIgnoreCase(String.valueOf(deviceInfo.get("role")))) {
                macAddress = deviceInfo.containsKey("mac_address") && deviceInfo.get("mac_address") != null
                        ? String.valueOf(deviceInfo.get("mac_address")).trim() : null;
                break;
            }
        }
        return macAddress;
    }

    /**
     * Values are lowercased and trimmed so that membership tests against Sigma MACs ignore case
     * and padding; duplicates collapse in the set.
     */
    private static Set<String> extractMacAddressesFromCerillion(JSONObject cerillion) {
        Set<String> macAddresses = new HashSet<>();
        if (cerillion != null && "success".equalsIgnoreCase(String.valueOf(cerillion.get("status")))) {
            JSONObject macAddressObject = getJSONObject(cerillion, "mac_address");
            if (macAddressObject != null) {
                for (Object key : macAddressObject.keySet()) {
                    String mac = macAddressObject.get(key).toString().toLowerCase().trim();
                    macAddresses.add(mac);
                }
            }
        }
        return macAddresses;
    }

    private static String processCerillion(JSONObject cerillion,Workflow workflow) throws Exception {
        // This status test is case-sensitive and needs the exact string "success".
        if (cerillion != null && "success".equals(cerillion.get("status"))) {
            String macAddress = extractMacFromCerillion(cerillion);
            showCerillionLogMessage(workflow);
            return macAddress;
        } else {
            // The section's own error value becomes the message when present, else a fixed text;
            // extractMacAddress then adds its prefix.
            String errorMessage = cerillion.containsKey("error") && cerillion.get("error") != null ? 
                                  String.valueOf(cerillion.get("error")) : "Cerillion data is missing or not successful.";
            throw new Exception(errorMessage);
        }
    }

    /**
     * Only the value under key "0" is used, returned untrimmed, or null when that key is missing;
     * getMacAddress trims the final result.
     */
    private static String extractMacFromCerillion(JSONObject cerillion) {
        JSONObject macAddressObject = getJSONObject(cerillion, "mac_address");
        if (macAddressObject != null && macAddressObject.get("0") != null) {
            return macAddressObject.get("0").toString();
        }
        return null;
    }

    /**
     * Returns null for a null json, a missing key, or a value that is not itself an object, so
     * callers treat a wrong-typed section as absent.
     */
    private static JSONObject getJSONObject(JSONObject json, String key) {
        if (json != null && json.containsKey(key) && json.get(key) instanceof JSONObject) {
            return (JSONObject) json.get(key);
        }
        return null;
    }

    /**
     * Never throws. Extraction errors, already logged and prefixed by extractMacAddress, are
     * logged again and null is returned. A found value is trimmed before logging. A JSONObject can
     * be passed as the Map because it is a HashMap.
     */
    public String getMacAddress(Workflow workflow, JSONObject webhookPayload) {
        String macAddress = null;
        try {
            macAddress = extractMacAddress(workflow, webhookPayload);
            if (Util.isNotNullOrEmpty(macAddress)) {
                macAddress = macAddress.trim();
                LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), "Detected Mac Address is " + macAddress);
            }
        } catch (Exception e) {
            LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), e.getMessage(), true);
        }
        return macAddress;
    }
    /**
     * Reports Sigma DPM as the source; error paths in this class pass true as the last argument,
     * these source messages pass false.
     */
    public static void showSigmaLogMessage(Workflow workflow) {
    	 System.out.println(workflow);
    	 LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), "Detected MAC Address from Sigma DPM", false);
	}
    public static void showCerillionLogMessage(Workflow workflow) {
   	 LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), "Detected MAC Address from Cerillion", false);
	}

    /**
     * Runs extraction once on a sample payload holding both sections and prints the result or the
     * stack trace.
     */
    public static void main(String[] args) {
        String jsonString = "\r\n" + 
        		"{\r\n" + 
        		"    \"customer_id\": \"50440670\",\r\n" + 
        		"    \"bu_id\": \"JAM\",\r\n" + 
        		"    \"tordetro_metadata\": {\r\n" + 
        		"        \"execution_id\": \"44591921_240604131235_11a7a723-6db3-456f-b13a-31833b8fd1e3:cerillion_and_sigma_dpm:api:il2avCweVxll1Z9WXegpJx6LknlcTG8Nmjb915Bp5b8=\"\r\n" + 
        		"    },\r\n" + 
        		"    \"Cerillion\": {\r\n" + 
        		"        \"customer_id\": \"50440670\",\r\n" + 
        		"        \"bu_id\": \"JAM\",\r\n" + 
        		"        \"status\": \"success\",\r\n" + 
        		"        \"timestamp\": \"2024060418123919\",\r\n" + 
        		"        \"error\": \"NA\",\r\n" + 
        		"        \"mac_address\": {\r\n" + 
        		"            \"0\": \"e457408f2c4c\"\r\n" + 
        		"        }\r\n" + 
        		"    },\r\n" + 
        		"    \"Sigma DPM\": {\r\n" + 
        		"        \"customer_id\": \"50440670\",\r\n" + 
        		"        \"bu_id\": \"JAM\",\r\n" + 
        		"        \"status\": \"success\",\r\n" + 
        		"        \"timestamp\": \"2024060418123919\",\r\n" + 
        		"        \"error\": \"NA\",\r\n" + 
        		"        \"service_details\": {\r\n" + 
        		"            \"0\": {\r\n" + 
        		"                \"package\": \"SAGSIP JM_TK_SAG_ESSNTL_SIP\",\r\n" + 
        		"                \"mac_address\": \"acd75be49bed [CM]   acd75be49bf0[SIP]   \",\r\n" + 
        		"                \"device_event_view\": {\r\n" + 
        		"                    \"0\": {\r\n" + 
        		"                        \"role\": \"dhcp\",\r\n" + 
        		"                        \"device_name\": \"JamaicaDHCPTwo\",\r\n" + 
        		"                        \"ip_address\": \"10.159.10.70 \",\r\n" + 
        		"                        \"mac_address\": \"-\"\r\n" + 
        		"                    },\r\n" + 
        		"                    \"1\": {\r\n" + 
        		"                        \"role\": \"DocsisCMTS\",\r\n" + 
        		"                        \"device_name\": \"H8-NMG2-CM1\",\r\n" + 
        		"                        \"ip_address\": \"203.0.113.226 \",\r\n" + 
        		"                        \"mac_address\": \"-\"\r\n" + 
        		"                    },\r\n" + 
        		"                    \"2\": {\r\n" + 
        		"                        \"role\": \"CM\",\r\n" + 
        		"                        \"device_name\": \"-\",\r\n" + 
        		"                        \"ip_address\": \"0.0.0.0 \",\r\n" + 
        		"                        \"mac_address\": \"acd75be49bed \"\r\n" + 
        		"                    }\r\n" + 
        		"                }\r\n" + 
        		"            },\r\n" + 
        		"            \"1\": {\r\n" + 
        		"                \"package\": \"BlockedAccess_JM_SIP\",\r\n" + 
        		"                \"mac_address\": \"e457408f2c4c [CM]   \",\r\n" + 
        		"                \"device_event_view\": {\r\n" + 
        		"                    \"3\": {\r\n" + 
        		"                        \"role\": \"dhcp\",\r\n" + 
        		"                        \"device_name\": \"JamaicaDHCPTwo\",\r\n" + 
        		"                        \"ip_address\": \"10.159.10.70 \",\r\n" + 
        		"                        \"mac_address\": \"-\"\r\n" + 
        		"                    },\r\n" + 
        		"                    \"4\": {\r\n" + 
        		"                        \"role\": \"DocsisCMTS\",\r\n" + 
        		"                        \"device_name\": \"H8-NMG2-CM1\",\r\n" + 
        		"                        \"ip_address\": \"203.0.113.226 \",\r\n" + 
        		"                        \"mac_address\": \"-\"\r\n" + 
        		"                    },\r\n" + 
        		"                    \"5\": {\r\n" + 
        		"                        \"role\": \"CM\",\r\n" + 
        		"                        \"device_name\": \"-\",\r\n" + 
        		"                        \"ip_address\": \"10.131.2.41 \",\r\n" + 
        		"                        \"mac_address\": \"e457408f2c4c \"\r\n" + 
        		"                    }\r\n" + 
        		"                }\r\n" + 
        		"            }\r\n" + 
        		"        }\r\n" + 
        		"    }\r\n" + 
        		"}";


        try {
            JSONObject jsonobj = JsonUtil.parseToJsonObject(jsonString);
            System.out.println(extractMacAddress(null,jsonobj));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
