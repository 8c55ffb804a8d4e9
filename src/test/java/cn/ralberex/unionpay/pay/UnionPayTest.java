package cn.ralberex.unionpay.pay;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class UnionPayTest {

    @Test
    public void mainPrintsAmountInFen() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed));
        try {
            UnionPay.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("1401", printed.toString().trim());
    }

}
