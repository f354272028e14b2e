/*
 * Stands in for the printer: the job template service of the stand-in Fujifilm device. The printer's
 * browser hands it a job flow sheet (the ExecuteJobTemplate SOAP message the scan-in-progress page
 * holds) at POST /ssm/Management/JobTemplate; the printer answers with the number of the job it
 * starts, then runs the flow sheet: it scans the originals in its document feeder (with none, one
 * page from the glass; two-sided needs the feeder) as the Acquire's scanner settings say, taking a
 * moment per image, copies values into the web service message as the Assign elements say, and posts
 * that message (the Invoke's prototype, to its target with its SOAP action) with the scanned files
 * attached in the Invoke's format: one PDF or multi-page TIFF, or one JPEG (JFIF) per image. Like the
 * printer as shipped, it does not verify the server's certificate.
 */
package com.brarorex.server.standin.fujifilm;

import biz.papercut.pcng.util.TrustAllSSLSocketFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

final class FujiFilmStandInJobTemplate implements HttpHandler {

    private static final String JOB_TEMPLATE = "http://www.fujifilm.com/fb/2021/04/ssm/jobTemplate";
    private static final String MANAGEMENT = "http://www.fujifilm.com/fb/2021/04/ssm/management/jobTemplate";
    // how long the scanner takes for one image
    private static final long MILLIS_PER_IMAGE = 500;
    // how a file of each serialization format begins, and its content type
    private static final Map<String, String[]> FORMATS = Map.of("PDF", new String[] {"%PDF-1.4\n", "application/pdf"},
            "TIFF_MULTI", new String[] {"II*\0", "image/tiff"}, "JFIF", new String[] {"\u00ff\u00d8\u00ff\u00e0", "image/jpeg"});

    private final FujiFilmStandInPrinter printer;

    FujiFilmStandInJobTemplate(FujiFilmStandInPrinter printer) {
        this.printer = printer;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body;
        int status = 200;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(exchange.getRequestBody());
            // the flow sheet is the envelope carried as raw data of the job template
            Document sheet = factory.newDocumentBuilder().newDocument();
            sheet.appendChild(sheet.importNode(firstChild(first(request, "*", "RawData")), true));
            Element scanner = first(sheet, JOB_TEMPLATE, "Scanner");
            boolean duplex = "DUPLEX".equals(first(scanner, JOB_TEMPLATE, "Duplex").getTextContent());
            String job;
            int images;
            synchronized (printer) {
                if (duplex && printer.originalsInFeeder == 0) {
                    throw new IllegalStateException("No originals in the document feeder");
                }
                images = Math.max(printer.originalsInFeeder, 1) * (duplex ? 2 : 1);
                // the originals go through to the output tray
                printer.loadOriginals(0);
                job = String.valueOf(printer.nextJobNumber++);
            }
            // what the scan gives, where the flow sheet's Assign elements read it
            add(scanner, "ImageCount").setTextContent(String.valueOf(images));
            add(add(add(first(sheet, JOB_TEMPLATE, "ProcessRequest"), "Metadata"), "Job"), "Identifier").setTextContent(job);
            Thread.ofPlatform().daemon().name("fujifilm-standin-scan").start(() -> run(job, sheet, scanner, images, duplex));
            body = "<ExecuteJobTemplateResponse xmlns=\"" + MANAGEMENT + "\"><JobID>" + job + "</JobID></ExecuteJobTemplateResponse>";
        } catch (Exception e) {
            status = 500;
            body = "<s:Fault><faultcode>s:Server</faultcode><faultstring>" + String.valueOf(e.getMessage())
                    .replace("&", "&amp;").replace("<", "&lt;") + "</faultstring></s:Fault>";
        }
        byte[] reply = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" + body
                + "</s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    /** Scans, assigns and invokes the web service; notes the outcome in the printer's scan jobs. */
    private void run(String job, Document sheet, Element scanner, int images, boolean duplex) {
        String outcome;
        try {
            Thread.sleep(images * MILLIS_PER_IMAGE);
            List<byte[]> pages = new ArrayList<>();
            for (int i = 0; i < images; i++) {
                pages.add(String.format("image %d (sheet %d, %s): %s, %s, %s%n", i + 1, duplex ? i / 2 + 1 : i + 1,
                        duplex && i % 2 == 1 ? "back" : "front", text(scanner, "StandardMediumSize"),
                        text(scanner, "ColorMode"), text(scanner, "Resolution")).getBytes(StandardCharsets.UTF_8));
            }
            assign(sheet);
            outcome = invoke(first(sheet, JOB_TEMPLATE, "Invoke"), pages);
        } catch (Exception e) {
            outcome = e.toString();
        }
        printer.scanJobs.add("job " + job + ": " + images + " image(s), " + outcome);
    }

