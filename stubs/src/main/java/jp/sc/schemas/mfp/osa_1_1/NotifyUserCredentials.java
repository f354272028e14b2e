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
@XmlType(name = "NotifyUserCredentials")
@XmlRootElement(name = "NotifyUserCredentials")
public class NotifyUserCredentials implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "generic")
    private String generic;

    @XmlElement(name = "user-info")
    private CREDENTIALSTYPE userInfo;

    @XmlElement(name = "device-info")
    private DEVICEINFOTYPE deviceInfo;

    public String getGeneric() {
        return generic;
    }

    public void setGeneric(String value) {
        this.generic = value;
    }

    public CREDENTIALSTYPE getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(CREDENTIALSTYPE value) {
        this.userInfo = value;
    }

    public DEVICEINFOTYPE getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(DEVICEINFOTYPE value) {
        this.deviceInfo = value;
    }
}
