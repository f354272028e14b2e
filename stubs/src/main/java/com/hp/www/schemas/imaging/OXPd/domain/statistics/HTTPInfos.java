// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class HTTPInfos {

    protected List<HTTPInfo> HTTPInfo;

    public HTTPInfos() {
    }

    public HTTPInfos(final List<HTTPInfo> HTTPInfo) {
        this.HTTPInfo = HTTPInfo;
    }

    public List<HTTPInfo> getHTTPInfo() {
        if (HTTPInfo == null) {
            HTTPInfo = new ArrayList<>();
        }
        return HTTPInfo;
    }

    @Override
    public String toString() {
        return "HTTPInfos{" + "HTTPInfo=" + HTTPInfo + "}";
    }
}
