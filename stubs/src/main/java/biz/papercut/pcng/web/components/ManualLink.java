/*
 * Stands in for the host application server: links into the host's manual and knowledge base,
 * which the host serves under /help/.
 */
package biz.papercut.pcng.web.components;

import org.springframework.web.util.HtmlUtils;

public final class ManualLink {

    private static final String KNOWLEDGE_BASE = "/help/kb/";

    private ManualLink() {
    }

    public static String buildKnowledgeBaseLink(String page) {
        return KNOWLEDGE_BASE + page;
    }

    /** An HTML link opening the url in a new window, with the text escaped. */
    public static String buildHtmlElement(String url, String text) {
        return "<a href=\"" + HtmlUtils.htmlEscape(url) + "\" target=\"_blank\">" + HtmlUtils.htmlEscape(text) + "</a>";
    }
}
