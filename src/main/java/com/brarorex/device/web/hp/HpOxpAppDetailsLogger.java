/*
 * Writes the names of apps found on a device to a dedicated log file in the server's logs
 * directory. The first log call attaches an appender to this class's own Log4j logger and turns
 * additivity off, so these lines reach only that file. Later calls find the appender already
 * present and skip setup. The device id and name reach the line pattern through the SLF4J MDC,
 * which is cleared once the line is written.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.lang.helper.LogUtil;
import com.brarorex.server.lang.service.ServerConfig;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Hp
@Component
public class HpOxpAppDetailsLogger {

    private static final Logger logger = LoggerFactory.getLogger(HpOxpAppDetailsLogger.class);

    private static final String INSTALLED_APPS_LOG_FILE = "hp-oxp-installed-apps.log";
    /**
     * 25 << 20 is 25 times 1,048,576, which is 26,214,400 bytes or 25 MiB.
     */
    private static final long MAX_FILE_SIZE_BYTES = 25 << 20;
    private static final int MAX_BACKUP_INDEX = 5;
    private static final String LOG_PATTERN = "%d{yyyy-MM-dd HH:mm:ss,SSS}, Device Id: %X{deviceId}, Device Name: %X{deviceName}, Applications: %m%n";

    private final ServerConfig serverConfig;

    @Autowired
    public HpOxpAppDetailsLogger(final ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public void log(final long deviceId, final String deviceName, final List<HpDeviceAppDetails> appDetailsList) {
        // An empty list returns before the appender is set up, and nothing is logged.
        if (appDetailsList.isEmpty()) {
            return;
        }

        addLogAppenderIfRequired();

        List<String> appNames = appDetailsList.stream().map(HpDeviceAppDetails::getAppName).collect(Collectors.toList());

        try {
            MDC.put("deviceId", Long.toString(deviceId));
            MDC.put("deviceName", deviceName);
            logger.info("{}", appNames);
        } finally {
            // Clears every MDC entry on this thread, including any the caller had set.
            MDC.clear();
        }
    }

    /**
     * Synchronized so that two threads cannot both find no appender and each attach one.
     */
    private synchronized void addLogAppenderIfRequired() {
        LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        Configuration config = ctx.getConfiguration();

        if (!ctx.getLogger(HpOxpAppDetailsLogger.class.getName()).getAppenders().isEmpty()) {
            return;
        }

        org.apache.logging.log4j.core.Logger hpLogger = ctx.getLogger(HpOxpAppDetailsLogger.class.getName());
        hpLogger.setAdditive(false);
        hpLogger.setLevel(Level.ALL);

        Appender appender = LogUtil.createAppender("HpOxp", config, MAX_BACKUP_INDEX,
                MAX_FILE_SIZE_BYTES, LOG_PATTERN, FilenameUtils.concat(serverConfig.getServerLogsDir(), INSTALLED_APPS_LOG_FILE));
        appender.start();

        hpLogger.addAppender(appender);
    }
}
