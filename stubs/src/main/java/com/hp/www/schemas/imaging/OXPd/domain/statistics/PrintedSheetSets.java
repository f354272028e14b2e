// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.schemas.imaging.OXPd.domain.statistics;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import java.util.ArrayList;
import java.util.List;

@XmlAccessorType(XmlAccessType.FIELD)
public class PrintedSheetSets {

    protected List<PrintedSheetSet> printedSheetSet;

    public PrintedSheetSets() {
    }

    public PrintedSheetSets(final List<PrintedSheetSet> printedSheetSet) {
        this.printedSheetSet = printedSheetSet;
    }

    public List<PrintedSheetSet> getPrintedSheetSet() {
        if (printedSheetSet == null) {
            printedSheetSet = new ArrayList<>();
        }
        return printedSheetSet;
    }

    @Override
    public String toString() {
        return "PrintedSheetSets{" + "printedSheetSet=" + printedSheetSet + "}";
    }
}
