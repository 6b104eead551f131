/*
 * Looks up a value inside a JSON document by an attribute path. The input can be a Gson
 * JsonElement, a json-simple JSONObject or JSONArray, or a raw JSON string passed as Object. Each
 * non-Gson input is turned into text (toJSONString, or the string itself), parsed again by Gson's
 * JsonParser, and passed to the JsonElement overload, which hands the path walk to a JsonNavigator
 * built around that element. The converting overloads return the input unchanged for a null or
 * empty path, and turn any exception raised during conversion or lookup into a log line, a printed
 * stack trace and a null result. The methods are static and keep no state between calls apart from
 * the shared logger.
 */
package com.tordetro.workflow.service;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.Util;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Static utility with no instance state; which findAttr overload runs is fixed by the argument's
 * compile-time type, not its runtime type.
 */
public class JsonExtractor {

	/**
	 * Used only by the three converting overloads' catch blocks; they pass just the exception
	 * message, while the full trace goes to standard error through printStackTrace.
	 */
	private static final CustomLogger logger = CustomLogger.getLogger(JsonExtractor.class);

	/**
	 * The single lookup path that all other overloads end in. It has no path check and no catch,
	 * so anything thrown by JsonNavigator reaches the caller. The converting overloads land here
	 * rather than in the Object overload because their local is declared as JsonElement, so they
	 * never call back into themselves.
	 */
	public static Object findAttr(JsonElement obj, String attrPath) {
		// A fresh navigator per call, so no navigation state carries from one lookup to the next.
		JsonNavigator navigator = new JsonNavigator(obj);
		return navigator.findAttribute(attrPath);
	}

	/**
	 * Chosen when the caller's variable is typed JSONObject. For a null obj with a non-empty path,
	 * toJSONString throws NullPointerException inside the try and the result is null.
	 */
	public static Object findAttr(JSONObject obj, String attrPath) {

		Object attr = null;

		// When Util.isNullOrEmpty holds for the path, the same JSONObject reference comes back,
		// not a Gson element, so the result type depends on the path.
		if(Util.isNullOrEmpty(attrPath)) return obj;

		try {

			// Serialising and parsing again gives JsonNavigator the Gson tree it works on. That
			// tree is built new from text, so the lookup reads a separate structure, not obj
			// itself.
			JsonElement jsonElement = new JsonParser().parse(obj.toJSONString());

			// The local is typed JsonElement, so this calls the navigator overload directly.
			attr = findAttr(jsonElement, attrPath);
		} catch (Exception e) {

			// Failures are logged at info level and then swallowed; the method continues to return
			// null.
			logger.info("Error while finding attribute. Error :", e.getMessage());
			e.printStackTrace();
		}

		// Null here can mean a caught failure or a null from the navigator; callers cannot tell
		// the two apart.
		return attr;
	}

	/**
	 * Same steps as the JSONObject overload, for a top-level json-simple array; the path is then
	 * resolved against an array root.
	 */
	public static Object findAttr(JSONArray obj, String attrPath) {

		Object attr = null;

		// Returns the original JSONArray reference untouched for a null or empty path.
		if(Util.isNullOrEmpty(attrPath)) return obj;

		try {

			// The array's text is parsed by Gson into a JsonArray element before navigation.
			JsonElement jsonElement = new JsonParser().parse(obj.toJSONString());

			attr = findAttr(jsonElement, attrPath);

		} catch (Exception e) {

			// Same handling as the other overloads: message logged, trace printed, null returned.
			logger.info("Error while finding attribute. Error :", e.getMessage());
			e.printStackTrace();
		}

		return attr;
	}
	
