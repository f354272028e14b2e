/*
 * Stands in for the host application server: the host services the program's components are
 * given, as beans of the root web application context. All of them share one HostData, loaded from
 * the host data file when the context starts.
 */
package com.brarorex.server.host;

import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.device.session.EmbeddedSessionService;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.service.ConfigManager;
import com.brarorex.server.lang.service.TransactionHelper;
import com.brarorex.server.lang.service.UserManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;

@Configuration
@org.springframework.context.annotation.Import(HostLifecycleConfig.class)
public class HostServicesConfig {

    @Bean
    public HostData hostData() {
        return HostData.load();
    }

    @Bean
    public ExtDeviceTypeRegistry extDeviceTypeRegistry() {
        return new ExtDeviceTypeRegistry();
    }

    @Bean
    public ExtDeviceAPI extDeviceAPI(HostData hostData, ExtDeviceTypeRegistry registry) {
        return new ExtDeviceAPI(hostData, registry);
    }

    @Bean
    public ExtDeviceReleaseAPI extDeviceReleaseAPI(HostData hostData, ExtDeviceAPI extDeviceAPI) {
        return new ExtDeviceReleaseAPI(hostData, extDeviceAPI);
    }

    @Bean
    public EmbeddedSessionService embeddedSessionService(HostData hostData) {
        return new EmbeddedSessionService(hostData);
    }

    @Bean
    public ConfigManager configManager(HostData hostData) {
        return new ConfigManager(hostData);
    }

    @Bean
    public UserManager userManager(HostData hostData) {
        return new UserManager(hostData);
    }

    @Bean
    public TransactionHelper transactionHelper() {
        return new TransactionHelper();
    }

    @Bean
    public EventBus eventBus() {
        return new EventBus();
    }

    /** The stand-in keeps its state in memory, so a transaction has nothing to begin, commit or roll back. */
    @Bean
    public PlatformTransactionManager transactionManager() {
        return new AbstractPlatformTransactionManager() {
            @Override
            protected Object doGetTransaction() {
                return new Object();
            }

            @Override
            protected void doBegin(Object transaction, TransactionDefinition definition) {
            }

            @Override
            protected void doCommit(DefaultTransactionStatus status) {
            }

            @Override
            protected void doRollback(DefaultTransactionStatus status) {
            }
        };
    }

    // --- ricoh ---
    @Bean
    public com.brarorex.server.lang.ext.device.ExtDeviceTypeUpgradeRegistry extDeviceTypeUpgradeRegistry() {
        return new com.brarorex.server.lang.ext.device.ExtDeviceTypeUpgradeRegistry();
    }

    @Bean
    public com.brarorex.server.lang.service.SystemDefaultLocaleManager systemDefaultLocaleManager(HostData hostData) {
        return new com.brarorex.server.lang.service.SystemDefaultLocaleManager(hostData);
    }

    @Bean
    public com.brarorex.server.lang.service.UserLocaleManager userLocaleManager() {
        return new com.brarorex.server.lang.service.UserLocaleManager();
    }

    @Bean
    public com.brarorex.server.lang.service.DeviceUtilities deviceUtilities(HostData hostData, ExtDeviceTypeRegistry registry) {
        return new com.brarorex.server.lang.service.DeviceUtilities(hostData, registry);
    }

    @Bean
    public biz.papercut.pcng.ext.device.ExtDeviceIntegrationAPI extDeviceIntegrationAPI(HostData hostData) {
        return new biz.papercut.pcng.ext.device.ExtDeviceIntegrationAPI(hostData);
    }

    @Bean
    public biz.papercut.pcng.server.ServerConfig serverConfig(com.brarorex.server.lang.service.ServerConfig bootstrapConfig) {
        return new biz.papercut.pcng.server.ServerConfig(bootstrapConfig);
    }

