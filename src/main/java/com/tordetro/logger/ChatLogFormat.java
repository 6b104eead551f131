/*
 * Preset of the base log metadata formatter whose context defaults to chat, with its JSON output
 * coming unchanged from the base class.
 */
package com.tordetro.logger;

public class ChatLogFormat extends LogFormat {

    public ChatLogFormat() {
        super();
        this.logType = "chat";
    }

    @Override
    public String getFormatString() {
        String logFormat = "<logs_metaInfo> %s:source#%s_%s:execution_id#%s </logs_metaInfo>";
        return logFormat;
    }

    @Override
    public String getFormattedLog() {
        return super.getFormattedLog();
    }
}