	/**
	 * Chosen when the argument's static type is Object or String. It dispatches on the runtime
	 * type, so one entry point accepts json-simple objects, json-simple arrays and raw JSON text.
	 */
	public static Object findAttr(Object obj, String attrPath) {

		Object attr = null;
		JsonElement jsonElement = null;

		// Unlike the typed overloads, this one also exits early for a null obj and returns that
		// null without logging anything.
		if(Util.isNullOrEmpty(attrPath) || obj == null) return obj;

		try {
			
			// The json-simple types are tested before the fallback cast to String. Otherwise a
			// JSONObject would reach the String cast and fail.
			if(obj instanceof JSONObject) {
				jsonElement = new JsonParser().parse(((JSONObject)obj).toJSONString());
			}else if(obj instanceof JSONArray) {
				jsonElement = new JsonParser().parse(((JSONArray)obj).toJSONString());
			}else {
				// Any other runtime type, such as a Map or an Integer, throws ClassCastException
				// here. A String that is not valid JSON makes Gson throw JsonSyntaxException. Both
				// are caught below and give null.
				jsonElement = new JsonParser().parse((String)obj);
			}

			// The jsonElement local is typed JsonElement, so the navigator overload is chosen and
			// this method does not recurse into itself.
			attr = findAttr(jsonElement, attrPath);

		} catch (Exception e) {

			// Catches conversion and lookup failures alike, so a bad input type and a bad path
			// look the same to the caller.
			logger.info("Error while finding attribute. Error :", e.getMessage());
			e.printStackTrace();
		}

		return attr;
	}

