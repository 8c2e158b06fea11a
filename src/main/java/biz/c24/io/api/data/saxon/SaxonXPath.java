package biz.c24.io.api.data.saxon;

import biz.c24.io.api.Utils;
import biz.c24.io.api.data.ComplexDataObject;
import biz.c24.io.api.data.DataComponent;
import biz.c24.io.api.data.IOContext;
import biz.c24.io.api.data.IOXPath;
import biz.c24.io.api.data.IOXPathException;
import biz.c24.io.api.data.NamespaceMapping;
import biz.c24.io.api.data.XPathStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;

/**
 * Class which will perform some simple / standard XPaths i.e. those which can
 * all be performed using the simple methods.
 */
public class SaxonXPath implements IOXPath {
   /**
    * Filled with the default configuration on first compile if still null. It is also used for
    * every document wrapper.
    */
   private Configuration config;
   private XPathExpression xpe;
   private boolean ignoreDocumentNode;
   private boolean namespaceAware;
   
   private String expression;
   private String originalExpression;
   private XPathStatement statement;
   public SaxonXPath(String expression) {
      if (expression == null) {
         throw new NullPointerException();
      }
      this.expression = expression;
      this.originalExpression = expression;
      // A bare string expression ignores the document node and is not namespace aware.
      this.ignoreDocumentNode = true;
      this.namespaceAware = false;
   }
   public SaxonXPath(XPathStatement statement) {
      if (statement == null) {
         throw new NullPointerException();
      }
      this.statement = statement;
      this.ignoreDocumentNode = statement.isIgnoreDocumentNode();
      this.namespaceAware = statement.isNamespaceAware();
   }
   /**
    * Set the configuration to use for this XPath
    * @param config the configuration to use
    */
   public void setConfiguration(Configuration config) {
      this.config = config;
   }
   /**
    * Compiles on first use, then clears the source so later calls reuse xpe. If both sources are
    * already null, the existing xpe is kept. A configuration set after compiling does not change
    * the expression.
    */
   private void init() throws IOXPathException {
      try {
         if (expression != null) {
            if (this.config == null) {
               this.config = IoSaxonUtils.getDefaultConfiguration();
            }
            XPathEvaluator eval = IoSaxonUtils.getXpathEvaluator(this.config);
            xpe = eval.createExpression(expression);
         } else if (statement != null) {
            if (this.config == null) {
               this.config = IoSaxonUtils.getDefaultConfiguration();
            }
            xpe = createExpression(statement, this.config);
         }
         expression = null;
         statement = null;
      } catch (XPathException e) {
         throw new IOXPathException(e.getMessage(),e);
      }
   }
   
   public static XPathExpression createExpression(XPathStatement statement, Configuration config) throws IOXPathException {
      if (config == null) {
         throw new NullPointerException("A configuration must be supplied");
      }
      try {
         XPathEvaluator eval = IoSaxonUtils.getXpathEvaluator(config);
         final IndependentContext ic = (IndependentContext)eval.getStaticContext();
         int namespaceCount = statement.getNamespaceCount();
         // A mapping with an empty prefix sets the default element namespace. Others are declared
         // under their prefix.
         for (int i = 0; i < namespaceCount; i++) {
            NamespaceMapping nm = statement.getNamespace(i);
            if (Utils.empty(nm.getPrefix())) {
               ic.setDefaultElementNamespace(nm.getUri());
            } else {
               ic.declareNamespace(nm.getPrefix(), nm.getUri());
            }
         }
         return eval.createExpression(statement.getXPath());
      } catch (XPathException e) {
         throw new IOXPathException(e.getMessage(),e);
      }      
   }
   /*
    * ========================
    * Simple search functions
    * ========================
    */
   public Object getObject(ComplexDataObject o) throws IOXPathException {
      init();
      Object obj = null;
      try {
         obj = xpe.evaluateSingle(new DocumentNode(this.config, o, ignoreDocumentNode, namespaceAware));
         // DataNode results give their underlying object. Other nodes give their string value, and
         // non-node results are returned unchanged.
         if (obj instanceof NodeInfo) {
            if (obj instanceof DataNode) {
               // e.g. elements have a null string which we wouldn't want
               obj = ((DataNode)obj).getUnderlyingObject();
            }
            else {
               obj = ((NodeInfo)obj).getStringValue();
            }
         }
      } catch (XPathException e) {
         throw new IOXPathException(e.getMessage(),e);
      }
      return obj;
   }
   
