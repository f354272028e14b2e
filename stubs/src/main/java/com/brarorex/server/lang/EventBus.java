/* Stands in for the host application server: the host's event bus, handing on to Guava's (delivery is synchronous). */
package com.brarorex.server.lang;

public class EventBus {

    private final com.google.common.eventbus.EventBus bus = new com.google.common.eventbus.EventBus("host");

    public void register(Object listener) {
        bus.register(listener);
    }

    public void unregister(Object listener) {
        bus.unregister(listener);
    }

    public void post(Object event) {
        bus.post(event);
    }
}
