// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import jakarta.xml.bind.DataBindingException;
import jakarta.xml.bind.JAXB;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Fetches a printer's discovery tree (the list of its services and their addresses).
 */
public final class DiscoveryTreeTranslator {

    static final String PATH = "/DevMgmt/DiscoveryTree.xml";
    private static final int TIMEOUT_MS = 10_000;

    private DiscoveryTreeTranslator() {
    }

    /** Reads the tree over HTTPS on the default port. */
    public static OXPdDiscoveryTree GetOXPdDiscoveryTree(final String host) throws TranslatorException {
        return read("https://" + host + PATH);
    }

    public static OXPdDiscoveryTree GetOXPdDiscoveryTree(final String host, final int port, final boolean useSsl)
            throws TranslatorException {
        return read((useSsl ? "https://" : "http://") + host + ":" + port + PATH);
    }

    private static OXPdDiscoveryTree read(final String url) throws TranslatorException {
        try {
            final HttpURLConnection connection = (HttpURLConnection) URI.create(url).toURL().openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new TranslatorException("HTTP " + connection.getResponseCode() + " from " + url, null, null);
                }
                try (InputStream in = connection.getInputStream()) {
                    return JAXB.unmarshal(in, OXPdDiscoveryTree.class);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            throw new TranslatorException("Cannot read the discovery tree at " + url, null, e);
        } catch (DataBindingException e) {
            throw new TranslatorException("Not a discovery tree at " + url, "OXPdDiscoveryTree", e);
        }
    }
}
