package biz.c24.io.example;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class OrderExampleTest {

    @Test
    public void textSampleIsParsedValidatedAndWrittenInEachFormat() throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, "UTF-8"));
        try {
            OrderExample.main(new String[] {"example/order.txt", "text"});
        } finally {
            System.setOut(old);
        }
        String text = out.toString("UTF-8");
        assertTrue(text, text.startsWith("Valid."));
        assertTrue(text, text.contains("<sku>Y7</sku>"));
        assertTrue(text, text.contains("{\"Order\":{\"customer\":\"ACME Ltd\",\"amount\":\"125.5\",\"item\":[{\"sku\":\"X1\",\"qty\":\"2\"},"));
        assertTrue(text, text.contains("      qty: 1"));
    }
}
