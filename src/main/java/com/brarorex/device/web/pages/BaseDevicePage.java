/*
 * Tapestry base page for device screens: supplies a title with a fallback, routes error, warning
 * and status messages to the Visit object, and formats balances, times and numbers in the page's
 * locale. Subclasses provide the ExtDeviceAPI that balance formatting needs.
 */
package com.brarorex.device.web.pages;

import biz.papercut.pcng.util.Formatter;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.tapestry.Visit;

import java.util.Date;
import java.util.List;

import org.apache.tapestry.html.BasePage;

public abstract class BaseDevicePage extends BasePage {

    public abstract ExtDeviceAPI getExtDeviceAPI();

    public String getPageTitle() {
        String pageTitle = this.getMessage("title");
        // A lookup that yields "[title]" in any letter case is treated as missing and replaced by
        // a placeholder built from the page name, so a page named Login with no title message
        // shows "[LOGIN TITLE]".
        return "[title]".equalsIgnoreCase(pageTitle) ? "[" + this.getPageName().toUpperCase() + " TITLE]" : pageTitle;
    }

    @SuppressWarnings("unused")
    public List<String> getErrorMessages() {
        // The message lists live on the Visit rather than the page, so every page sharing that
        // Visit reads and clears the same lists.
        return this.getPaperCutVisit().getErrorMessages();
    }

    public void addErrorMessage(final String errorMessage) {
        this.getPaperCutVisit().addErrorMessage(errorMessage);
    }

    @SuppressWarnings("unused")
    public void clearErrorMessages() {
        this.getPaperCutVisit().clearErrorMessages();
    }

    @SuppressWarnings("unused")
    public List<String> getWarningMessages() {
        return this.getPaperCutVisit().getWarningMessages();
    }

    public void addWarningMessage(final String warningMessage) {
        this.getPaperCutVisit().addWarningMessage(warningMessage);
    }

    @SuppressWarnings("unused")
    public void clearWarningMessages() {
        this.getPaperCutVisit().clearWarningMessages();
    }

    @SuppressWarnings("unused")
    public List<String> getStatusMessages() {
        return this.getPaperCutVisit().getStatusMessages();
    }

    public void addStatusMessage(final String statusMessage) {
        this.getPaperCutVisit().addStatusMessage(statusMessage);
    }

    @SuppressWarnings("unused")
    public void clearStatusMessages() {
        this.getPaperCutVisit().clearStatusMessages();
    }

    @SuppressWarnings("unused")
    public Visit getPaperCutVisit() {
        // getVisit returns the visit as a plain object; the cast throws ClassCastException if it
        // is not a Visit.
        return (Visit) this.getVisit();
    }

    @SuppressWarnings("unused")
    public String formatBalance(double value) {
        // Formatting is delegated to ExtDeviceAPI with the page locale, so a subclass's
        // getExtDeviceAPI must return a usable instance before this is called.
        return this.getExtDeviceAPI().formatBalance(value, this.getLocale());
    }

    @SuppressWarnings("unused")
    public String formatTime(Date date) {
        return Formatter.formatTime(date, this.getLocale());
    }

    @SuppressWarnings("unused")
    public String formatDateTime(Date date) {
        return Formatter.formatStandardDateTime(date, this.getLocale());
    }

    @SuppressWarnings("unused")
    public String formatNumber(double num, int decimals) {
        return Formatter.formatNumber(num, decimals, this.getPage().getLocale());
    }

}
