/* Stands in for the host application server: whether jobs on a shared account are invoiced. */
package biz.papercut.pcng.common;

public enum AccountInvoiceOption {
    ALWAYS_INVOICE,
    NEVER_INVOICE,
    USER_CHOICE_ON,
    USER_CHOICE_OFF
}
