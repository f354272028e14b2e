/*
 * Stands in for the printer maker's OSA SDK (package jp.sc.schemas.mfp.osa_1_1): only the members the
 * back end and the stand-in printer call. Written from its callers.
 */
package jp.sc.schemas.mfp.osa_1_1;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlType;
import java.io.Serializable;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SHOWSCREENTYPE")
public class SHOWSCREENTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "mfp-screen")
    private EMFPSHOWSCREENTYPE mfpScreen;

    @XmlElement(name = "app-screen")
    private String appScreen;

    @XmlElement(name = "default-screen")
    private SCREENINFOTYPE defaultScreen;

    public EMFPSHOWSCREENTYPE getMfpScreen() {
        return mfpScreen;
    }

    public void setMfpScreen(EMFPSHOWSCREENTYPE value) {
        this.mfpScreen = value;
    }

    public String getAppScreen() {
        return appScreen;
    }

    public void setAppScreen(String value) {
        this.appScreen = value;
    }

    public SCREENINFOTYPE getDefaultScreen() {
        return defaultScreen;
    }

    public void setDefaultScreen(SCREENINFOTYPE value) {
        this.defaultScreen = value;
    }
}
