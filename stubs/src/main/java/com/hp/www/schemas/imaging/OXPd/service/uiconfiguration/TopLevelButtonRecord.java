// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.uiconfiguration;

import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class TopLevelButtonRecord {

    protected String id;
    protected LocalizedStrings title;
    protected LocalizedStrings description;
    protected int position;
    protected BrowserTarget browserTarget;
    protected byte[] icon;

    public TopLevelButtonRecord() {
    }

    public TopLevelButtonRecord(final String id, final LocalizedStrings title, final LocalizedStrings description, final int position, final BrowserTarget browserTarget, final byte[] icon) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.position = position;
        this.browserTarget = browserTarget;
        this.icon = icon;
    }

    public String getId() {
        return id;
    }

    public void setId(final String value) {
        this.id = value;
    }

    public LocalizedStrings getTitle() {
        return title;
    }

    public void setTitle(final LocalizedStrings value) {
        this.title = value;
    }

    public LocalizedStrings getDescription() {
        return description;
    }

    public void setDescription(final LocalizedStrings value) {
        this.description = value;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(final int value) {
        this.position = value;
    }

    public BrowserTarget getBrowserTarget() {
        return browserTarget;
    }

    public void setBrowserTarget(final BrowserTarget value) {
        this.browserTarget = value;
    }

    public byte[] getIcon() {
        return icon;
    }

    public void setIcon(final byte[] value) {
        this.icon = value;
    }

    @Override
    public String toString() {
        return "TopLevelButtonRecord{" + "id=" + id
                + ", title=" + title
                + ", description=" + description
                + ", position=" + position
                + ", browserTarget=" + browserTarget
                + ", icon=" + java.util.Arrays.toString(icon) + "}";
    }
}
