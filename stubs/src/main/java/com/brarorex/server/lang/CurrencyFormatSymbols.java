/* Stands in for the host application server: the symbols a page needs to format amounts like the host does. */
package com.brarorex.server.lang;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public final class CurrencyFormatSymbols implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String currencySymbol;
    private final String decimalSeparator;
    private final String groupingSeparator;
    private final int fractionDigits;

    public CurrencyFormatSymbols(Locale locale, Currency currency) {
        DecimalFormat format = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
        format.setCurrency(currency);
        this.currencySymbol = currency.getSymbol(locale);
        this.decimalSeparator = String.valueOf(format.getDecimalFormatSymbols().getMonetaryDecimalSeparator());
        this.groupingSeparator = String.valueOf(format.getDecimalFormatSymbols().getGroupingSeparator());
        this.fractionDigits = currency.getDefaultFractionDigits();
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public String getDecimalSeparator() {
        return decimalSeparator;
    }

    public String getGroupingSeparator() {
        return groupingSeparator;
    }

    public int getFractionDigits() {
        return fractionDigits;
    }
}
