// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpd.helpers;

import com.hp.www.schemas.imaging.OXPd.common.XMLElementContainer;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.JobStatisticsData;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.PrintedSheetDeliveredData;
import com.hp.www.schemas.imaging.OXPd.domain.statistics.ScannedSheetDeliveredData;
import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import org.w3c.dom.Element;

/**
 * Reads the statistics documents a printer sends inside a notification payload.
 */
public final class StatisticsTranslator {

    private StatisticsTranslator() {
    }

    public static JobStatisticsData ToOXPdJobStatisticsData(final XMLElementContainer payload) throws TranslatorException {
        return read(payload, JobStatisticsData.class);
    }

    public static PrintedSheetDeliveredData ToOXPdPrintedSheetDeliveredData(final XMLElementContainer payload)
            throws TranslatorException {
        return read(payload, PrintedSheetDeliveredData.class);
    }

    public static ScannedSheetDeliveredData ToOXPdScannedSheetDeliveredData(final XMLElementContainer payload)
            throws TranslatorException {
        return read(payload, ScannedSheetDeliveredData.class);
    }

    /** Reads the first XML element of the payload as the given type. */
    private static <T> T read(final XMLElementContainer payload, final Class<T> type) throws TranslatorException {
        final Element element = payload == null ? null : payload.getAny().stream()
                .filter(Element.class::isInstance).map(Element.class::cast).findFirst().orElse(null);
        if (element == null) {
            throw new TranslatorException("No " + type.getSimpleName() + " in the payload", null, null);
        }
        try {
            return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(element, type).getValue();
        } catch (JAXBException e) {
            throw new TranslatorException("Cannot read " + type.getSimpleName(), element.getLocalName(), e);
        }
    }
}
