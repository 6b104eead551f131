package com.tordetro.schedule;

import com.tordetro.initializer.EmbeddedJetty;
import com.tordetro.logger.CustomLogger;
import com.tordetro.util.DateUtil;
import com.tordetro.util.FileUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Scheduler which is used to schedule the reboot of the embedded jetty server at the configured time.
 *
 * We will get the scheduled time from the "reboot.time" property with this format HH:mm.
 * Example : "01:10" -> reboot the server at 1.10am local time.
 *
 */
@Component
public class RebootScheduler {

    private static final CustomLogger logger = CustomLogger.getLogger(RebootScheduler.class);

    /**
     * Scheduler which runs every 30 sec to check whether the system time is the reboot time (01:00 by default) and flags the reboot accordingly.
     */
    @Scheduled(fixedDelay = 30000, initialDelay = 120000)
    public void schedule() {
        // The first check comes two minutes after startup, so a restart within the reboot minute
        // does not flag another reboot.
        scheduleReboot();
    }

    private void scheduleReboot() {
        try {

            if(isRebootTime()) {
                // This class only sets the flag and never clears it.
                EmbeddedJetty.SCHEDULE_REBOOT = true;
            }
        } catch (Exception e) {
            logger.error("Exception", e);
        }
    }

    /**
     * Get the reboot time from the properties and checks whether the current time
     * is equal to it after parsing both by the format HH:mm.
     * @return true if the current time equals the configured reboot time (01:00 by default).
     * @throws Exception
     */
    private boolean isRebootTime() throws Exception {

        String rebootTimeStr = FileUtil.getPropertyWithDefault("reboot.time", "01:00");
        SimpleDateFormat parser = new SimpleDateFormat("HH:mm");
        // Both strings are parsed with HH:mm, so equals compares hours and minutes only: "01:10"
        // matches every check from 01:10:00 to 01:10:59, which is up to two checks.
        Date rebootTime = parser.parse(rebootTimeStr);
        Date currentTime = parser.parse(DateUtil.getCurrentTimeInTwentyFourHourFormate());
        return currentTime.equals(rebootTime);
    }
}
