// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class Resolutions {

    protected List<Resolution> resolution;

    public Resolutions() {
    }

    public Resolutions(final List<Resolution> resolution) {
        this.resolution = resolution;
    }

    public List<Resolution> getResolution() {
        if (resolution == null) {
            resolution = new ArrayList<>();
        }
        return resolution;
    }

    @Override
    public String toString() {
        return "Resolutions{" + "resolution=" + resolution + "}";
    }
}