    /** Copies the text each Source names into the nodes its Destination names. */
    private static void assign(Document sheet) throws Exception {
        NodeList replaces = sheet.getElementsByTagNameNS(JOB_TEMPLATE, "Replace");
        for (int i = 0; i < replaces.getLength(); i++) {
            NodeList from = select(first((Element) replaces.item(i), JOB_TEMPLATE, "Source"));
            NodeList to = select(first((Element) replaces.item(i), JOB_TEMPLATE, "Destination"));
            StringBuilder value = new StringBuilder();
            for (int n = 0; n < from.getLength(); n++) {
                value.append(from.item(n).getTextContent());
            }
            for (int n = 0; n < to.getLength() && from.getLength() > 0; n++) {
                to.item(n).setTextContent(value.toString());
            }
        }
    }

    private static NodeList select(Element path) throws Exception {
        XPath xpath = XPathFactory.newInstance().newXPath();
        xpath.setNamespaceContext(new javax.xml.namespace.NamespaceContext() {
            @Override
            public String getNamespaceURI(String prefix) {
                return path.lookupNamespaceURI(prefix);
            }

            @Override
            public String getPrefix(String uri) {
                return path.lookupPrefix(uri);
            }

            @Override
            public java.util.Iterator<String> getPrefixes(String uri) {
                return List.of(path.lookupPrefix(uri)).iterator();
            }
        });
        return (NodeList) xpath.evaluate(path.getAttribute("xpath"), path, XPathConstants.NODESET);
    }

    /** Posts the prototype message with the files attached (MTOM); gives the answer's status. */
    private static String invoke(Element invoke, List<byte[]> pages) throws Exception {
        String target = text(invoke, "Target");
        Element attachment = first(invoke, JOB_TEMPLATE, "Attachment");
        String[] format = FORMATS.get(text(attachment, "Format"));
        List<ByteArrayOutputStream> files = new ArrayList<>();
        for (byte[] page : Boolean.parseBoolean(attachment.getAttribute("transfer")) ? pages : List.<byte[]>of()) {
            // a JPEG file holds one image, the other formats all of them
            if (files.isEmpty() || format[1].equals("image/jpeg")) {
                files.add(new ByteArrayOutputStream());
                files.getLast().writeBytes(format[0].getBytes(StandardCharsets.ISO_8859_1));
            }
            files.getLast().writeBytes(page);
        }
        String boundary = "printer-" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(("--" + boundary + "\r\nContent-Type: application/xop+xml; charset=UTF-8; type=\"text/xml\"\r\n"
                + "Content-Transfer-Encoding: binary\r\nContent-ID: <root.message@printer>\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        TransformerFactory.newInstance().newTransformer().transform(
                new DOMSource(firstChild(first(invoke, JOB_TEMPLATE, "Message"))), new StreamResult(body));
        for (int i = 0; i < files.size(); i++) {
            body.writeBytes(("\r\n--" + boundary + "\r\nContent-Type: " + format[1] + "\r\nContent-Transfer-Encoding: binary\r\n"
                    + "Content-ID: <" + (i + 1) + ".image@printer>\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            body.writeBytes(files.get(i).toByteArray());
        }
        body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, new TrustManager[] {TrustAllSSLSocketFactory.getTrustAllTrustManager()}, null);
        HttpResponse<String> response = HttpClient.newBuilder().sslContext(tls).build().send(HttpRequest.newBuilder(URI.create(target))
                .timeout(Duration.ofSeconds(Long.parseLong(text(invoke, "TimeoutValue"))))
                .header("Content-Type", "multipart/related; type=\"application/xop+xml\"; start=\"<root.message@printer>\"; "
                        + "start-info=\"text/xml\"; boundary=\"" + boundary + "\"")
                .header("SOAPAction", "\"" + text(invoke, "SOAPAction") + "\"")
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
        return files.size() + " file(s) sent to " + target + ": " + response.statusCode();
    }

    private static Element first(Node parent, String namespace, String name) {
        NodeList found = parent instanceof Document d ? d.getElementsByTagNameNS(namespace, name)
                : ((Element) parent).getElementsByTagNameNS(namespace, name);
        if (found.getLength() == 0) {
            throw new IllegalArgumentException("No " + name + " in the job flow sheet");
        }
        return (Element) found.item(0);
    }

    private static String text(Element parent, String name) {
        return first(parent, JOB_TEMPLATE, name).getTextContent();
    }

    private static Element firstChild(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) {
                return e;
            }
        }
        throw new IllegalArgumentException("Nothing in " + parent.getLocalName());
    }

    /** Adds a child element in the job template namespace. */
    private static Element add(Element parent, String name) {
        return (Element) parent.appendChild(parent.getOwnerDocument().createElementNS(JOB_TEMPLATE, "jt:" + name));
    }
}
