// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class PrintedSheetInfo {

    protected PrintedSheetSets printedSheetSets;

    public PrintedSheetInfo() {
    }

    public PrintedSheetInfo(final PrintedSheetSets printedSheetSets) {
        this.printedSheetSets = printedSheetSets;
    }

    public PrintedSheetSets getPrintedSheetSets() {
        return printedSheetSets;
    }

    public void setPrintedSheetSets(final PrintedSheetSets value) {
        this.printedSheetSets = value;
    }

    @Override
    public String toString() {
        return "PrintedSheetInfo{" + "printedSheetSets=" + printedSheetSets + "}";
    }
}