    @Bean
    public biz.papercut.pcng.service.ConfigManager legacyConfigManager(HostData hostData) {
        return new biz.papercut.pcng.service.ConfigManager(hostData);
    }

    @Bean
    public com.brarorex.server.lang.helper.WebContentUtil webContentUtil() {
        return new com.brarorex.server.lang.helper.WebContentUtil();
    }

    /**
     * The host's HTTP client for device modules, one builder per user. The system property
     * "printer.port-map" ("443=20443,...") sends a connection to a printer's fixed port to another
     * port of the same address, which is how tries and tests reach stand-in printers on 127.0.0.1.
     */
    @Bean
    @org.springframework.context.annotation.Scope("prototype")
    public okhttp3.OkHttpClient.Builder okHttpClientBuilder() {
        return new okhttp3.OkHttpClient.Builder().socketFactory(new PortMappingSocketFactory());
    }

    static final class PortMappingSocketFactory extends javax.net.SocketFactory {

        /**
         * Unlike the JDK's default socket factory, which connects to the address it is given, this
         * factory first passes every connect target through the port map, which is read again on
         * each call. With "443=20443,80=20080", a printer's port 443 becomes 20443 at the same
         * address, and port 8443 is left as it is. Only the first pair that matches is used. A
         * pair that is not exactly two parts is skipped. A right-hand side that is not a number
         * makes parseInt throw NumberFormatException during connect.
         */
        static java.net.SocketAddress mapped(java.net.SocketAddress address) {
            if (address instanceof java.net.InetSocketAddress inet) {
                for (String pair : System.getProperty("printer.port-map", "").split(",")) {
                    String[] ports = pair.split("=");
                    if (ports.length == 2 && ports[0].trim().equals(String.valueOf(inet.getPort()))) {
                        return new java.net.InetSocketAddress(inet.getAddress(), Integer.parseInt(ports[1].trim()));
                    }
                }
            }
            return address;
        }

        @Override
        public java.net.Socket createSocket() {
            return new java.net.Socket() {
                @Override
                public void connect(java.net.SocketAddress endpoint, int timeout) throws java.io.IOException {
                    super.connect(mapped(endpoint), timeout);
                }
            };
        }

        @Override
        public java.net.Socket createSocket(String host, int port) throws java.io.IOException {
            return createSocket(java.net.InetAddress.getByName(host), port);
        }

        @Override
        public java.net.Socket createSocket(String host, int port, java.net.InetAddress localHost, int localPort)
                throws java.io.IOException {
            return createSocket(java.net.InetAddress.getByName(host), port, localHost, localPort);
        }

        @Override
        public java.net.Socket createSocket(java.net.InetAddress host, int port) throws java.io.IOException {
            java.net.Socket socket = createSocket();
            socket.connect(new java.net.InetSocketAddress(host, port));
            return socket;
        }

        @Override
        public java.net.Socket createSocket(java.net.InetAddress host, int port, java.net.InetAddress localHost,
                                            int localPort) throws java.io.IOException {
            java.net.Socket socket = createSocket();
            socket.bind(new java.net.InetSocketAddress(localHost, localPort));
            socket.connect(new java.net.InetSocketAddress(host, port));
            return socket;
        }
    }

    // --- sharp ---
    /**
     * The host's processor of @Resource and friends: a web service's WebServiceContext is given by the
     * SOAP runtime that publishes the service, not by the context.
     */
    @Bean(name = org.springframework.context.annotation.AnnotationConfigUtils.COMMON_ANNOTATION_PROCESSOR_BEAN_NAME)
    public static org.springframework.context.annotation.CommonAnnotationBeanPostProcessor commonAnnotationProcessor() {
        org.springframework.context.annotation.CommonAnnotationBeanPostProcessor processor =
                new org.springframework.context.annotation.CommonAnnotationBeanPostProcessor();
        processor.ignoreResourceType("jakarta.xml.ws.WebServiceContext");
        return processor;
    }
}
