/*
 * Writes the object's text form into the page in a <tt> block. The text is HTML-escaped first, so
 * the "<br>" tags substituted for each CRLF pair stay live; lone line feeds are left as they are.
 */
package biz.c24.io.api.web;

import biz.c24.io.api.data.ComplexDataObject;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class PreviewTag extends TagSupport {

	private ComplexDataObject object;

	public int doStartTag() throws JspException {
		
		try {
			pageContext.getOut().print("<tt>" + StructureTag.escapeHtml(object.toString()).replaceAll("\r\n", "<br>") + "</tt>");
		} catch (IOException e) {
			throw new JspException(e);
		}
		
		return SKIP_BODY;
	}
	
	public ComplexDataObject getObject() {
		return object;
	}
	public void setObject(ComplexDataObject object) {
		this.object = object;
	}
	
	
    private Object readResolve(){
        return this;
    }
	
	
}
