package biz.c24.io.api.presentation;
import biz.c24.io.api.data.*;
import java.nio.ByteBuffer;
import biz.c24.io.api.data.SimpleDataObject;
import org.junit.Test;
public class Scr15Test {
    static DataModel M = new DataModel();
    public static class C extends ComplexDataObject {
        public C(Element e, ComplexDataType t) { super(e, t); }
        public SimpleDataObject createSDO(ByteBuffer b) { return new S(); }
    }
    public static class S extends SimpleDataObject { public String getComplexDataObjectName() { return ""; } }
    @Test public void all() throws Exception {
        String[] cls = {"SQLDateDataType","SQLTimeDataType","SQLTimestampDataType","ISO8601GDayDataType","ISO8601GMonthDataType","ISO8601GMonthDayDataType","ISO8601GYearDataType","ISO8601GYearMonthDataType","UnsignedByteDataType","Signed1ByteWordDataType","Unsigned1ByteWordDataType","Signed2ByteWordDataType","Unsigned2ByteWordDataType","Signed4ByteWordDataType","Unsigned4ByteWordDataType","Signed8ByteWordDataType","Unsigned8ByteWordDataType","UnsignedShortDataType","UnsignedIntDataType","UnsignedLongDataType","HexBinaryDataType","UnboundByteDataType","SQLBlobDataType","NormalizedStringDataType","TokenDataType"};
        for (String c : cls) {
            try {
                DataType t = (DataType) Class.forName("biz.c24.io.api.data."+c).getMethod("getInstance").invoke(null);
                ComplexDataType ct = new ComplexDataType(); ct.setName("T"+c); ct.setModel(M); ct.setValidObjectClass(C.class);
                ct.addElementDecl(new Element("v",1,1,t,M));
                Element root = new Element("r",1,1,ct,M);
                ComplexDataObject o = (ComplexDataObject) root.createObject();
                Object v = sample(t.getValidObjectClass());
                o.addElement("v", v);
                SdoSink.SdoContext ctx = new SdoSink().writeToSdoWithContext(o);
                System.out.println(c+" OK "+t.getValidObjectClass().getName()+" "+ctx.getChildren().get(0).getSize());
            } catch (Throwable e) { System.out.println(c+" FAIL "+e); }
        }
    }
    static Object sample(Class k) throws Exception {
        if (k==Short.class) return (short)5; if (k==Integer.class) return 5; if (k==Long.class) return 5L; if (k==Byte.class) return (byte)5;
        if (k==java.math.BigInteger.class) return java.math.BigInteger.TEN; if (k==byte[].class) return new byte[]{1};
        if (k==java.sql.Date.class) return new java.sql.Date(0); if (k==java.sql.Time.class) return new java.sql.Time(0); if (k==java.sql.Timestamp.class) return new java.sql.Timestamp(0);
        if (k==String.class) return "x"; if (k==java.sql.Blob.class) return new javax.sql.rowset.serial.SerialBlob(new byte[]{1});
        if (k==java.util.Date.class) return new java.util.Date(0);
        return k.getConstructor(long.class).newInstance(0L);
    }
}
