/*
 * Runs one data-processing step of a workflow, chosen by its configured function name. execute
 * checks the name, resolves the dynamic references in the function parameters against the
 * workflow, and passes them to the matching routine. One routine extracts a MAC address from CRM
 * data; the other flattens an array found at a source mapping. Each routine returns its result as
 * a string, which execute passes back, and an unknown function name yields null. Failures that
 * reach execute are logged, reported through handleError and rethrown.
 */
package com.tordetro.workflow.model.Action;

import com.tordetro.logger.CustomLogger;
import com.tordetro.util.GsonToJsonSimpleConverter;
import com.tordetro.util.JsonFlattener;
import com.tordetro.util.JsonUtil;
import com.tordetro.util.Util;
import com.tordetro.workflow.model.SourceConfig;
import com.tordetro.workflow.model.State;
import com.tordetro.workflow.model.Workflow;
import com.tordetro.workflow.service.DynamicParamExtractor;
import com.tordetro.workflow.service.LogHandler;
import com.tordetro.workflow.service.MacAddressExtractor;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.gson.JsonArray;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DataProcessorAction extends Action {
    private static final CustomLogger logger = CustomLogger.getLogger(DataProcessorAction.class);

    /**
     * Selects the routine in execute; only the two names in its switch do any work.
     */
    @JsonProperty("function")
    protected String function;

    /**
     * Raw parameters that may hold dynamic references; they are resolved again on each dispatch,
     * never stored resolved.
     */
    @JsonProperty("function_params")
    protected Map<String, Object> functionParams;

    public String getFunction() {
        return this.function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public Map<String, Object> getFunctionParams() {
        return this.functionParams;
    }

    public void setFunctionParams(Map<String, Object> functionParams) {
        this.functionParams = functionParams;
    }

    @Override
    public String execute(Workflow workflow, State state, SourceConfig sourceConfig, JSONObject webhookPayload) throws Exception {
        String response = null;
        try {
                // Checked before the switch, because switching on a null string throws a
                // NullPointerException.
                if(!Util.isNotNullOrEmpty(this.getFunction())){
                    throw new Exception("For " + state.getId() + "." + this.id + ", function is empty or null.");
                }
                switch (this.getFunction()){
                    case "EXTRACT_MAC_ADDRESS":
                        logger.info("Extracting mac address.");
                        response = extractMacAddress(workflow, resolveFunctionParams(workflow));
                        break;
                    case "CONVERT_TO_ARRAY":
                        response = convertToArray(workflow, resolveFunctionParams(workflow));
                        break;
                    // Any other name does nothing, and the action returns null.
                    default:
                        break;
                }
        }catch (Exception e){
            e.printStackTrace();
            logger.error(e.getMessage());
            // The failure is reported on the workflow, and the exception is still rethrown to the
            // caller.
            this.handleError(workflow, state, "Error: " + e.getMessage(), false);
            throw e;
        }
        return response;
    }

    public Map<String, Object> resolveFunctionParams(Workflow workflow){
        Map<String, Object> params = this.functionParams;
        // Called once per dispatch, so the routines see values taken from the workflow at
        // execution time.
        Map<String, Object> resolvedParams = DynamicParamExtractor.resolveMap(params, workflow);
        return resolvedParams;
    }

    public JSONObject getCrmDataFromFunctionParams(Map<String, Object> resolvedFunctionParams) {
        JSONObject crmData = new JSONObject();
        try{
            // crm_data may be JSON text, which is parsed, or an object, which is cast. If parsing
            // or the cast throws, the error is logged and the empty object created above is
            // returned. If the key is absent, the cast of null gives null, which extractMacAddress
            // checks for.
            Object crmDataObj = resolvedFunctionParams.get("crm_data");
            if(crmDataObj instanceof String){
                crmData = JsonUtil.parseToJsonObject(String.valueOf(crmDataObj));
            }else {
                crmData = (JSONObject) crmDataObj;
            }
        } catch (Exception e) {
            logger.error("Error while getting CRM Data from Function Params. Error: ", e.getMessage());
            e.printStackTrace();
        }
        return crmData;
    }

    public String extractMacAddress(Workflow workflow, Map<String, Object> resolvedFunctionParams) {
        JSONObject crmData = getCrmDataFromFunctionParams(resolvedFunctionParams);
        String macAddress = null;
        if(crmData != null){
            try{
                macAddress = MacAddressExtractor.extractMacAddress(workflow, crmData);
                // A null or empty address is turned into an exception so that it takes the failure
                // path below.
                if(!Util.isNotNullOrEmpty(macAddress)){
                    logger.info("No Mac Address found. Exiting...");
                    throw new Exception("No Mac Address found.");
                }
                LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(),"MAC Address: " + macAddress);
                logger.info("Mac Address extracted: " , macAddress);
            }catch (Exception e){
                // The failure never reaches execute: the UI gets the message with code 500, the
                // workflow is marked ERRORED, failAllStates runs and the state is saved, and the
                // missing address is still returned.
                logger.info("Error while getting mac address. Error: ", e.getMessage());
                LogHandler.sendLogMessageToUI(workflow.getWorkflowDataStore(), e.getMessage(), true, 500);
                workflow.getStateMachine().setCurrentExecutionState("ERRORED");
                workflow.failAllStates();
                workflow.saveWorkflowState();
            }
        } else{
            logger.info("Unable to get MAC Address because webhook payload is null or empty.");
        }
        return macAddress;
    }

    // Function: Convert to Array
    public String convertToArray(Workflow workflow, Map<String, Object> resolvedFunctionParams) throws Exception {
        String response = null;
        try{
            Object value;
            // String.valueOf turns a missing key into the text null before it is looked up in the
            // workflow.
            String sourceMapping = String.valueOf(resolvedFunctionParams.get("source_mapping"));
            String extractedVal = DynamicParamExtractor.fetchDynamicParam(workflow , sourceMapping);

            if(Util.isNullOrEmpty(extractedVal)){
                // execute reports and rethrows this, like every failure in this routine.
                throw new Exception("Could not extract object defined in source mapping: " + sourceMapping);
            }

            // This first parse is kept only as the fallback that is returned when the converted
            // value below ends up null.
            Object parsedValue = JsonUtil.parseToJson(extractedVal);

            value = JsonUtil.parseToJson(extractedVal);
            logger.info("Value instanceof:", value.getClass());
            if(value != null && value instanceof JsonArray){
                // A Gson array is first converted to a json-simple array, so both array kinds go
                // through the same JsonFlattener call.
                value = GsonToJsonSimpleConverter.convertGsonArrayToSimpleArray((JsonArray) value);
                logger.info("Converting GSON Array to KEY VAL Pairs.");
                value = JsonFlattener.convertJsonArrayToKeyValPairs((JSONArray) value);
            }else if(value != null && value instanceof JSONArray){
                logger.info("Converting JSON Array to Key Val Pairs.");
                value = JsonFlattener.convertJsonArrayToKeyValPairs((JSONArray) value);
            }

            // Non-array values, such as an object or a plain value, skip the conversion and are
            // returned as their string form.
            if(value != null){
                response = String.valueOf(value);
            } else {
                if(parsedValue != null){
                    response = String.valueOf(parsedValue);
                }
                logger.error("Could not extract object defined in source mapping: ", sourceMapping);
            }

        } catch (Exception e) {
            logger.error("Error while converting to array. Error: ", e.getMessage());
            e.printStackTrace();
            // the action fails instead of going on without its result
            throw e;
        }
        return response;
    }
}