	/**
	 * Manual entry point that runs the sample lookup; any exception it raises is only printed.
	 */
	public static void main(String[] args) {

		try {

			// example_1 has no checked exceptions. The catch is there for runtime ones, such as a
			// Gson parse error in the sample text.
			example_1();
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Parses a sample workflow document with Gson and prints the result of one path lookup, going
	 * straight to the JsonElement overload.
	 */
	private static void example_1() {

		// Sample document with source configs, a workflow data store, a state machine of states
		// and actions, and a response mapping. Only the data store is read here. The \r\n breaks
		// and indentation are whitespace to the parser, and the $$-prefixed strings are plain
		// values that this lookup leaves alone.
		String json = "{\r\n"
				+ "    \"source_configs\": [\r\n"
				+ "        {\r\n"
				+ "            \"source_id\": \"3421511\",\r\n"
				+ "            \"domain\": \"api-gateway.example\",\r\n"
				+ "            \"auth_info\": {\r\n"
				+ "                \"auth_type\": \"API_KEY\",\r\n"
				+ "                \"headers\": {\r\n"
				+ "                    \"x-api-key\": \"some api key\"\r\n"
				+ "                }\r\n"
				+ "            }\r\n"
				+ "        },\r\n"
				+ "        {\r\n"
				+ "            \"source_id\": \"3421512\",\r\n"
				+ "            \"domain\": \"telemetry.example\",\r\n"
				+ "            \"auth_info\": {\r\n"
				+ "                \"auth_type\": \"BASIC\",\r\n"
				+ "                \"base64_encoding\": true,\r\n"
				+ "                \"username\": \"some username\",\r\n"
				+ "                \"password\": \"some password\",\r\n"
				+ "                \"headers\": {\r\n"
				+ "                    \"content-type\": \"application/json\",\r\n"
				+ "                    \"Authorization\": \"Basic base64(some username:some password)\"\r\n"
				+ "                }\r\n"
				+ "            }\r\n"
				+ "        }\r\n"
				+ "    ],\r\n"
				+ "    \"workflow_data_store\": {\r\n"
				+ "        \"context\": {\r\n"
				+ "            \"country\": \"TT\"\r\n"
				+ "        },\r\n"
				+ "        \"outputs\":{}\r\n"
				+ "    },\r\n"
				+ "    \"state_machine\": {\r\n"
				+ "        \"state_machine_name\": \"TordeTro_Copilot_Workflow\",\r\n"
				+ "        \"start_state\": \"step_1\",\r\n"
				+ "        \"default_timeout\": 120,\r\n"
				+ "        \"states\": [\r\n"
				+ "            {\r\n"
				+ "                \"state_id\": \"step_1\",\r\n"
				+ "                \"state_name\": \"cerillion_and_sigma_dpm\",\r\n"
				+ "                \"state_type\": \"TASK\",\r\n"
				+ "                \"next_state\": \"step_2\",\r\n"
				+ "                \"next_state_on_error\": \"END\",\r\n"
				+ "                \"current_execution_state\":\"\",\r\n"
				+ "                \"actions\": [\r\n"
				+ "                    {\r\n"
				+ "                        \"seq_id\": 1,\r\n"
				+ "                        \"action_id\": \"api\",\r\n"
				+ "                        \"action_type\": \"WEBHOOK\",\r\n"
				+ "                        \"label\": \"Cerillion CRM & Sigma DPM\",\r\n"
				+ "                        \"timeout\": 120,\r\n"
				+ "                        \"display_on_ui\": true,\r\n"
				+ "                        \"upload_raw_response_to_cloud\": true,\r\n"
				+ "                        \"include_tordetro_metadata_in_payload\": true,\r\n"
				+ "                        \"source_id\": \"3421511\",\r\n"
				+ "                        \"url\": \"/V1/trigger-Tordetro-bot/\",\r\n"
				+ "                        \"method\": \"POST\",\r\n"
				+ "                        \"payload\": {\r\n"
				+ "                            \"tordetro_metadata\": {\r\n"
				+ "                                \"execution_id\": \"$$.execution_id\",\r\n"
				+ "                                \"instance\": \"$$.context.instance\"\r\n"
				+ "                            },\r\n"
				+ "                            \"customer_id\": \"$$.context.customer_id\",\r\n"
				+ "                            \"bu_id\": \"$$.context.country\"\r\n"
				+ "                        },\r\n"
				+ "                        \"output_key\": \"crm_data\"\r\n"
				+ "                    }\r\n"
				+ "                ]\r\n"
				+ "            },\r\n"
				+ "            {\r\n"
				+ "                \"state_id\": \"step_2\",\r\n"
				+ "                \"state_name\": \"extract_mac_address\",\r\n"
				+ "                \"state_type\": \"TASK\",\r\n"
				+ "                \"next_state\": \"step_2\",\r\n"
				+ "                \"next_state_on_error\": \"END\",\r\n"
				+ "                \"actions\": [\r\n"
				+ "                    {\r\n"
				+ "                        \"seq_id\": 2,\r\n"
				+ "                        \"action_id\": \"mac_extractor\",\r\n"
				+ "                        \"action_type\": \"DATA_PROCESSOR\",\r\n"
				+ "                        \"label\": \"Extracted Mac Address From Cerillion And Sigma DPM\",\r\n"
				+ "                        \"function\": \"extractMacAddress\",\r\n"
				+ "                        \"function_params\": {\r\n"
				+ "                            \"crm_data\": \"$$.crm_data\"\r\n"
				+ "                        },\r\n"
				+ "                        \"output_key\": \"detected_mac_address\",\r\n"
				+ "                        \"timeout\": 120,\r\n"
				+ "                        \"display_on_ui\": false,\r\n"
				+ "                        \"upload_raw_response_to_cloud\": true\r\n"
				+ "                    }\r\n"
				+ "                ]\r\n"
				+ "            },\r\n"
				+ "            {\r\n"
				+ "                \"state_id\": \"step_3\",\r\n"
				+ "                \"state_name\": \"telemetry\",\r\n"
				+ "                \"next_state\": \"step_4\",\r\n"
				+ "                \"next_state_on_error\": \"END\",\r\n"
				+ "                \"state_type\": \"TASK\",\r\n"
				+ "                \"actions\": [\r\n"
				+ "                    {\r\n"
				+ "                        \"seq_id\": 3,\r\n"
				+ "                        \"action_id\": \"cm_level\",\r\n"
				+ "                        \"action_type\": \"REST\",\r\n"
				+ "                        \"label\": \"ServAssure NXT Telemetry: Cable Modem\",\r\n"
				+ "                        \"timeout\": 120,\r\n"
				+ "                        \"display_on_ui\": true,\r\n"
				+ "                        \"upload_raw_response_to_cloud\": true,\r\n"
				+ "                        \"source_id\": \"3421511\",\r\n"
				+ "                        \"url\": \"/nxt-api/xray/v1.2/cm/{$$.detected_mac_address}/poll\",\r\n"
				+ "                        \"output_key\": \"telemetry_cm_level\",\r\n"
				+ "                        \"method\": \"GET\",\r\n"
				+ "                        \"query_parameters\": {\r\n"
				+ "                            \"parameters\": \"cmHost,cmtsHost,cmtsId,cmtsName,cmtsUptime,lastRegTime,fiberNodeId,inHomeScore,flapLastTime,flapTotalCnt,cmDocsisCapability,cmCollectStatus,cmUptime,cmDsBitrate,cmUsBitrate\"\r\n"
				+ "                        }\r\n"
				+ "                    }\r\n"
				+ "                ]\r\n"
				+ "            },\r\n"
				+ "            {\r\n"
				+ "                \"state_name\": \"get_scan_time_state\",\r\n"
				+ "                \"state_id\": \"step_3\",\r\n"
				+ "                \"next_state\": \"step_4\",\r\n"
				+ "                \"next_state_on_error\": \"END\",\r\n"
				+ "                \"state\": \"NOT_STARTED\",\r\n"
				+ "                \"type\": \"TASK\",\r\n"
				+ "                \"actions\": [\r\n"
				+ "                    {\r\n"
				+ "                        \"seq_id\": 8,\r\n"
				+ "                        \"action_id\": \"get_fiber_scan_time\",\r\n"
				+ "                        \"action_type\": \"REST\",\r\n"
				+ "                        \"label\": \"ServAssure NXT: Get Fiber Scan Time\",\r\n"
				+ "                        \"timeout\": 120,\r\n"
				+ "                        \"display_on_ui\": false,\r\n"
				+ "                        \"upload_raw_response_to_cloud\": true,\r\n"
				+ "                        \"source_id\": \"3421511\",\r\n"
				+ "                        \"url\": \"/nxt-ui/rest/service/stats/getScanTime\",\r\n"
				+ "                        \"method\": \"GET\",\r\n"
				+ "                        \"output_key\": \"get_scan_time\",\r\n"
				+ "                        \"query_parameters\": {\r\n"
				+ "                            \"fnId\": \"$$.telemetry_cm_level.parameters.fiberNodeId.value\"\r\n"
				+ "                        }\r\n"
				+ "                    }\r\n"
				+ "                ]\r\n"
				+ "            },\r\n"
				+ "            {\r\n"
				+ "                \"state_name\": \"get_cm_stats\",\r\n"
				+ "                \"state_id\": \"step_4\",\r\n"
				+ "                \"next_state\": \"END\",\r\n"
				+ "                \"next_state_on_error\": \"END\",\r\n"
				+ "                \"type\": \"TASK\",\r\n"
				+ "                \"actions\": [\r\n"
				+ "                    {\r\n"
				+ "                        \"seq_id\": 9,\r\n"
				+ "                        \"action_id\": \"get_all_cms_on_the_node\",\r\n"
				+ "                        \"type\": \"REST\",\r\n"
				+ "                        \"label\": \"ServAssure NXT: All CMs on the Node\",\r\n"
				+ "                        \"timeout\": 120,\r\n"
				+ "                        \"display_on_ui\": false,\r\n"
				+ "                        \"upload_raw_response_to_cloud\": true,\r\n"
				+ "                        \"source_id\": \"3421511\",\r\n"
				+ "                        \"url\": \"/nxt-ui/rest/service/stats/getCMStats\",\r\n"
				+ "                        \"method\": \"POST\",\r\n"
				+ "                        \"path_parameters\": {},\r\n"
				+ "                        \"query_parameters\": {},\r\n"
				+ "                        \"output_key\": \"cm_stats_data\",\r\n"
				+ "                        \"payload\": \"$$.get_scan_time_state\"\r\n"
				+ "                    }\r\n"
				+ "                ]\r\n"
				+ "            },\r\n"
				+ "            {\r\n"
				+ "                \"state_id\": \"step_5\",\r\n"
				+ "                \"state_name\": \"modems_threshold_crossing\",\r\n"
				+ "                \"next_state\": \"END\",\r\n"
				+ "                \"next_state_on_error\": \"END\",\r\n"
				+ "                \"type\": \"TASK\",\r\n"
				+ "                \"actions\": [\r\n"
				+ "                    {\r\n"
				+ "                        \"seq_id\": 10,\r\n"
				+ "                        \"action_id\": \"analyze_all_cm_stats\",\r\n"
				+ "                        \"type\": \"LAMBDA_CODE_EXECUTION\",\r\n"
				+ "                        \"label\": \"ServAssure NXT: All Modems on Fiber Node Threshold Crossing\",\r\n"
				+ "                        \"function\": \"nxt_all_modems_threshold_crossing\",\r\n"
				+ "                        \"function_params\": {\r\n"
				+ "                            \"cm_stats_json\": \"$$.cm_stats_data\",\r\n"
				+ "                            \"simultaneous_flap_count_configs\": {\r\n"
				+ "                                \"online_status_value\": \"8\",\r\n"
				+ "                                \"max_points_per_line\": 100,\r\n"
				+ "                                \"time_window_minutes\": 60,\r\n"
				+ "                                \"source_details\": \"$$$.source_configs.3421512\"\r\n"
				+ "                            }\r\n"
				+ "                        },\r\n"
				+ "                        \"output_key\": \"all_modems_threshold_crossing\",\r\n"
				+ "                        \"display_on_ui\": true,\r\n"
				+ "                        \"upload_raw_response_to_cloud\": true\r\n"
				+ "                    },\r\n"
				+ "                    {\r\n"
				+ "                        \"seq_id\": 11,\r\n"
				+ "                        \"action_id\": \"analyze_single_cm_stats\",\r\n"
				+ "                        \"type\": \"LAMBDA_CODE_EXECUTION\",\r\n"
				+ "                        \"label\": \"ServAssure NXT: Single Modem Threshold Crossing\",\r\n"
				+ "                        \"function\": \"nxt_single_modem_threshold_crossing\",\r\n"
				+ "                        \"function_params\": {\r\n"
				+ "                            \"required_actions\": [\r\n"
				+ "                                \"$$$.state_machine.states[]\"\r\n"
				+ "                            ]\r\n"
				+ "                        },\r\n"
				+ "                        \"output_key\": \"single_modem_threshold_crossing\",\r\n"
				+ "                        \"display_on_ui\": true,\r\n"
				+ "                        \"upload_raw_response_to_cloud\": true\r\n"
				+ "                    }\r\n"
				+ "                ]\r\n"
				+ "            }\r\n"
				+ "        ]\r\n"
				+ "    },\r\n"
				+ "    \"response_json_mapping\": [\r\n"
				+ "        {\r\n"
				+ "            \"label\": \"cerillion_and_sigma_dpm\",\r\n"
				+ "            \"description\": \"Cerillion CRM and Sigma DPM telemetry information\",\r\n"
				+ "            \"source_mapping\": \"$$.pre_execution_metadata.crm_data\",\r\n"
				+ "            \"format\": \"JSON\"\r\n"
				+ "        },\r\n"
				+ "        {\r\n"
				+ "            \"label\": \"telemetry_cm_level\",\r\n"
				+ "            \"description\": \"Cable modem telemetry information\",\r\n"
				+ "            \"source_mapping\": \"$$.results.telemetry.cm_level\",\r\n"
				+ "            \"format\": \"JSON\"\r\n"
				+ "        },\r\n"
				+ "        {\r\n"
				+ "            \"label\": \"nxt_all_modems_threshold_crossing\",\r\n"
				+ "            \"description\": \"All Modems Threshold Crossing for a given fiber node\",\r\n"
				+ "            \"source_mapping\": \"$$.results.modems_threshold_crossing.analyze_all_cm_stats\",\r\n"
				+ "            \"format\": \"JSON\"\r\n"
				+ "        },\r\n"
				+ "        {\r\n"
				+ "            \"label\": \"nxt_single_modem_threshold_crossing\",\r\n"
				+ "            \"description\": \"Single Modem Threshold Crossing details\",\r\n"
				+ "            \"source_mapping\": \"$$.results.modems_threshold_crossing.analyze_single_cm_stats\",\r\n"
				+ "            \"format\": \"JSON\"\r\n"
				+ "        }\r\n"
				+ "    ]\r\n"
				+ "}";

		// A malformed sample would make parse throw an unchecked JsonSyntaxException, which
		// reaches the catch in main.
		JsonParser parser = new JsonParser();
		JsonElement data = parser.parse(json);

		// The path names the keys workflow_data_store, context and country in turn. In the sample
		// text the value stored under them is "TT".
		System.out.println(findAttr(data, "workflow_data_store.context.country"));
	}
}
