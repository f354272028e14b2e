/*
 * Hands out SOAP client ports for the OpenAPI ClientService and reuses pre-built ports from a
 * static pool shared by every instance. The constructor loads the bundled WSDL once and installs a
 * handler chain on ports the service creates: a DotNetQuirksSOAPHandler, then a logging handler
 * that passes each message's XML and endpoint host to OpenAPILogger. getPort takes a pooled port
 * without locking. Only when the pool is empty does replenishPool lock, refill the pool with a
 * batch sized from the count of matching devices, and return a freshly made port.
 */
package com.brarorex.device.web.konica;

import biz.papercut.pcng.util.ApplicationException;

import com.konicaminolta.service.extopenapi.ClientService;
import com.konicaminolta.service.extopenapi.ClientServicePortTypes;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.SOAPLogMessageHandler;
import com.brarorex.server.lang.helper.WsClientSslConfig;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.handler.Handler;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OpenApiPortFactory {

  private final ClientService clientService;
  private final ExtDeviceAPI extDeviceAPI;

  private static final Logger logger = LoggerFactory.getLogger(OpenApiPortFactory.class);

  /**
   * Static, so every instance of this class shares the pool and the batch size; this class only
   * adds ports during a refill and never takes back a port that was handed out.
   */
  private final static ConcurrentLinkedQueue<ClientServicePortTypes> portPool = new ConcurrentLinkedQueue<>();
  /**
   * Empty until the first refill; after that, it fixes the size of every later batch.
   */
  private static Optional<Long> targetPortPoolSize = Optional.empty();

  @Autowired
  public OpenApiPortFactory(final OpenAPILogger openAPILogger, ExtDeviceAPI extDeviceAPI) {
    this.clientService = new ClientService(
        ClientService.class.getResource("ClientService.wsdl"),
        new QName("http://www.konicaminolta.com/service/ExtOpenAPI", "ClientService")
    );

    this.clientService.setHandlerResolver(resolver ->
        Arrays.asList(
            new DotNetQuirksSOAPHandler(),
            (Handler) SOAPLogMessageHandler.builder()
                .withPayload(false)
                .withMessageObserver((isOutbound, endpointURI, messageXml) -> {
                  // The observer receives the endpoint as a string, and only its host part reaches
                  // the logger.
                  String host = URI.create(endpointURI).getHost();
                  openAPILogger.logOpenAPI(host, messageXml);
                }
            ).build()
        )
    );
    this.extDeviceAPI = extDeviceAPI;
  }

  public ClientServicePortTypes getPort() {
    return Optional.ofNullable(portPool.poll())
        .orElseGet(this::replenishPool);
  }

  private ClientServicePortTypes replenishPool() {
    // Concurrent callers that found the pool empty queue on this lock, and the second poll lets a
    // waiting thread use ports that another thread has just added.
    synchronized (portPool) {
      // Check one more time within the lock if pool is still empty
      ClientServicePortTypes port = portPool.poll();
      if(null != port) {
        return port;
      }

      // Replenish the pool
      long poolSize = getReplenlishPoolSize();
      logger.debug("Creating {} API ports for future use", poolSize);
      for (long index = poolSize; 0 < index; --index) {
        portPool.add(instantiatePort());
      }
    }

    // Return an instance to the caller
    return instantiatePort();
  }

  /**
   * Called only inside the portPool lock, which keeps the unsynchronized static targetPortPoolSize
   * from being read and set by two threads at once.
   */
  private long getReplenlishPoolSize() {
    if (targetPortPoolSize.isPresent()) {
      return targetPortPoolSize.get();
    }

    // Calculate the best size for the next pool
    long count = extDeviceAPI.countDevicesByType(type -> type.startsWith("EXT_KONICA_MINOLTA"));

    // Return at least 10 on first count of 0 devices for "just in case"
    long firstBatch = 0 < count ? count : 10;

    // Determine size for next batch to be 1/4 of the devices, at least 10 and at most 100.
    long nextBatch = Math.min(
        Math.max(10, Math.round(count / 4.0)),
        100
    );
    // With 0 devices, the first batch is 10 and later batches are 10. With 200 devices, the first
    // is 200, then round(50) = 50; with 1000, it is 1000, then min(250, 100) = 100. The device
    // count is taken only once.
    targetPortPoolSize = Optional.of(nextBatch);
    return firstBatch;
  }

  private ClientServicePortTypes instantiatePort() {
    final ClientServicePortTypes port = clientService.getOpenApiPort();
    try {
      // SSL setup failures are rethrown unchecked as ApplicationException, so getPort declares no
      // checked exception.
      WsClientSslConfig.configureNoTrustAndHostnameChecks((BindingProvider) port);
      return port;
    } catch (KeyManagementException | NoSuchAlgorithmException ex) {
      throw new ApplicationException(ex.getMessage(), ex);
    }
  }
}
