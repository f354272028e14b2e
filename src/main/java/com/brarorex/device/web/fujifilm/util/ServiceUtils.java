/*
 * Reads descriptor entries from a service package archive and unmarshals them into JAXB objects:
 * csProp.xml becomes a Description and csinfo.xml becomes a ServiceDescription. A single
 * JAXBContext covering both types is built when the class loads, and every call shares it through
 * SecureJaxbUnmarshaller. Each parse method reads the zip entry through FujiFilmUtils, decodes it
 * as UTF-8 and wraps any JAXBException in a SetupException.
 */
package com.brarorex.device.web.fujifilm.util;

import com.fujifilm.fb._2021._04.cmfp.prop.Description;
import com.fujifilm.fb._2021._04.ssm.cmfp.servicedescription.ServiceDescription;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.brarorex.device.web.fujifilm.soap.SetupException;
import com.brarorex.server.lang.helper.SecureJaxbUnmarshaller;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("FujiFilmServiceUtils")
public class ServiceUtils
{
    private static final Logger LOGGER = LoggerFactory.getLogger (ServiceUtils.class);

    public static final String CS_PROP_FILE = "csProp.xml";
    public static final String CS_INFO_FILE = "csinfo.xml";

    private final FujiFilmUtils fujiFilmUtils;
    /**
     * Static and shared by all instances, so the context is built only once, in the block below.
     */
    private static JAXBContext ctx;

    static
    {
        try
        {
            ctx = JAXBContext.newInstance (Description.class , ServiceDescription.class);
        }
        catch(JAXBException e)
        {
            // A failed context creation is only logged, so the class still loads and ctx stays
            // null.
            LOGGER.error("Error in JAXB deployment: {}", String.valueOf(e));
        }
    }

    @Autowired
    public ServiceUtils(final FujiFilmUtils fujiFilmUtils)
    {
        this.fujiFilmUtils = fujiFilmUtils;
    }

    String readServiceFile(final String servicePackagePath, final String serviceFileName) throws SetupException
    {
        byte[] bytes = fujiFilmUtils.readZipFileEntry(servicePackagePath, serviceFileName);
        // A missing entry raises IllegalStateException rather than SetupException, so callers of
        // the parse methods receive it unwrapped.
        Preconditions.checkState (bytes != null, "Artifact is missing service descriptor: %s", servicePackagePath);
        return new String(bytes, Charsets.UTF_8);
    }

    private Description unmarshallDescription(final String xml) throws JAXBException
    {
        return unmarshall(xml, Description.class);
    }

    private ServiceDescription unmarshallServiceDescription(final String xml) throws JAXBException
    {
        return unmarshall(xml, ServiceDescription.class);
    }

    /**
     * Both typed helpers route through here, so every descriptor is parsed with the one shared
     * context.
     */
    private <T> T unmarshall(final String xml, final Class<T> targetClass) throws JAXBException
    {
        return SecureJaxbUnmarshaller.unmarshal(ctx, xml, targetClass);
    }

    public Description parseDescription(String servicePackagePath) throws SetupException
    {
        try
        {
            return unmarshallDescription (readServiceFile (servicePackagePath , CS_PROP_FILE));
        }
        catch (JAXBException e)
        {
            throw new SetupException (e);
        }
    }

    public ServiceDescription parseServiceDescription(String servicePackagePath) throws SetupException
    {
        try
        {
            return unmarshallServiceDescription (readServiceFile (servicePackagePath , CS_INFO_FILE));
        }
        catch(JAXBException e)
        {
            throw new SetupException (e);
        }
    }
}
