// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.scan;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class PlexModes {

    protected List<PlexMode> plexMode;

    public PlexModes() {
    }

    public PlexModes(final List<PlexMode> plexMode) {
        this.plexMode = plexMode;
    }

    public List<PlexMode> getPlexMode() {
        if (plexMode == null) {
            plexMode = new ArrayList<>();
        }
        return plexMode;
    }

    @Override
    public String toString() {
        return "PlexModes{" + "plexMode=" + plexMode + "}";
    }
}
