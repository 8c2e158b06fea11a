package biz.c24.io.api.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataModel;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.GenericStringDataType;
import biz.c24.io.api.data.IntDataType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The JSP tags and ActionHandler in an embedded Tomcat on 127.0.0.1: a page the test writes shows an order with the
 * structure, errors and preview tags, and posts back to itself, where ActionHandler rebuilds the order; a third page
 * does the same for a badge with attributes.
 */
public class WebTagsTest {

    /** order(name 1..1, qty int 1..1, line(code 1..1) 0..n), whose objects are of the class Order. */
    static final Element ROOT;
    static {
        DataModel m = new DataModel();
        ComplexDataType lineType = new ComplexDataType();
        lineType.setName("Line");
        lineType.setModel(m);
        lineType.addElementDecl(new Element("code", 1, 1, GenericStringDataType.getInstance(), m));
        ComplexDataType orderType = new ComplexDataType();
        orderType.setName("Order");
        orderType.setModel(m);
        orderType.addElementDecl(new Element("name", 1, 1, GenericStringDataType.getInstance(), m));
        orderType.addElementDecl(new Element("qty", 1, 1, IntDataType.getInstance(), m));
        orderType.addElementDecl(new Element("line", 0, -1, lineType, m));
        orderType.setValidObjectClass(Order.class);
        ROOT = new Element("order", 1, 1, orderType, m);
    }

    /** badge(@id 1..1, @note 0..1, holder 1..1, room 1..1), whose objects are of the class Badge. */
    static final Element BADGE;
    static {
        DataModel m = new DataModel();
        ComplexDataType badgeType = new ComplexDataType();
        badgeType.setName("Badge");
        badgeType.setModel(m);
        badgeType.addAttrDecl(new Attribute("id", 1, 1, GenericStringDataType.getInstance(), m));
        badgeType.addAttrDecl(new Attribute("note", 0, 1, GenericStringDataType.getInstance(), m));
        badgeType.addElementDecl(new Element("holder", 1, 1, GenericStringDataType.getInstance(), m));
        badgeType.addElementDecl(new Element("room", 1, 1, GenericStringDataType.getInstance(), m));
        badgeType.setValidObjectClass(Badge.class);
        BADGE = new Element("badge", 1, 1, badgeType, m);
    }

    public static class Badge extends ComplexDataObject {
        public Badge() {
            super(BADGE);
        }

        public Badge(Element e, ComplexDataType t) {
            super(e, t);
        }
    }

    /** The object class a generated model would have; ActionHandler makes it by its no-argument constructor. */
    public static class Order extends ComplexDataObject {
        public Order() {
            super(ROOT);
        }

        public Order(Element e, ComplexDataType t) {
            super(e, t);
        }
    }

    /** The order the pages show on GET: no name, qty 3 and the lines C0 and C1. */
    public static ComplexDataObject order() {
        ComplexDataObject o = (ComplexDataObject) ROOT.createObject();
        o.addElement("qty", Integer.valueOf(3));
        for (int i = 0; i < 2; i++) {
            ComplexDataObject line = (ComplexDataObject) ((ComplexDataType) ROOT.getType()).getElementDecl("line").createObject();
            line.addElement("code", "C" + i);
            o.addElement("line", line);
        }
        return o;
    }

    /** The badge the page shows on GET: @id B1, holder Ann, room R2. */
    public static ComplexDataObject badge() {
        ComplexDataObject o = (ComplexDataObject) BADGE.createObject();
        o.setAttr("id", "B1");
        o.addElement("holder", "Ann");
        o.addElement("room", "R2");
        return o;
    }

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    private static Tomcat tomcat;
    private static String base;

    @BeforeClass
    public static void startTomcat() throws Exception {
        File docBase = tmp.newFolder("web");
        writePage(docBase, "plain.jsp", "", "order");
        writePage(docBase, "prefixed.jsp", "o.", "order");
        writePage(docBase, "badge.jsp", "", "badge");
        tomcat = new Tomcat();
        tomcat.setBaseDir(tmp.newFolder("tomcat").getAbsolutePath());
        Connector connector = new Connector();
        connector.setPort(0);
        connector.setProperty("address", "127.0.0.1");
        tomcat.setConnector(connector);
        // manifest Class-Path entries of the jars on the class path name jars that are not there
        ((StandardJarScanner) tomcat.addWebapp("", docBase.getAbsolutePath()).getJarScanner()).setScanManifest(false);
        tomcat.start();
        base = "http://127.0.0.1:" + connector.getLocalPort() + "/";
    }

    @AfterClass
    public static void stopTomcat() throws Exception {
        if (tomcat != null) {
            tomcat.stop();
            tomcat.destroy();
        }
    }

    private static void writePage(File dir, String name, String prefix, String shown) throws Exception {
        String page = "<%@ page import=\"biz.c24.io.api.data.ComplexDataObject, biz.c24.io.api.web.*\" %>\n"
                + "<%@ taglib uri=\"biz.c24.io.api.web\" prefix=\"io\" %>\n"
                + "<% ComplexDataObject o = \"POST\".equals(request.getMethod())"
                + " ? new ActionHandler(\"" + prefix + "\").processSubmit(request) : WebTagsTest." + shown + "(); %>\n"
                + "<form method=\"post\" action=\"" + name + "\">\n"
                + "<io:structure object=\"<%= o %>\" editable=\"true\" addImage=\"add.gif\" removeImage=\"remove.gif\""
                + " jspName=\"" + name + "\" inputNamePrefix=\"" + prefix + "\"/>\n</form>\n"
                + "<io:errors object=\"<%= o %>\" jspName=\"" + name + "\"/>\n"
                + "<io:preview object=\"<%= o %>\"/>\n";
        Files.write(new File(dir, name).toPath(), page.getBytes("UTF-8"));
    }

