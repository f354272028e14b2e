/*
 * Writes OpenAPI request and response XML to a separate rolling `OpenAPI.log` in the server logs
 * folder. `logOpenAPI` skips blank payloads and runs only at debug level. On first use it attaches
 * its own log4j2 appender, with rollover limits taken from the server log appender. For each
 * payload it puts the client address and a message name, taken from the XML, into the MDC for the
 * layout pattern. It then writes the payload after renaming namespace prefixes, masking passwords
 * and adding an XML declaration.
 */
package com.brarorex.device.web.konica;

import biz.papercut.pcng.util.LoggerSupplier;

import com.google.common.annotations.VisibleForTesting;
import com.brarorex.server.lang.helper.LogUtil;
import com.brarorex.server.lang.service.ServerConfig;

import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.CompositeTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.appender.rolling.TriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
/** Helper to write the OpenAPI channel log on debug level only as <code>OpenAPI.log</code> */
public class OpenAPILogger {
    private static final LoggerSupplier LOGGER_SUPPLIER = new LoggerSupplier(LoggerFactory.getLogger(OpenAPILogger.class));
    /**
     * Tab-separated line: a timestamp, the fixed fields M and PaperCut, the MDC values `ipAddress`
     * and `messageName`, then the message.
     */
    private static final String OPENAPI_PATTERN = "%d{yyyy/MM/dd_HH:mm:ss:SSS}\tM\tPaperCut\t%X{ipAddress}\t%X{messageName}\t%m%n";
    private static final String OPENAPI_LOG = "OpenAPI.log";

    @VisibleForTesting
    static Logger getLogger() {
        return LoggerSupplier.getLogger(LOGGER_SUPPLIER);
    }

    /**
     * Must match the whole input; the greedy leading `.*` makes it pick the last closing tag whose
     * local name contains "Ext". For example, `<S:Body>…</ns2:FooExt></S:Body>` gives "FooExt".
     */
    private static final Pattern MESSAGE_NAME = Pattern.compile(".*</[\\S]*?:(.*Ext[\\S]*?)>.*");
    private static final String UNKNOWN_REQUEST = "UnknownRequest";

    private static final String XML_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

    private final ServerConfig serverConfig;

    /**
     * Synchronized so that concurrent first calls cannot both see no appenders and each attach
     * one. Once this logger has any appender, the method returns at once.
     */
    private synchronized void addLogAppenderIfRequired() {
        final LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
        final Configuration config = ctx.getConfiguration();
        if (!ctx.getLogger(OpenAPILogger.class.getName()).getAppenders().isEmpty()) {
            return;
        }

        // The rolling policy is copied over from the server log appender.
        ctx.getLogger(OpenAPILogger.class.getName()).setAdditive(false);

        // When log level reaches this part of the program, log level has already passed check for debug
        // only. So set level here to ensure all logs are sent to appender created below.
        ctx.getLogger(OpenAPILogger.class.getName()).setLevel(Level.ALL);

        // Defaults used when there is no server log appender: 10 backups of 1024 × 1024 =
        // 1,048,576 bytes each.
        int maxBackupIndex = 10;
        long maxFileSize = 1024 * 1024L;

        final RollingFileAppender rollingFileAppender = LogUtil.getServerLogFileAppender();
        if (rollingFileAppender != null) {
            // This cast requires the server appender's rollover strategy to be a
            // `DefaultRolloverStrategy`.
            final DefaultRolloverStrategy strategy =
                    (DefaultRolloverStrategy)
                            rollingFileAppender.getManager()
                                    .getRolloverStrategy();
            maxBackupIndex = strategy.getMaxIndex();

            final TriggeringPolicy policy = rollingFileAppender.getTriggeringPolicy();
            // If the policy is neither size-based nor a composite containing a size-based policy,
            // the 1 MiB default stays.
            if (policy instanceof SizeBasedTriggeringPolicy) {
                maxFileSize = ((SizeBasedTriggeringPolicy) policy).getMaxFileSize();
            } else if (policy instanceof CompositeTriggeringPolicy) {
                // Use the first size-based trigger policy found
                for (final TriggeringPolicy subPolicy :
                        ((CompositeTriggeringPolicy) policy).getTriggeringPolicies()) {
                    if (subPolicy instanceof SizeBasedTriggeringPolicy) {
                        maxFileSize = ((SizeBasedTriggeringPolicy) subPolicy).getMaxFileSize();
                        break;
                    }
                }
            }
        }

        // The target file is `OpenAPI.log` joined to the server logs folder.
        Appender appender = LogUtil.createAppender(
                "OpenAPI", config, maxBackupIndex, maxFileSize,
                OPENAPI_PATTERN, FilenameUtils.concat(serverConfig.getServerLogsDir(), OPENAPI_LOG));
        // The appender is started before it is attached, so no event reaches it while it is
        // stopped.
        appender.start();
        ctx.getLogger(OpenAPILogger.class.getName()).addAppender(appender);
    }