   public List getList(ComplexDataObject o) throws IOXPathException {
      ComplexDataObject cdo = o;
      
      // Counts the leading /.. parent steps of the expression, navigates that far
      // up the object being passed in, and then evaluates the expression without
      // those steps.
      if (originalExpression != null) {
         expression = originalExpression;
         String expressionT = expression;
         // For example, "/../../a" counts 2 parent steps, climbs two parents and compiles "/a".
         // A "/.." later in the expression is an ordinary parent step and stays.
         int parentCalls = expression.startsWith("/..") ? fixXpath(expression) : 0;
         // Stops at the root if the object has fewer ancestors than requested.
         for (int i = 0; i < parentCalls && cdo.getParent() != null; i ++, cdo=cdo.getParent()) {
           // no-op
         }
         expression = expression.substring(3 * parentCalls);
         init();
         // Restoring the expression means init compiles it again on each getList call.
         expression = expressionT;
      }
      else {
         init();
      }
      List list = null;
      try {
         List tempList = xpe.evaluate(new DocumentNode(this.config, cdo == o ? o : cdo, ignoreDocumentNode, namespaceAware));
         list = new ArrayList(tempList.size());
         for (int i = 0; i < tempList.size(); i++) {
            Object obj = tempList.get(i);
            // Component nodes keep their parent's ComplexDataObject when the parent wraps one,
            // otherwise null. Other results have no parent or component.
            if (obj instanceof ComponentNode) {
               ComponentNode vc = (ComponentNode)obj;
               list.add(new IOContext(vc.getParent() instanceof DataNode && ((DataNode)vc.getParent()).getUnderlyingObject() instanceof ComplexDataObject ? 
                     (ComplexDataObject)((DataNode)vc.getParent()).getUnderlyingObject() : null, vc.getUnderlyingObject(), vc.getUnderlyingComponent()));
            } else {
               // Other nodes are unwrapped as getObject does.
               list.add(new IOContext(null, obj instanceof DataNode ? ((DataNode)obj).getUnderlyingObject()
                     : obj instanceof NodeInfo ? ((NodeInfo)obj).getStringValue() : obj, null));
            }
         }
      } catch (XPathException e) {
         throw new IOXPathException(e.getMessage(),e);
      }
      return list;
   }
  
   public List getList(Object value, DataComponent dc) throws IOXPathException {
      init();
      List list = null;
      try {
         // Wraps a single value and its component as the document for the expression.
         DocumentInfo node = new SimpleDocumentNode(this.config, value, dc,null,null,0);
         List tempList = xpe.evaluate(node);
         list = new ArrayList(tempList.size());
         for (int i = 0; i < tempList.size(); i++) {
            Object obj = tempList.get(i);
            if (obj instanceof ComponentNode) {
               ComponentNode vc = (ComponentNode)obj;
               list.add(new IOContext(vc.getParent() instanceof DataNode && ((DataNode)vc.getParent()).getUnderlyingObject() instanceof ComplexDataObject ? 
                     (ComplexDataObject)((DataNode)vc.getParent()).getUnderlyingObject() : null,vc.getUnderlyingObject(), vc.getUnderlyingComponent()));
            } else {
               list.add(new IOContext(null, obj instanceof DataNode ? ((DataNode)obj).getUnderlyingObject()
                     : obj instanceof NodeInfo ? ((NodeInfo)obj).getStringValue() : obj, null));
            }
         }
      } catch (XPathException e) {
         throw new IOXPathException(e.getMessage(),e);
      }
      return list;
   }

   public boolean getBoolean(ComplexDataObject o) throws IOXPathException {
      boolean bool = false;
      Object obj = getObject(o);
      if (obj instanceof Boolean) {
         bool = ((Boolean)obj).booleanValue();
      } else {
         // Any non-null non-Boolean result, even an empty string, counts as true. Null counts as
         // false.
         bool = (obj != null);
      }
      return bool;
   }
   
   public Number getNumber(ComplexDataObject o) throws IOXPathException {
      Number num = null;
      Object obj = getObject(o);
      if (obj instanceof Number) {
         num = (Number)obj;
      } else if (obj != null) {
         // A present value that is not a Number counts as 1; for example, the string "42" gives 1.
         num = new Integer(1); // the value is here, so return 1
      } else {
         num = new Integer(0); // the value is null, so return 0
      }
      return num;
   }
   
   public String getString(ComplexDataObject o) throws IOXPathException {
      String str = "";
      Object obj = getObject(o);
      // A null result gives the empty string.
      if (obj != null) {
         str = obj.toString();
      }
      return str;
   }
   
   /**
    * Function to get and determine the number of calls the /.. sections of the Xpath provides.
    * @param expression the expression run by the Xpath
    * @return the number of parent calls provided by the xpath expression
    */
   public static int fixXpath(String expression) {
     final String params = " [()]";

     StringTokenizer st = new StringTokenizer(expression, params);

     // track of how many parent calls have been made
     int value = 0;
     
     // find parent node and pass along
      while(st.hasMoreTokens()) {
        String s = st.nextToken();
       if (s.startsWith("/..")) {
         while (s.startsWith("/..")) {
           s = s.substring(3);
           value++;
         }
         // return the number of parent calls.
         return value;
       }
     }
     return value;
   }
}
