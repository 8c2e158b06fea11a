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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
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
 * The structure tag's form for an object with an attribute, posted back to ActionHandler in an embedded Tomcat on
 * 127.0.0.1.
 */
public class WebFormAttributeTest {

    /** badge(@id 1..1, @note 0..1, holder 1..1, room 1..1), whose objects are of the class Badge. */
    static final Element ROOT;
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
        ROOT = new Element("badge", 1, 1, badgeType, m);
    }

    /** The object class a generated model would have; ActionHandler makes it by its no-argument constructor. */
    public static class Badge extends ComplexDataObject {
        public Badge() {
            super(ROOT);
        }

        public Badge(Element e, ComplexDataType t) {
            super(e, t);
        }
    }

    /** The badge the page shows on GET. */
    public static ComplexDataObject badge() {
        ComplexDataObject o = (ComplexDataObject) ROOT.createObject();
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
        String page = "<%@ page import=\"biz.c24.io.api.data.ComplexDataObject, biz.c24.io.api.web.*\" %>\n"
                + "<%@ taglib uri=\"biz.c24.io.api.web\" prefix=\"io\" %>\n"
                + "<% ComplexDataObject o = \"POST\".equals(request.getMethod())"
                + " ? new ActionHandler().processSubmit(request) : WebFormAttributeTest.badge(); %>\n"
                + "<form method=\"post\" action=\"badge.jsp\">\n"
                + "<io:structure object=\"<%= o %>\" editable=\"true\" addImage=\"add.gif\" removeImage=\"remove.gif\""
                + " jspName=\"badge.jsp\"/>\n</form>\n";
        Files.write(new File(docBase, "badge.jsp").toPath(), page.getBytes("UTF-8"));
        tomcat = new Tomcat();
        tomcat.setBaseDir(tmp.newFolder("tomcat").getAbsolutePath());
        Connector connector = new Connector();
        connector.setPort(0);
        connector.setProperty("address", "127.0.0.1");
        tomcat.setConnector(connector);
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

    /** GETs the page or, with a form body, POSTs it; returns the HTML. */
    private static String request(String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + "badge.jsp").openConnection();
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = c.getOutputStream();
            out.write(form.getBytes("UTF-8"));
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

    @Test
    public void attributeIsPostedBackAsAnAttribute() throws Exception {
        String html = request(null);
        assertTrue(html, html.contains("<input type=\"text\" name=\"@id\" value=\"B1\">"));
        assertTrue(html, html.contains("name=\"|1||@note\""));
        // post the form as a browser would, with the badge's id changed
        StringBuilder form = new StringBuilder();
        Matcher m = Pattern.compile("<input type=\"(?:hidden|text)\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(html);
        while (m.find()) {
            form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(m.group(1), "UTF-8")).append('=')
                    .append(URLEncoder.encode(m.group(1).equals("@id") ? "B7" : m.group(2), "UTF-8"));
        }
        html = request(form.toString());
        assertTrue(html, html.contains("<input type=\"text\" name=\"@id\" value=\"B7\">"));
        assertTrue(html.contains("<input type=\"text\" name=\"room\" value=\"R2\">"));
        // the optional attribute's Add and Remove buttons
        html = request(form + "&%7C1%7C%7C%40note.x=1&%7C1%7C%7C%40note.y=1");
        assertTrue(html, html.contains("<input type=\"text\" name=\"@note\" value=\"\">"));
        html = request(form + "&%40note=x&%7C0%7C%7C%40note%7C0.x=1&%7C0%7C%7C%40note%7C0.y=1");
        assertFalse(html, html.contains("name=\"@note\" value"));
    }
}
