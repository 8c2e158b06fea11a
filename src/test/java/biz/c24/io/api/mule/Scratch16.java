package biz.c24.io.api.mule;
import biz.c24.io.api.data.*;
import biz.c24.io.api.presentation.*;
import java.io.*;
import java.util.*;
import org.junit.Test;
public class Scratch16 {
  static List<String> run(String data) {
    final List<String> got = new ArrayList<String>();
    try {
    new StreamingParserUMO(MuleTest.FileElement.class, MuleTest.FileElement.class, new DownstreamComponent() {
      public void process(ComplexDataObject o) { got.add(String.valueOf(o.getElement("name"))+"/"+o.getElement("qty")); }
    }).parse(new ByteArrayInputStream(data.getBytes()));
    } catch (Exception e) { got.add("EX " + e); }
    return got;
  }
  @Test public void c() throws Exception {
    System.out.println(run("pen,3\nink,x\ncap,4\n"));
    IntDataType q = new IntDataType(); q.setName("Qty"); q.setModel(MuleTest.M); q.setMaxInclusive(Integer.valueOf(9));
    ComplexDataType lt = (ComplexDataType) MuleTest.LINE; Element old = lt.getElementDecl("qty"); int i = lt.getElementDeclIndex(old); lt.removeElementDecl(old); lt.addElementDecl(new Element("qty",1,1,q,MuleTest.M));
    System.out.println(run("pen,3\nink,12\ncap,4\n"));
    System.out.println(run("pen,3\n,5\ncap,4\n"));
    IOComplexDataObjectToString s = new IOComplexDataObjectToString(); s.setSinkClassname(XMLSink.class.getName()); s.setElementClassname(MuleTest.FileElement.class.getName()); s.initialise();
    StringToIOComplexDataObject p = new StringToIOComplexDataObject();
    p.setSourceClassname(TextualSource.class.getName()); p.setElementClassname(MuleTest.FileElement.class.getName());
    p.initialise();
    ComplexDataObject o = (ComplexDataObject) p.transform("a,1\n");
    System.out.println(o.getDefiningElementDecl()+" "+o.getDefiningElementDecl().getClass());
    System.out.println(s.transform(o));
    System.out.println(o.getDefiningElementDecl());
  }
}
