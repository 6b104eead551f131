/*
 * Wraps a Log4j logger so callers can pass any number of values, which each call joins with spaces
 * into one message. It also holds a LogFormat chosen from an execution-context string. The static
 * getLogger factories build instances. The log methods never read the held LogFormat; it is only
 * exposed through getLogFormat and updated through the setLogFormat overloads.
 */
package com.tordetro.logger;

import com.tordetro.util.Util;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.config.Configurator;
import org.json.simple.JSONObject;

public class CustomLogger {

    public Logger logger;
    private LogFormat logFormat;

    protected CustomLogger(Logger logger) {
        this.logger = logger;
        this.logFormat = getLogFormatFromLogType(null);
    }

    protected CustomLogger(Logger logger, String executionContext) {
        this.logger = logger;
        this.logFormat = getLogFormatFromLogType(executionContext);
    }

    /**
     * Swaps in a fresh subtype for the context before filling it, so values set on the earlier
     * format are dropped; executionId is passed ahead of sourceId.
     */
    protected void setLogFormat(String executionContext, String requestId, String sourceId, String executionId) {
        this.logFormat = getLogFormatFromLogType(executionContext);
        this.logFormat.setLogFormat(executionContext, executionId, sourceId);
    }

    /**
     * Fills the existing format in place without reselecting its subtype, so the subtype stays
     * whatever was chosen earlier.
     */
    public void setLogFormat(String executionContext, JSONObject payloadObj) {
        logFormat.setLogFormat(executionContext, payloadObj);
    }

    public LogFormat getLogFormat() {
        return this.logFormat;
    }

    /**
     * Matching is exact and case-sensitive: "chat" gives ChatLogFormat, while "Chat", any unknown
     * value, null or an empty string give a plain LogFormat.
     */
    protected LogFormat getLogFormatFromLogType(String executionType) {
        LogFormat logFormat = new LogFormat();
        if (Util.isNullOrEmpty(executionType)) {
            return logFormat;
        }
        
        switch (executionType) {
            case "scan":
                logFormat = new ScanLogFormat();
                break;
            case "chat":
                logFormat = new ChatLogFormat();
                break;
            case "rule":
                logFormat = new RuleLogFormat();
                break;
            default:
                break;
        }
        return logFormat;
    }

    public static CustomLogger getLogger(Class<?> loggerClass) {
        return new CustomLogger(LogManager.getLogger(loggerClass), null);
    }

    public static CustomLogger getLogger(Class<?> loggerClass, String executionContext) {
        return new CustomLogger(LogManager.getLogger(loggerClass), executionContext);
    }

    public static CustomLogger getLogger(String loggerName) {
        return new CustomLogger(LogManager.getLogger(loggerName));
    }

    /**
     * Changes the level in Log4j's configuration for this logger's name, so every logger sharing
     * that name is affected.
     */
    public void setLevel(Level level) {
        Configurator.setLevel(this.logger.getName(), level);
    }

    public void info(Object... messages) {
        String formattedMessage = formatLogMessage(messages);
        this.logger.info(formattedMessage);
    }

    public void debug(Object... messages) {
        String formattedMessage = formatLogMessage(messages);
        this.logger.debug(formattedMessage);
    }

    public void error(Object... messages) {
        String formattedMessage = formatLogMessage(messages);
        this.logger.error(formattedMessage);
    }

    public void warn(Object... messages) {
        String formattedMessage = formatLogMessage(messages);
        this.logger.warn(formattedMessage);
    }

    /**
     * Each value is appended and followed by one space, so info("a", 3) logs "a 3 " with a
     * trailing space, and a null argument shows as "null".
     */
    private String formatLogMessage(Object... messages) {
        StringBuilder formattedMessage = new StringBuilder();
        for (Object message : messages) {
            formattedMessage.append(message).append(" ");
        }
        return formattedMessage.toString();
    }
}