    /** GETs the page or, with a form, POSTs it; returns the HTML. */
    private static String request(String page, Map<String, String> form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + page).openConnection();
        if (form != null) {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, String> e : form.entrySet()) {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        assertEquals(200, c.getResponseCode());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream html = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;) {
            html.write(buf, 0, n);
        }
        in.close();
        return html.toString("UTF-8");
    }

    /** The hidden and text inputs of the form, as a browser would post them. */
    private static Map<String, String> inputs(String html) {
        Map<String, String> form = new LinkedHashMap<String, String>();
        Matcher m = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (m.find()) {
            form.put(m.group(1), m.group(2));
        }
        return form;
    }

    /** Posts the form shown by a GET of the page, with one input changed (if named) and one image button clicked (if named). */
    private static String submit(String page, String input, String value, String button) throws Exception {
        String html = request(page, null);
        Map<String, String> form = inputs(html);
        if (input != null) {
            form.put(input, value);
        }
        if (button != null) {
            assertTrue(button, html.contains("<input name=\"" + button + "\" type=\"image\""));
            form.put(button + ".x", "4");
            form.put(button + ".y", "4");
        }
        return request(page, form);
    }

    @Test
    public void tagsRenderAndDrillDown() throws Exception {
        String html = request("plain.jsp", null);
        assertEquals(Order.class.getName(), inputs(html).get("RootElementClassName"));
        assertTrue(html, html.contains("<input type=\"text\" name=\"qty\" value=\"3\">"));
        assertTrue(html.contains("<input type=\"text\" name=\"line[2]/code\" value=\"C1\">"));
        assertTrue(html.contains("<input name=\"|1||line\" type=\"image\" src=\"add.gif\" alt=\"Add\">"));
        assertTrue(html.contains("<input name=\"|0||line|1\" type=\"image\" src=\"remove.gif\" alt=\"Remove\">"));
        assertTrue(html.contains("<a href=\"plain.jsp?xpath=/line[2]\">line</a>"));
        // errors: the missing name, linked to its anchor in the structure; preview: the object through its sink
        assertTrue(html.contains("<li><a href=\"plain.jsp#error1\">name</a> "));
        assertTrue(html.contains("<font  color=\"red\"><a name=\"error1\"/>name</font>"));
        assertTrue(html.contains("<tt>3C0C1</tt>"));

        // drill down into the second line: its code is editable, the rest of the order rides along hidden
        html = request("prefixed.jsp?xpath=/line%5B2%5D", null);
        assertTrue(html.contains("<a href=\"prefixed.jsp?xpath=\">order</a> / line"));
        assertTrue(html.contains("<input type=\"text\" name=\"o.line[2]/code\" value=\"C1\">"));
        assertTrue(html.contains("<input type=\"hidden\" name=\"o.qty\" value=\"3\"/>"));
        assertFalse(html.contains("type=\"text\" name=\"o.qty\""));
        // depth 1: the lines are shown hidden under the order's fields
        html = request("plain.jsp?depth=1", null);
        assertTrue(html.contains("<input type=\"text\" name=\"qty\" value=\"3\">"));
        assertTrue(html.contains("<input type=\"hidden\" name=\"line[2]/code\" value=\"C1\"/>"));
    }

    @Test
    public void actionHandlerRebuildsAddsAndRemoves() throws Exception {
        for (String[] page : new String[][] { { "plain.jsp", "" }, { "prefixed.jsp", "o." } }) {
            String p = page[1];
            String html = submit(page[0], p + "line[2]/code", "X", null);
            assertTrue(html, html.contains("<input type=\"text\" name=\"" + p + "line[2]/code\" value=\"X\">"));
            assertTrue(html.contains("<tt>3C0X</tt>"));

            html = submit(page[0], null, null, p + "|1||line");
            assertTrue(html, html.contains("name=\"" + p + "line[3]/code\""));

            html = submit(page[0], null, null, p + "|0||line|0");
            assertTrue(html, html.contains("<tt>3C1</tt>"));

            // a remove request whose name leaves out the index removes the first occurrence
            Map<String, String> form = inputs(request(page[0], null));
            form.put(p + "|0||line.x", "4");
            form.put(p + "|0||line.y", "4");
            html = request(page[0], form);
            assertTrue(html, html.contains("<tt>3C1</tt>"));
        }
    }

    @Test
    public void parseErrorIsShownWithTheRejectedInput() throws Exception {
        String html = submit("plain.jsp", "qty", "three", null);
        assertTrue(html, html.contains("<input type=\"text\" name=\"qty\" value=\"three\">"));
        // the error list gives the parser's message instead of the cardinality failure of the missing qty
        assertTrue(html.contains("<a href=\"plain.jsp#error2\">qty</a> Unparseable number 'three'</li>"));
    }

    @Test
    public void attributeIsPostedBackAsAnAttribute() throws Exception {
        String html = submit("badge.jsp", "@id", "B7", null);
        assertTrue(html, html.contains("<input type=\"text\" name=\"@id\" value=\"B7\">"));
        assertTrue(html.contains("<input type=\"text\" name=\"room\" value=\"R2\">"));
        // the optional attribute's Add and Remove buttons
        html = submit("badge.jsp", null, null, "|1||@note");
        assertTrue(html, html.contains("<input type=\"text\" name=\"@note\" value=\"\">"));
        assertTrue(html, html.contains("<input name=\"|0||@note|0\" type=\"image\""));
        Map<String, String> form = inputs(html);
        form.put("|0||@note|0.x", "4");
        form.put("|0||@note|0.y", "4");
        html = request("badge.jsp", form);
        assertFalse(html, html.contains("name=\"@note\" value"));
    }
}
