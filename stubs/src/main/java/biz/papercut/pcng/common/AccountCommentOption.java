/* Stands in for the host application server: how a shared account asks for a comment. */
package biz.papercut.pcng.common;

public enum AccountCommentOption {
    NO_COMMENT,
    COMMENT_OPTIONAL,
    COMMENT_REQUIRED
}
