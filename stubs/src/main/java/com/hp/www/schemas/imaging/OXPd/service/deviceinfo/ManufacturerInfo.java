// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.service.deviceinfo;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ManufacturerInfo {

    protected String manufacturer;
    protected String modelName;

    public ManufacturerInfo() {
    }

    public ManufacturerInfo(final String manufacturer, final String modelName) {
        this.manufacturer = manufacturer;
        this.modelName = modelName;
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(final String value) {
        this.manufacturer = value;
    }

    public String getModelName() {
        return modelName;
    }

    public void setModelName(final String value) {
        this.modelName = value;
    }

    @Override
    public String toString() {
        return "ManufacturerInfo{" + "manufacturer=" + manufacturer
                + ", modelName=" + modelName + "}";
    }
}
