/*
 * Checks that the program's start puts a Spring root web application context into the servlet
 * context. It also checks that the device-web and device-api servlets each run their own context
 * whose parent is that same root.
 */
package com.brarorex.server.host;

import org.junit.jupiter.api.Test;
import org.springframework.web.context.WebApplicationContext;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

class StartTest extends StartedProgram {

    @Test
    void bothServletsRunOnTheRootContext() {
        Object root = servletContext().getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
        assertNotNull(root);
        for (String servlet : new String[] {"device-web", "device-api"}) {
            // FrameworkServlet publishes its own context under this prefix plus the servlet name,
            // so null means no servlet of that name started.
            WebApplicationContext context = (WebApplicationContext) servletContext()
                    .getAttribute("org.springframework.web.servlet.FrameworkServlet.CONTEXT." + servlet);
            assertNotNull(context, servlet);
            // assertSame requires the one root object itself, not an equal one.
            assertSame(root, context.getParent(), servlet);
        }
    }
}
