package com.brarorex.device.web.hp;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletRegistration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Hp
@Component
@Profile("!test")
public final class HpInitializer {
    private static final Logger logger = LoggerFactory.getLogger(HpInitializer.class);

    private final ServletContext servletContext;

    @Autowired
    public HpInitializer(final ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * The Servlet API lets addMapping run only before the servlet context finishes initialising,
     * so this must happen during startup.
     */
    @PostConstruct
    public void init() {
        logger.info("HP OXP device init...");
        registerWsSpringServletMapping();
    }

    private void registerWsSpringServletMapping() {
        // Returns null if no servlet of that name has been registered, and the next line would
        // then throw.
        ServletRegistration reg = servletContext.getServletRegistration("cxfHpOxpd");
        reg.addMapping("/device-web/hp-ws/*");

        logger.debug("New servlet mapping added, servlet name: {}, URL mapping: {}",
                "cxfHpOxpd", "/device-web/hp-ws/*");
    }
}