    @Autowired
    public OpenAPILogger(final ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    public void logOpenAPI(final String ipAddress, final String payload) {
        // The blank check comes first, so empty payloads never create the appender.
        if (StringUtils.isNotBlank(payload) && getLogger().isDebugEnabled()) {
            addLogAppenderIfRequired();

            try {
                // A null address is logged as "Unknown", and a payload without a matching tag gets
                // "UnknownRequest".
                MDC.put("ipAddress", Objects.requireNonNullElse(ipAddress, "Unknown"));
                MDC.put("messageName", getOpenAPIMessage(payload).orElse(UNKNOWN_REQUEST));
                getLogger().debug(prepareOpenAPICompatiblePayload(payload));
            } finally {
                // `MDC.clear` removes every MDC entry on this thread, including any set by the
                // caller, not just the two set above.
                MDC.clear();
            }
        }
    }

    private static String prepareOpenAPICompatiblePayload(final String payload) {
        final String message = convertToOpenAPISDKMessage(payload);
        // Tests the input payload; the rewrites never touch a leading `<?xml`, so a declaration is
        // added only when the payload has none.
        return StringUtils.startsWith(payload, "<?xml") ? message : XML_HEADER + message;
    }

    /**
     * The `encodingStyle` attribute is added only to an `<S:Envelope>` tag that has no attributes.
     * The `S` prefix then becomes `e`, and each `<Password>` element's content is masked.
     */
    private static String convertToOpenAPISDKMessage(final String payload) {
        // Replace soap namespaces and mask passwords
        String xml =
                StringUtils.replace(payload, "<S:Envelope>", "<S:Envelope S:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">")
                        .replace("<S:", "<e:")
                        .replace("</S:", "</e:")
                        .replace("xmlns:S=", "xmlns:e=")
                        .replaceAll("<Password>.+</Password>", "<Password>***</Password>");
        // Prefix mapping depends on the message type: a payload naming `AppReq` or `AppRes` (any
        // case) maps ns2→me and ns3→m, and other payloads get the reverse. "ns2:" is replaced
        // first; this does not touch the declaration `xmlns:ns2=`, which has no colon after ns2,
        // so the declaration is renamed by the second replace.
        if (StringUtils.containsIgnoreCase(payload, "AppRes")
                || StringUtils.containsIgnoreCase(payload, "AppReq")) {
            xml =
                    xml.replace("ns2:", "me:")
                            .replace("xmlns:ns2", "xmlns:me")
                            .replace("ns3:", "m:")
                            .replace("xmlns:ns3", "xmlns:m");
        } else {
            xml =
                    xml.replace("ns2:", "m:")
                            .replace("xmlns:ns2", "xmlns:m")
                            .replace("ns3:", "me:")
                            .replace("xmlns:ns3", "xmlns:me");
            // For `DevRes` payloads, empty `UserName` and `Password` elements with an empty
            // default namespace are put before every `<Version>` tag.
            if (StringUtils.containsIgnoreCase(payload, "DevRes")) {
                xml =
                        xml.replace(
                                "<Version>",
                                "<UserName xmlns=\"\"/><Password xmlns=\"\"/><Version xmlns=\"\">");
            }
        }
        return xml;
    }

    private static Optional<String> getOpenAPIMessage(final String payload) {
        // Line breaks are removed first because `.` does not match line terminators, and `matches`
        // needs the whole string.
        return extractByRegex(StringUtils.remove(StringUtils.remove(payload, '\n'), '\r'), MESSAGE_NAME, 1);
    }

    private static Optional<String> extractByRegex(
            final String string, final Pattern pattern, final int group) {
        final Matcher matcher = pattern.matcher(string);
        if (matcher.matches()) {
            return Optional.of(matcher.group(group));
        }
        return Optional.empty();
    }
}
