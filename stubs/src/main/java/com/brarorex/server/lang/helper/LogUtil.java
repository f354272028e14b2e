/* Stands in for the host application server: its logging helpers (log4j 2 appenders, SOAP fault logging). */
package com.brarorex.server.lang.helper;

import jakarta.xml.soap.Detail;
import jakarta.xml.ws.soap.SOAPFaultException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.layout.PatternLayout;
import org.slf4j.Logger;

import javax.annotation.Nullable;

public final class LogUtil {

    private LogUtil() {
    }

    /** A rolling file appender (not yet started): files of at most maxFileSize bytes, maxBackupIndex of them kept. */
    public static Appender createAppender(String name, Configuration config, int maxBackupIndex, long maxFileSize,
                                          String pattern, String fileName) {
        return RollingFileAppender.newBuilder()
                .setName(name)
                .setConfiguration(config)
                .withFileName(fileName)
                .withFilePattern(fileName + ".%i")
                .setLayout(PatternLayout.newBuilder().withPattern(pattern).withConfiguration(config).build())
                .withPolicy(SizeBasedTriggeringPolicy.createPolicy(String.valueOf(maxFileSize)))
                .withStrategy(DefaultRolloverStrategy.newBuilder().withMax(String.valueOf(maxBackupIndex))
                        .withConfig(config).build())
                .build();
    }

    /** The rolling file appender of the server log (the first of the configuration); null when it has none. */
    @Nullable
    public static RollingFileAppender getServerLogFileAppender() {
        LoggerContext context = (LoggerContext) LogManager.getContext(false);
        for (Appender appender : context.getConfiguration().getAppenders().values()) {
            if (appender instanceof RollingFileAppender rolling) {
                return rolling;
            }
        }
        return null;
    }

    /** Logs the message (formatted with the arguments), with the fault's code, text and detail for a SOAP fault. */
    public static void logSOAPFaultException(String message, Exception exception, Logger logger, Object... args) {
        String text = args.length == 0 ? message : String.format(message, args);
        if (exception instanceof SOAPFaultException fault && fault.getFault() != null) {
            Detail detail = fault.getFault().getDetail();
            logger.error("{} - SOAP fault {}: {}{}", text, fault.getFault().getFaultCode(),
                    fault.getFault().getFaultString(), detail == null ? "" : " (" + detail.getTextContent() + ")",
                    exception);
        } else {
            logger.error("{}: {}", text, exception.getMessage(), exception);
        }
    }
}
