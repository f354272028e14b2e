/*
 * Stands in for the printer maker's OSA SDK (package jp.sc.schemas.mfp.osa_1_1): only the members the
 * back end and the stand-in printer call. Written from its callers.
 */
package jp.sc.schemas.mfp.osa_1_1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;
import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Subscribe")
@XmlRootElement(name = "Subscribe")
public class Subscribe implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "generic")
    private String generic;

    @XmlElement(name = "event-type")
    private EEVENTIDTYPE eventType;

    @XmlElement(name = "sink-url")
    private ACCESSPOINTTYPE sinkURL;

    @XmlElement(name = "action")
    private boolean action;

    public String getGeneric() {
        return generic;
    }

    public void setGeneric(String value) {
        this.generic = value;
    }

    public EEVENTIDTYPE getEventType() {
        return eventType;
    }

    public void setEventType(EEVENTIDTYPE value) {
        this.eventType = value;
    }

    public ACCESSPOINTTYPE getSinkURL() {
        return sinkURL;
    }

    public void setSinkURL(ACCESSPOINTTYPE value) {
        this.sinkURL = value;
    }

    public boolean isAction() {
        return action;
    }

    public void setAction(boolean value) {
        this.action = value;
    }
}
