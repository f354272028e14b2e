/*
 * Wraps a service implementation object in a JAX-WS SpringService, then binds that service to a
 * URL as a SpringBinding; the result of wrap is meant to be passed to bind.
 */
package com.brarorex.device.web.config;

import com.sun.xml.ws.transport.http.servlet.SpringBinding;

import org.jvnet.jax_ws_commons.spring.SpringService;

public final class SpringWebServices {

  private SpringWebServices() {
  }

  public static SpringService wrap(final Object serviceImpl) {
    final SpringService service = new SpringService();
    service.setBean(serviceImpl);
    return service;
  }

  public static SpringBinding bind(final String url, final SpringService springService) throws Exception {
    final SpringBinding springBinding = new SpringBinding();
    springBinding.setUrl(url);
    // getObject builds the endpoint from the bean set in wrap, and any failure it raises
    // propagates out of bind.
    springBinding.setService(springService.getObject());
    return springBinding;
  }
}
