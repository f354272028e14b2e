// Stands in for the printer maker's SDK (HP OXPd): not the maker's code, written from this
// project's callers, with only the members they use.
package com.hp.www.oxpdpro.helpers;

/**
 * Reading an XML document from the printer (discovery tree, statistics payload) failed.
 */
public class TranslatorException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String node;

    public TranslatorException(final String message, final String node, final Throwable cause) {
        super(message, cause);
        this.node = node;
    }

    /** Name of the XML element that could not be read, or null. */
    public String getNode() {
        return node;
    }
}
