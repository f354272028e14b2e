/*
 * A prototype-scoped Spring component for the SFP variant of the FujiFilm device. It hands every
 * injected collaborator straight to the base class and changes only how the device is registered.
 * Its registration is a composite that lists the inherited SOAP client registration before a
 * capabilities step built around this same device.
 */
package com.brarorex.device.web.fujifilm;

import com.brarorex.device.web.fujifilm.job.JobAccountStore;
import com.brarorex.device.web.fujifilm.job.LogRetrievalStateHandler;
import com.brarorex.device.web.fujifilm.soap.SoapClientRegistration;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.registration.CompositeDeviceRegistration;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistration;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationStep;
import com.brarorex.server.lang.service.ServerConfig;

import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class FujiFilmSFPExtDevice extends FujiFilmExtDevice {

    @Autowired
    public FujiFilmSFPExtDevice(final ServerConfig serverConfig,
                                final ExtDeviceAPI extDeviceAPI,
                                final FujiFilmUtils fujiFilmUtils,
                                final JobAccountStore jobAccountStore,
                                final LogRetrievalStateHandler logRetrievalStateHandler,
                                final EventBus eventBus,
                                final SoapClientRegistration soapClientRegistration) {
        super(serverConfig, extDeviceAPI, fujiFilmUtils, jobAccountStore, logRetrievalStateHandler, eventBus, soapClientRegistration);
    }

    @Override
    protected DeviceRegistration getRegistration() {
        // Each call builds a new composite and a new capabilities step. The step is given this
        // device so it can read the id and device API when set up. The explicit type argument
        // makes the list a List<DeviceRegistrationStep> even though its two elements have
        // different classes.
        return new CompositeDeviceRegistration(Arrays.<DeviceRegistrationStep>asList(soapClientRegistration,
                new FujiFilmSFPCapabilitiesRegistration(this)));
    }
}
