/*
 * Stands in for the host application server: the start of the program. The real host is the
 * maker's own application server and not to be had; this class does the host's part and no more.
 * It starts an embedded Tomcat on 127.0.0.1 (port from the system property "backend.port",
 * default 8080, context path ""), registers the host's named filters, runs the program's
 * WebApplicationInitializers and builds the root web application context with the host
 * stand-in services; and on the host data's SSL port ("server.ssl-port") over HTTPS with the host's
 * key store (ServerKeyStore).
 */
package com.brarorex.server.host;

import com.brarorex.server.lang.WebAppDefinitions;
import jakarta.servlet.Filter;
import jakarta.servlet.ServletContainerInitializer;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletContextEvent;
import jakarta.servlet.ServletContextListener;
import jakarta.servlet.ServletException;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;
import org.springframework.core.type.filter.AssignableTypeFilter;
import org.springframework.stereotype.Controller;
import org.springframework.web.WebApplicationInitializer;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public final class HostServer {

    private static final Logger logger = LoggerFactory.getLogger(HostServer.class);

    /** The address the program listens on: this machine only. */
    public static final String ADDRESS = "127.0.0.1";

    private HostServer() {
    }

    public static void main(String[] args) throws Exception {
        Tomcat tomcat = start(Integer.getInteger("backend.port", 8080));
        tomcat.getServer().await();
    }

    /** Starts the program on the given port (0: any free port) and returns the running container. */
    public static Tomcat start(int port) throws Exception {
        File base = Files.createTempDirectory("back-end").toFile();
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(base.getAbsolutePath());
        tomcat.setHostname(ADDRESS);
        tomcat.setPort(port);
        tomcat.getConnector().setProperty("address", ADDRESS);
        Context context = tomcat.addContext("", base.getAbsolutePath());
        // the program's classes are those that loaded this class (Maven's class path)
        context.setParentClassLoader(HostServer.class.getClassLoader());
        // --- hp ---
        // a multipart body as the host's own container treats it (MultipartBodyFilter): the HP scan
        // receiver asks for the parts a printer posts, the Sharp scan upload reads the stream
        context.setAllowCasualMultipartParsing(true);
        context.addServletContainerInitializer((classes, servletContext) -> servletContext
                .addFilter("multipart-body", new MultipartBodyFilter()).addMappingForUrlPatterns(null, false, "/*"), null);
        context.addServletContainerInitializer(new HostInitializer(), null);
        tomcat.init();
        // the host knows the port it answers on (ServerConfig reads it) before devices register
        System.setProperty("backend.port", String.valueOf(tomcat.getConnector().getLocalPort()));
        tomcat.start();
        if (tomcat.getConnector().getState() != LifecycleState.STARTED) {
            tomcat.destroy();
            throw new IllegalStateException("Cannot listen on " + ADDRESS + ":" + port);
        }
        // the host also answers on its SSL port with its own key: printers are given https addresses on it
        int sslPort = new com.brarorex.server.lang.service.ServerConfig(HostData.current()).getServerSslPort();
        if (sslPort > 0) {
            biz.papercut.pcng.server.ServerKeyStore.getCertificates();
            Connector https = new Connector();
            https.setPort(sslPort);
            https.setProperty("address", ADDRESS);
            https.setScheme("https");
            https.setSecure(true);
            https.setProperty("SSLEnabled", "true");
            SSLHostConfig ssl = new SSLHostConfig();
            SSLHostConfigCertificate key = new SSLHostConfigCertificate(ssl, SSLHostConfigCertificate.Type.UNDEFINED);
            key.setCertificateKeystoreFile(biz.papercut.pcng.server.ServerKeyStore.keyStoreFile().getAbsolutePath());
            key.setCertificateKeystorePassword(biz.papercut.pcng.server.ServerKeyStore.password());
            key.setCertificateKeyAlias(biz.papercut.pcng.server.ServerKeyStore.ALIAS);
            ssl.addCertificate(key);
            https.addSslHostConfig(ssl);
            tomcat.getService().addConnector(https);
        }
        logger.info("Back end listening on http://{}:{}/", ADDRESS, tomcat.getConnector().getLocalPort());
        return tomcat;
    }

    /** The root context of the host: its services and the program's components. */
    @Configuration
    @ComponentScan(basePackages = "com.brarorex.device", excludeFilters = {
            @ComponentScan.Filter(Configuration.class),
            @ComponentScan.Filter(Controller.class),
            @ComponentScan.Filter(ControllerAdvice.class),
            // the device API's servlet context scans its own package
            @ComponentScan.Filter(type = FilterType.REGEX, pattern = "com\\.brarorex\\.device\\.api\\..*")})
    static class RootConfig {
    }

    static final class HostInitializer implements ServletContainerInitializer {

        @Override
        public void onStartup(Set<Class<?>> classes, ServletContext servletContext) throws ServletException {
            // 1. the host's filters that the program looks up by name
            for (WebAppDefinitions.ServerFilters filter : WebAppDefinitions.ServerFilters.values()) {
                servletContext.addFilter(filter.getFilterName(), (Filter) (request, response, chain) -> chain.doFilter(request, response));
            }
            // 2. the program's web application initializers (servlets, their contexts, filters)
            for (WebApplicationInitializer initializer : initializers()) {
                logger.info("Running {}", initializer.getClass().getName());
                initializer.onStartup(servletContext);
            }
            // 3. the root context, refreshed while the servlet context is still initialising
            AnnotationConfigWebApplicationContext root = new AnnotationConfigWebApplicationContext();
            root.getEnvironment().setActiveProfiles("applicationServer");
            root.register(HostServicesConfig.class, RootConfig.class);
            root.setServletContext(servletContext);
            root.refresh();
            servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root);
            servletContext.addListener(new ServletContextListener() {
                @Override
                public void contextDestroyed(ServletContextEvent event) {
                    root.close();
                }
            });
        }

        private static List<WebApplicationInitializer> initializers() throws ServletException {
            ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
            scanner.addIncludeFilter(new AssignableTypeFilter(WebApplicationInitializer.class));
            List<WebApplicationInitializer> initializers = new ArrayList<>();
            for (BeanDefinition definition : scanner.findCandidateComponents("com.brarorex.device")) {
                try {
                    initializers.add((WebApplicationInitializer) Class.forName(definition.getBeanClassName())
                            .getDeclaredConstructor().newInstance());
                } catch (ReflectiveOperationException e) {
                    throw new ServletException("Cannot create " + definition.getBeanClassName(), e);
                }
            }
            return initializers;
        }
    }

    // --- sharp ---
    static {
        // The host's JAX-WS runtime for the clients of printers' web services is the reference
        // implementation (the modules use its client features); CXF publishes the endpoints.
        System.setProperty("jakarta.xml.ws.spi.Provider", "com.sun.xml.ws.spi.ProviderImpl");
    }
}
