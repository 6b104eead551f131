/*
 * Holds one connector's settings: an id, a flag, a websocket connection id, a hostname and a port,
 * with the port kept as text. A connector is built either from those values or from a JSON object.
 * toJSON writes the same five keys back, so its output can be read in again by the JSON
 * constructor or by getConnectorsFromJson. getConnectorById then finds one connector in such a
 * list. The isCloudSaws and setCloudSaws accessors read and write the same flag that is stored
 * under the is_on_prem_saws key.
 */
package com.tordetro.rule;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class Connector {

    private String connectorId;
    private boolean isOnPremSaws;
    private String websocketConnId;
    private String sawsHostname;
    private String sawsPort;

    public Connector(String connectorId, boolean isOnPremSaws, String websocketConnId, String sawsHostname, String sawsPort) {
        this.connectorId = connectorId;
        this.isOnPremSaws = isOnPremSaws;
        this.websocketConnId = websocketConnId;
        this.sawsHostname = sawsHostname;
        this.sawsPort = sawsPort;
    }

    /**
     * String.valueOf turns a missing key into the text "null" rather than a null reference. The
     * flag is true only when the value's text equals "true", ignoring case, so a missing key or
     * any other value gives false.
     */
    public Connector(JSONObject connectorDetails) {
        this.connectorId = String.valueOf(connectorDetails.get("connector_id"));
        this.isOnPremSaws = Boolean.parseBoolean(String.valueOf(connectorDetails.get("is_on_prem_saws")));
        this.websocketConnId = String.valueOf(connectorDetails.get("websocket_conn_id"));
        this.sawsHostname = String.valueOf(connectorDetails.get("saws_hostname"));
        this.sawsPort = String.valueOf(connectorDetails.get("saws_port"));
    }

    public String getSawsHostname() {
        return sawsHostname;
    }

    public void setSawsHostname(String sawsHostname) {
        this.sawsHostname = sawsHostname;
    }

    public String getSawsPort() {
        return sawsPort;
    }

    public void setSawsPort(String sawsPort) {
        this.sawsPort = sawsPort;
    }

    public String getConnectorId() {
        return connectorId;
    }

    public void setConnectorId(String connectorId) {
        this.connectorId = connectorId;
    }

    public boolean isCloudSaws() {
        return isOnPremSaws;
    }

    public void setCloudSaws(boolean cloudSaws) {
        isOnPremSaws = cloudSaws;
    }

    public String getWebsocketConnId() {
        return websocketConnId;
    }

    public void setWebsocketConnId(String websocketConnId) {
        this.websocketConnId = websocketConnId;
    }

    /**
     * Reads each element with the same conversions as the JSON constructor and keeps the array's
     * order. An empty array gives an empty list. An element that is not a JSONObject throws
     * ClassCastException.
     */
    public static List<Connector> getConnectorsFromJson(JSONArray connectorsJson) {
        List<Connector> connectors = new ArrayList<>();
        for (Object connectorObj : connectorsJson) {
            JSONObject connectorDetails = (JSONObject) connectorObj;

            String connectorId = String.valueOf(connectorDetails.get("connector_id"));
            String sawsHostname = String.valueOf(connectorDetails.get("saws_hostname"));
            String sawsPort = String.valueOf(connectorDetails.get("saws_port"));
            Boolean isOnPremSaws = Boolean.parseBoolean(String.valueOf(connectorDetails.get("is_on_prem_saws")));
            String websocketConnId = String.valueOf(connectorDetails.get("websocket_conn_id"));

            Connector connector = new Connector(connectorId, isOnPremSaws, websocketConnId, sawsHostname, sawsPort);
            connectors.add(connector);
        }
        return connectors;
    }

    /**
     * Returns the first connector whose id matches, ignoring case, or null when none does. Every
     * connector in the list must have a non-null id, since equalsIgnoreCase is called on it.
     */
    public static Connector getConnectorById(String connectorId, List<Connector> connectors) {
        Connector requiredConnector = null;
        for (Connector connector : connectors) {
            if (connector.getConnectorId().equalsIgnoreCase(connectorId)) {
                requiredConnector = connector;
                break;
            }
        }
        return requiredConnector;
    }

    /**
     * The flag is stored as a Boolean, which the constructor reads back through its text. An id
     * that was read as the text "null" is written back as that text, not as JSON null.
     */
    public JSONObject toJSON() {
        JSONObject connectorJson = new JSONObject();
        connectorJson.put("connector_id", connectorId);
        connectorJson.put("is_on_prem_saws", isOnPremSaws);
        connectorJson.put("websocket_conn_id", websocketConnId);
        connectorJson.put("saws_hostname", sawsHostname);
        connectorJson.put("saws_port", sawsPort);
        return connectorJson;
    }
}
