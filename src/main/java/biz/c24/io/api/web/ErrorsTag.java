/*
 * Renders the validation failures of a ComplexDataObject as an HTML ordered list. Each item links
 * to an "#errorN" anchor in the page named by jspName, with N counting from 1. It shows the field
 * name and the failure message, escaped for HTML.
 */
package biz.c24.io.api.web;

import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.ValidationEvent;
import biz.c24.io.api.data.ValidationEventCollector;
import biz.c24.io.api.data.ValidationManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

public class ErrorsTag extends TagSupport {
  private ComplexDataObject object;
  private String jspName;

  public int doStartTag() throws JspException {
    
    try {
      final ValidationEventCollector collector= new ValidationEventCollector();
      final ValidationManager manager= new ValidationManager();
      manager.addValidationListener(collector);
      manager.validateByEvents(object);
      final ValidationEvent[] errors= collector.getFailEvents();
      pageContext.getOut().println("<ol>");
      for (int i= 0; i < errors.length; i++) {
        String message= errors[i].getMessage();
        // When the form's parse of this field failed, ActionHandler stored ParserFailure entries
        // on the failing object. The first entry the HashSet yields, in no set order, replaces the
        // validation message with the parser's message.
        final Set failures=(Set)errors[i].getContext().getClientProperty(ActionHandler.KEY_PARSER_ERRORS + " - " + errors[i].getFieldName());
        if(failures!=null){
          for (Iterator f = failures.iterator();f.hasNext();) {
            final ParserFailure failure = (ParserFailure) f.next();
            message=failure.getException().getMessage();
            break;
          }
        }
        pageContext.getOut().println("<li><a href=\"" + getJspName() + "#error" + (i + 1) + "\">" + errors[i].getFieldName() + "</a> " + StructureTag.escapeHtml(String.valueOf(message)) + "</li>");
      }
      pageContext.getOut().println("</ol>");
    }catch(IOException e) {
      throw new JspException(e);
    }

    return TagSupport.SKIP_BODY;
  }

  public ComplexDataObject getObject() {
    return object;
  }

  public void setObject(ComplexDataObject object) {
    this.object = object;
  }

  public String getJspName() {
    return jspName;
  }

  public void setJspName(String jspName) {
    this.jspName = jspName;
  }

  private Object readResolve(){
    return this;
  }
}
