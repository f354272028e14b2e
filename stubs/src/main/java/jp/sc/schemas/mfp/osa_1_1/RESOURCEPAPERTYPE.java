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
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RESOURCEPAPERTYPE")
public class RESOURCEPAPERTYPE implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "property")
    private List<PROPERTYSETTYPE> property;

    @XmlElement(name = "sheet-count")
    private Integer sheetCount;

    @XmlElement(name = "page-count")
    private List<JOBCOUNTTYPE> pageCount;

    @XmlElement(name = "copies-count")
    private List<JOBCOUNTTYPE> copiesCount;

    public List<PROPERTYSETTYPE> getProperty() {
        if (property == null) {
            property = new ArrayList<>();
        }
        return property;
    }

    public Integer getSheetCount() {
        return sheetCount;
    }

    public void setSheetCount(Integer value) {
        this.sheetCount = value;
    }

    public List<JOBCOUNTTYPE> getPageCount() {
        if (pageCount == null) {
            pageCount = new ArrayList<>();
        }
        return pageCount;
    }

    public List<JOBCOUNTTYPE> getCopiesCount() {
        if (copiesCount == null) {
            copiesCount = new ArrayList<>();
        }
        return copiesCount;
    }
}
