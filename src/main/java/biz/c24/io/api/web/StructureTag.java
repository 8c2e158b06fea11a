/*
 * Renders a ComplexDataObject tree as an HTML table in a JSP page, optionally drilled down to a
 * subtree named by an xpath request parameter and cut to a chosen number of levels. doStartTag
 * resolves the drill-down target and view depth, validates that target, then writes a breadcrumb
 * header, hidden inputs for everything outside the target, depth links and finally one row per
 * attribute or element occurrence. The generate overloads walk the tree, with generateRow,
 * generateName, generateValue and generateAddRemoveButtons writing each row's cells. A visible
 * flag decides whether a node becomes table cells or only hidden inputs, so values outside the
 * shown rows still post back with the form. Input names carry relative xpaths, and Add/Remove
 * buttons carry the parent xpath and field for the action handler.
 */
package biz.c24.io.api.web;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.Attribute;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ComplexDataType;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.Element;
import biz.c24.io.api.data.Enumeration;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationEventCollector;
import biz.c24.io.api.data.ValidationManager;
import biz.c24.io.api.data.saxon.SaxonXPath;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class StructureTag extends TagSupport {
   /**
    * Request parameter names, read in doStartTag and written back into every drill-down and depth
    * link.
    */
   static final String KEY_XPATH = "xpath";
   static final String KEY_DEPTH = "depth";

   private ComplexDataObject object;
   private String editable;
   private String addImage;
   private String removeImage;
   private String jspName;
   private String inputNamePrefix;
   
   /**
    * The node whose fields become visible rows: the root, or the complex object the xpath
    * parameter resolves to.
    */
   private ComplexDataObject drillDownObject; 
   /**
    * Number of complex-element levels under drillDownObject, counting it as 1; it sets name-cell
    * colspans and the number of depth links.
    */
   private int maxDepth;
   /**
    * Absolute depth of drillDownObject, subtracted so its own fields sit at relative depth 0.
    */
   private int rootDepth;
   /**
    * Selected view depth from the request, or -1 to show every level.
    */
   private int depth;
   /**
    * Escaped query fragments of the current request, carried into generated links so drilling
    * keeps the chosen depth and picking a depth keeps the drill-down; null when the parameter is
    * absent.
    */
   private String currentXPathUrl;
   private String currentDepthUrl;

   public int doStartTag() throws JspException {
      // Per-request state is reset first because a tag instance can be reused across requests.
      depth = -1;
      currentXPathUrl = null;
      currentDepthUrl = null;
      
      // A null prefix would put the text "null" into every input name through string
      // concatenation.
      if(getInputNamePrefix() == null) {
        setInputNamePrefix("");
      }
      
      drillDownObject = object;
      try {
        // "/" names the root, so it is treated like an absent parameter.
        if(pageContext.getRequest().getParameter(KEY_XPATH) != null && !pageContext.getRequest().getParameter(KEY_XPATH).equals("/")) {
            String xpath = pageContext.getRequest().getParameter(KEY_XPATH);
            currentXPathUrl = KEY_XPATH + "=" + escapeHtml(xpath);

            try {
                // When the xpath fails or resolves to something that is not a complex object, the
                // root stays as the drill-down target.
                Object obj = new SaxonXPath(xpath).getObject(object);
                if(obj instanceof ComplexDataObject)
                    drillDownObject = (ComplexDataObject)obj;
            } catch (IOXPathException ex) {
            }
        }

        // Computed before the depth parameter is read so an out-of-range depth can be rejected.
        maxDepth = maxDepth(drillDownObject);
        
        if(pageContext.getRequest().getParameter(KEY_DEPTH) != null) {
            String depthStr = pageContext.getRequest().getParameter(KEY_DEPTH);
            currentDepthUrl = KEY_DEPTH + "=" + escapeHtml(depthStr);
            try {
                depth = Integer.parseInt(depthStr);
                // For example, with maxDepth 3 the values 0, 4 or "abc" all leave depth at -1,
                // showing every level.
                if(depth <= 0 || depth > maxDepth)
                    depth = -1;
            } catch (NumberFormatException nfe) {
            }
        }

        ValidationEventCollector validationCollector = new ValidationEventCollector();
        ValidationManager validationManager = new ValidationManager();
        validationManager.addValidationListener(validationCollector);
        // Only the drill-down subtree is validated; the fail events colour and anchor names in
        // generateName and mark values invalid in generateValue.
        validationManager.validateByEvents(drillDownObject);
        ValidationEvent[] errors = validationCollector.getFailEvents();

        rootDepth = Utils.depth(drillDownObject);

        pageContext.getOut().println("<input type=\"hidden\" name=\"" + getInputNamePrefix() + "RootElementClassName\" value=\"" + object.getClass().getName() + "\"/>");
        pageContext.getOut().println("<table width=\"100%\" border=\"0\">");

        // header
        pageContext.getOut().print("<tr><td align=\"left\" width=\"100%\" colspan=\"" + (maxDepth + 4) + "\">");
        // Breadcrumb: each ancestor becomes a link to its own xpath, followed by the current
        // node's name as plain text.
        ComplexDataObject[] arr = Utils.ancestorArrayReversed(drillDownObject);
        for(int i = 0; i < arr.length; i++) {
            pageContext.getOut().print(
                    "<a href=\"" + getJspName() + "?"
                    + KEY_XPATH + "=" + Utils.xpath(arr[i])
                    + (currentDepthUrl == null ? "" : "&amp;" + currentDepthUrl) + "\">"
                    + arr[i].getName() + "</a> / ");
        }
        pageContext.getOut().print(drillDownObject.getName());

        // Hidden pass over the whole tree; generate stops at drillDownObject, so only values
        // outside the visible part are written, inside this header cell, keeping them in the
        // posted form.
        generate(object, errors, false);

        pageContext.getOut().println("</td></tr>");

        if(maxDepth > 1) {
            // depth selection
            pageContext.getOut().print("<tr><td align=\"right\" width=\"100%\" colspan=\"" + (maxDepth + 4) + "\">View Depth ");
            // Links are numbered 1 to maxDepth, matching the range accepted for the depth
            // parameter.
            for(int i = 0; i < maxDepth; i++) {
                if(i > 0) pageContext.getOut().print(" - ");
                pageContext.getOut().print(
                        "<a href=\"" + getJspName() + "?" 
                        + (currentXPathUrl == null ? "" : currentXPathUrl + "&amp;") 
                        + KEY_DEPTH + "=" + (i+1)
                        + "\">" + (i+1) + "</a>"
                        );
            }
            pageContext.getOut().println("</td></tr>");
        }

        generate(drillDownObject, errors, true);
        
        pageContext.getOut().println("</table>");
      } catch (IOException ex) {
          throw new JspException(ex);
      }
      
      // Zero is TagSupport.SKIP_BODY, so the tag body is never evaluated.
      return 0;
   }

   // Escapes text before it is written into HTML content or attributes
   static String escapeHtml(String s) {
       // The ampersand is replaced first; doing it later would turn the entities added for the
       // other characters into "&amp;lt;" and the like.
       return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
   }
   
   protected void generate(ComplexDataObject obj, ValidationEvent[] errors, boolean visible) throws IOException {
        // In the hidden pass the visible subtree is skipped because the visible pass writes its
        // inputs itself.
        if(!visible && obj == drillDownObject)
            return;
       
        // Depth relative to drillDownObject; it drives indentation and the depth cut-off.
        int thisDepth = Utils.depth(obj) - rootDepth;

        // Attributes are handled before elements, so their rows come first under each node.
        int attrDeclCount = obj.getAttrDeclCount();
        for(int i = 0; i < attrDeclCount; i++) {
            generate(obj, obj.getAttrDecl(i), errors, visible, thisDepth);
        }

        int elementDeclCount = obj.getElementDeclCount();
        for(int i = 0; i < elementDeclCount; i++) {
            generate(obj, obj.getElementDecl(i), errors, visible, thisDepth);
        }
    }
    
    /**
     * Writes every row for one declared field of obj: parser-failure rows first, then either one
     * row per child or, with no children, an empty placeholder row.
     */
    protected void generate(ComplexDataObject obj, DataComponent c, ValidationEvent[] errors, boolean visible, int thisDepth) throws IOException {
        boolean parserErrorPresent = false;
        // The action handler stores values that failed to parse as a Set of ParserFailure under
        // this key per field; each is shown with its raw data and index -1, so it gets no Remove
        // button.
        if(obj.getClientProperty(ActionHandler.KEY_PARSER_ERRORS + " - " + c.getName()) != null) {
            Iterator it = ((Set)obj.getClientProperty(ActionHandler.KEY_PARSER_ERRORS + " - " + c.getName())).iterator();
            while(it.hasNext()) {
                ParserFailure pe = (ParserFailure)it.next();
                generateRow(obj, c, errors, pe.getData(), -1, visible, true, thisDepth);
                parserErrorPresent = true;
            }
        }

        int childCount = obj.getChildCount(c);
        // The placeholder row appears only when visible, with a null value and index -1, which
        // lets generateAddRemoveButtons offer Add on an empty field.
        if(childCount == 0 && !parserErrorPresent) {
            if(visible) {
                pageContext.getOut().println("<tr>");
                generateName(obj, c, errors, null, -1, thisDepth, visible, false);
                generateValue(obj, c, errors, null, -1, thisDepth, visible, false);
                generateAddRemoveButtons(obj, c, errors, null, -1, thisDepth, visible, false);
                pageContext.getOut().println("</tr>");
            }
        } else {
            for(int j = 0; j < childCount; j++) {
                Object value = obj.getChild(c, j);
                generateRow(obj, c, errors, value, j, visible, false, thisDepth);
            }
        }
    }

    /**
     * Writes one occurrence; for a complex type it also recurses into the child object after its
     * own row.
     */
    protected void generateRow(ComplexDataObject obj, DataComponent c, ValidationEvent[] errors, Object value, int index, boolean visible, boolean parserError, int thisDepth) throws IOException {
        if(c.getType() instanceof ComplexDataType){
            if(visible) {
                pageContext.getOut().println("<tr>");
                generateName(obj, c, errors, value, index, thisDepth, visible, parserError);
            }
            generateValue(obj, c, errors, value, index, thisDepth, visible, parserError);
            
            // A child's fields are visible only when their relative depth, thisDepth + 1, is below
            // the selected depth; with depth 2, fields at depth 0 recurse visibly but those at
            // depth 1 send their children as hidden inputs.
            boolean isNextVisible = depth == -1 || (thisDepth + 1) < depth;
            if(visible) {
                generateAddRemoveButtons(obj, c, errors, value, index, thisDepth, visible, parserError);
                // The row closes before the children when they become rows of their own; otherwise
                // the hidden inputs of the collapsed children are written inside this row and it
                // closes after them.
                if(isNextVisible)
                    pageContext.getOut().println("</tr>");
            }

            generate((ComplexDataObject)value, errors, visible && isNextVisible);
            
            if(visible && !isNextVisible)
                pageContext.getOut().println("</tr>");
        } else {
            if(visible) {
                pageContext.getOut().println("<tr>");
                generateName(obj, c, errors, value, index, thisDepth, visible, parserError);
            }
            generateValue(obj, c, errors, value, index, thisDepth, visible, parserError);
            if(visible) {
                generateAddRemoveButtons(obj, c, errors, value, index, thisDepth, visible, parserError);
                pageContext.getOut().println("</tr>");
            }
        }
    }
    
    protected void generateAddRemoveButtons(ComplexDataObject obj, DataComponent c, ValidationEvent[] errors, Object value, int index, int thisDepth, boolean visible, boolean parserError) throws IOException {
        // An Add button shows only on the last existing child, or on the empty placeholder row,
        // where index -1 equals a count of 0 minus 1. It also needs room under the maximum
        // cardinality, where -1 means unbounded. The input name encodes prefix|1|parent
        // xpath|field for the action handler, an attribute's field as "@" and its name.
        if((obj.getChildCount(c) < c.getMaxCardinality() || c.getMaxCardinality() == -1) && index == obj.getChildCount(c) - 1 && Boolean.valueOf(isEditable())) {
            pageContext.getOut().println("<td width=\"5%\"><input name=\"" + getInputNamePrefix() + "|1|" + Utils.xpath(obj) + "|" + (c instanceof Attribute ? "@" : "") + c.getName() + "\" type=\"image\" src=\"" + getAddImage() + "\" alt=\"Add\"></td>");
        } else {
            pageContext.getOut().println("<td width=\"5%\"></td>");
        }

        // Remove needs more children than the minimum cardinality and a real child index, so
        // placeholder and parser-failure rows (index -1) never get one; the name adds "|0|" and
        // the child index.
        if(obj.getChildCount(c) > c.getMinCardinality() && obj.getChildCount(c) > 0 && index >= 0 && isEditable()) {
            pageContext.getOut().println("<td width=\"5%\"><input name=\"" + getInputNamePrefix() + "|0|" + Utils.xpath(obj) + "|" + (c instanceof Attribute ? "@" : "") + c.getName() + "|" + index + "\" type=\"image\" src=\"" + getRemoveImage() + "\" alt=\"Remove\"></td>");
        } else {
            pageContext.getOut().println("<td width=\"5%\"></td>");
        }
    }

    protected void generateName(ComplexDataObject obj, DataComponent c, ValidationEvent[] errors, Object value, int index, int thisDepth, boolean visible, boolean parserError) throws IOException {
        // One empty cell per level of indentation.
        for(int i = 0; i < thisDepth; i++) {
            pageContext.getOut().print("<td width=\"20\" align=\"left\"></td>");
        }

        // name
        String xpath = Utils.xpath(obj) + "/" + c.getName();
        // The drill-down link uses a 1-based predicate, so child index 1 of "/a/b" links to
        // "/a/b[2]".
        if(index != -1) xpath += "[" + (index + 1) + "]";
        // Indent cells plus this colspan always add up to maxDepth columns; with maxDepth 3 and
        // thisDepth 1 that is one indent cell and a colspan of 2.
        pageContext.getOut().print("<td width=\"20\" colspan=\"" + (maxDepth - thisDepth) + "\"><font ");
        // The name turns red when any fail event's context xpath and field name match this field.
        for(int i = 0; i < errors.length; i++) {
            if(Utils.xpath(errors[i].getContext()).equals(Utils.xpath(obj)) && errors[i].getFieldName().equals(c.getName())) {
                pageContext.getOut().print(" color=\"red\"");
                break;
            }
        }
        pageContext.getOut().print(">");
        // Every matching event gets an anchor named after its 1-based position in the errors
        // array, so one name cell can hold several anchors.
        for(int i = 0; i < errors.length; i++) {
            if(Utils.xpath(errors[i].getContext()).equals(Utils.xpath(obj)) && errors[i].getFieldName().equals(c.getName()))
                pageContext.getOut().print("<a name=\"error" + (i+1) + "\"/>");
        }
        // Only complex fields become drill-down links; simple fields show their plain name.
        if(c.getType() instanceof ComplexDataType)
            pageContext.getOut().print("<a href=\"" + getJspName() + "?" + KEY_XPATH + "=" + xpath
                    + (currentDepthUrl == null ? "" : "&amp;" + currentDepthUrl)
                    + "\">" + c.getName() + "</a>");
        else
            pageContext.getOut().print(c.getName());
        pageContext.getOut().print("</font></td>");
    }

    protected void generateValue(ComplexDataObject obj, DataComponent c, ValidationEvent[] errors, Object value, int index, int thisDepth, boolean viewable, boolean parserError) throws IOException {
        boolean editable = isEditable();

        // value
        if(value == null) {
            // A null value, as on placeholder rows, gives an empty cell and no input, so the field
            // posts nothing.
            pageContext.getOut().print("<td></td>");
        } else {
            // Index 0 and -1 get no predicate, so the first occurrence posts as "a/b" rather than
            // "a/b[1]"; an attribute posts as "a/@b". Leading slashes are stripped so input names
            // are relative paths.
            String xpath = Utils.xpath(obj) + "/" + (c instanceof Attribute ? "@" : "") + c.getName() + (index < 1 ? "" : "[" + String.valueOf(index + 1) + "]");
            while(xpath.startsWith("/")) xpath = xpath.substring(1);
            // A parser-failure row shows the raw text that failed rather than formatting it
            // through the component.
            String valueString = parserError ? value.toString() : c.formatObject(value);

            // Hidden mode: complex nodes post an empty value, marking that the node exists while
            // its own fields post under their own inputs.
            if(!viewable) {
                pageContext.getOut()
                    .println(
                    "<input type=\"hidden\" name=\"" + getInputNamePrefix() + xpath + "\" value=\""
                    + (value instanceof ComplexDataObject ? "" : escapeHtml(valueString))
                    + "\"/>");
            } else if(value instanceof ComplexDataObject) {
                pageContext.getOut()
                    .println(
                    "<td>"
                    + "<input type=\"hidden\" name=\"" + getInputNamePrefix() + xpath + "\" value=\"\"/>");
            } else {
                Enumeration enumeration = c.getType().getEnumeration();
                boolean valid = true;
                // The valid flag reaches only the custom hook; the built-in controls ignore it.
                for(int i = 0; i < errors.length && valid; i++) {
                    if(Utils.xpath(errors[i].getContext()).equals(Utils.xpath(obj)) && errors[i].getFieldName().equals(c.getName())) {
                        valid = false;
                    }
                }
                pageContext.getOut().print("<td width=\"10%\">");

                if(editable && isGenerateValueCustom(c)) {
                    generateValueCustom(c, valueString, xpath, valid);
                } else if(editable && enumeration != null) {
                    pageContext.getOut().println("<select name=\"" + getInputNamePrefix() + xpath + "\">");
                    int count = enumeration.getCount();
                    for(int k = 0; k < count; k++) {
                        pageContext.getOut().print("<option");
                        // The option matching the current formatted value is preselected; with no
                        // match the browser selects the first option.
                        if(enumeration.getValue(k).equals(valueString)) {
                            pageContext.getOut().print(" selected");
                        }
                        pageContext.getOut().print(">" + escapeHtml(String.valueOf(enumeration.getValue(k))));
                    }
                    pageContext.getOut().println("</select>");
                } else if(editable && enumeration == null) {
                    pageContext.getOut().print(
                        "<input type=\"text\" name=\"" + getInputNamePrefix() + xpath + "\" value=\"" + escapeHtml(valueString) + "\">"
                    );
                } else {
                    // Read-only mode shows escaped text and writes no input.
                    pageContext.getOut().print(escapeHtml(valueString));
                }
                pageContext.getOut().print("</td>");
            }
        }
    }

    /**
     * Subclass hook; returning true for a component routes its editable value cell to
     * generateValueCustom, which writes the cell content between the td tags.
     */
    protected boolean isGenerateValueCustom(DataComponent c) {
        return false;
    }
    
    protected void generateValueCustom(DataComponent c, String value, String xpath, boolean valid) throws IOException {
    }
    
    /**
     * Recurses only into complex-typed elements, so attributes and simple elements add no level; a
     * root whose child has a complex grandchild with no complex children returns 3.
     */
    private int maxDepth(ComplexDataObject obj) {
        int maxDepth = 0;
        int elementDeclCount = obj.getElementDeclCount();
        for(int i = 0; i < elementDeclCount; i++) {
            Element e = obj.getElementDecl(i);
            if(e.getType() instanceof ComplexDataType) {
                int elementCount = obj.getElementCount(e.getName());
                for(int j = 0; j < elementCount; j++)
                    maxDepth = Math.max(maxDepth, maxDepth((ComplexDataObject)obj.getElement(e.getName(), j)));
            }
        }
        return maxDepth + 1;
    }

    /**
     * Boolean.valueOf yields true only for "true" in any letter case; null or any other text means
     * read-only.
     */
    private boolean isEditable() {
        return Boolean.valueOf(getEditable());
    }

    public ComplexDataObject getObject() {
        return object;
    }

    public void setObject(ComplexDataObject object) {
        this.object = object;
    }

    public String getEditable() {
        return editable;
    }

    public void setEditable(String editable) {
        this.editable = editable;
    }

    public String getAddImage() {
        return addImage;
    }

    public void setAddImage(String addImage) {
        this.addImage = addImage;
    }

    public String getRemoveImage() {
        return removeImage;
    }

    public void setRemoveImage(String removeImage) {
        this.removeImage = removeImage;
    }

    public String getInputNamePrefix() {
        return inputNamePrefix;
    }

    public void setInputNamePrefix(String inputNamePrefix) {
        this.inputNamePrefix = inputNamePrefix;
    }

    public String getJspName() {
        return jspName;
    }

    public void setJspName(String jspName) {
        this.jspName = jspName;
    }

   /**
    * Serialization hook that keeps the deserialized instance as it is.
    */
   private Object readResolve() {
       return this;
   }
}
