/*
 * Helpers for the SOAP management client: readable debug strings for CSV services and plugins,
 * plain-text conversion of multilingual strings, folder-state parsing and fault handling. The
 * class holds no state, so the instance and static methods can be called in any order. When a
 * fault arrives, handleFault decides whether it means "nothing found" and returns an empty list;
 * otherwise it hands the fault to toSOAPFault, which rebuilds it as a standard SOAPFaultException
 * and throws it.
 */
package com.brarorex.device.web.fujifilm.util;

import com.fujifilm.fb._2020._12.ssm.management.Fault;
import com.fujifilm.fb._2021._01.ssm.management.csv.ListCsvFolderResponse;
import com.fujifilm.fb._2021._01.ssm.management.csv.ListCsvResponse;
import com.fujifilm.fb._2021._04.ssm.cmfp.servicedescription.Mlstring;
import com.fujifilm.fb._2021._04.ssm.management.xcp.PluginInformation;
import com.google.common.base.Enums;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import jakarta.xml.soap.Detail;
import jakarta.xml.soap.SOAPException;
import jakarta.xml.soap.SOAPFactory;
import jakarta.xml.soap.SOAPFault;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.soap.SOAPFaultException;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;
import org.w3c.dom.Element;

@Component("FujiFilmAPIUtils")
public class APIUtils {

    /**
     * omitNullValues drops absent fields from the output. startTiming is unwrapped to its timings
     * only when present, so a missing value is left out instead of being dereferenced.
     */
    public String toString(ListCsvResponse.Service service) {
        return MoreObjects.toStringHelper(ListCsvResponse.Service.class)
                .add("name", service.getName())
                .add("description", service.getDescription())
                .add("vendor", service.getVendorName())
                .add("index", service.getIndex())
                .add("startTiming", service.getStartTiming() == null ? null : service.getStartTiming().getTimings())
                .add("url", service.getURL())
                .add("descriptionUrl", service.getDescriptionUrl())
                .omitNullValues()
                .toString();
    }

    /**
     * The subcode's local part is matched case-insensitively after its whitespace is removed, so
     * "Not Found" and "resourcenotfound" both give an immutable empty list. Any other subcode is
     * thrown. The generic result lets callers expecting any list type use this directly.
     */
    public static <T> List<T> handleFault(final Fault fault) {
        if (StringUtils.containsIgnoreCase(StringUtils.deleteWhitespace(fault.getSubcode().getLocalPart()), "NotFound")) {
            // Return Empty list.
            return Collections.emptyList();
        } else {
            throw toSOAPFault(fault);
        }
    }

    /**
     * Copies the identifier, code and subcode into a readable fault string and adds one detail
     * child per detail element. A SOAPException raised while building the fault is wrapped in a
     * WebServiceException.
     */
    static SOAPFaultException toSOAPFault(Fault fault) {
        try {
            SOAPFactory fac = SOAPFactory.newInstance();
            SOAPFault soapFault = fac.createFault(String.valueOf(fault.getIdentifier()), fault.getCode());
            soapFault.setFaultCode(fault.getCode());
            soapFault.setFaultString(String.format("Identifier:%s, Code:%s, SubCode:%s",
                    fault.getIdentifier(),
                    fault.getCode().getLocalPart(),
                    fault.getSubcode().getLocalPart()));
            Detail detail = soapFault.addDetail();
            for (Element el : fault.getDetail().getAnies()) {
                Element subCode = detail.addChildElement(el.getTagName());
                // Only text nested two levels deep is copied, so each detail element must have a
                // first child that itself has a first child.
                subCode.setTextContent(el.getFirstChild().getFirstChild().getNodeValue());
            }
            return new SOAPFaultException(soapFault);
        } catch (SOAPException ex) {
            throw new WebServiceException(ex);
        }
    }

    public List<String> stringify(List<Mlstring> strings) {
        // Null entries become empty strings, so the result keeps the input's size and order.
        // Lists.newArrayList copies the lazy transform into a mutable list.
        return Lists.newArrayList(Iterables.transform(strings, mlstring -> mlstring == null ? "" : mlstring.getValue()));
    }

    public static FujiFilmConstants.FolderState getState(ListCsvFolderResponse.Folder folder) {
        // A null state becomes "", which matches no constant. For example, "ready" gives READY,
        // while null or "busy" falls back to EMPTY.
        return Enums.getIfPresent(FujiFilmConstants.FolderState.class, Strings.nullToEmpty(folder.getState()).toUpperCase()).or(FujiFilmConstants.FolderState.EMPTY);
    }

    /**
     * Like the service overload, fields that are null are left out of the string.
     */
    public String toString(PluginInformation plugin) {
        return MoreObjects.toStringHelper(PluginInformation.class)
                .add("id", plugin.getIdentifier())
                .add("name", plugin.getName())
                .add("version", plugin.getVersion())
                .add("status", plugin.getStatus())
                .add("faultCode", plugin.getFaultCode())
                .omitNullValues()
                .toString();
    }
}
