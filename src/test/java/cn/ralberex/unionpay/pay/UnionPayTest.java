/*
 * Exercises UnionPay against the local gateway, which is started once before the tests and stopped
 * after all of them. launch creates a fresh order and fails the test unless the launch succeeds.
 * Gateway.pay then marks the order paid and returns a signed notification, so the tests can check
 * notification handling, status queries and refunds before and after payment.
 */
package cn.ralberex.unionpay.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.ralberex.unionpay.UnionNotfactionParams;
import gateway.Gateway;

public class UnionPayTest {

    private static final String MER_ID = "100000000000001";
    /**
     * The transaction time is fixed, so orders differ by id alone.
     */
    private static final String TXN_TIME = "20261212150000";
    /**
     * The counter is static because JUnit creates a new instance for each test method; this keeps
     * order ids distinct.
     */
    private static int orders;
    private final UnionPay unionPay = new UnionPay();

    @BeforeClass
    public static void startGateway() throws Exception {
        Gateway.start();
    }

    @AfterClass
    public static void stopGateway() {
        Gateway.stop();
    }

    /** 发起一笔新订单，返回订单号 */
    private String launch() {
        String orderId = "order" + ++orders;
        UnionResult result = unionPay.unionLaunchReq(MER_ID, orderId, TXN_TIME, "1401", "http://localhost/notify", null, null);
        assertTrue(result.getMsg(), result.isSuccess());
        return orderId;
    }

    @Test
    public void mainPrintsAmountInFen() {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Output is captured to read what main prints, and it is restored in finally so a failure
        // does not leave it redirected.
        System.setOut(new PrintStream(printed));
        try {
            UnionPay.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertEquals("1401", printed.toString().trim());
    }

    @Test
    public void launchGivesEachOrderItsTnAndSignsOnlyGivenOptionalFields() {
        // An empty orderDesc and a null reqReserved are both expected to be left out of the
        // returned data, while given values appear in it.
        UnionResult first = unionPay.unionLaunchReq(MER_ID, "launch1", TXN_TIME, "1401", "http://localhost/notify", "", null);
        UnionResult second = unionPay.unionLaunchReq(MER_ID, "launch2", TXN_TIME, "1401", "http://localhost/notify", "订单", "r1");
        assertTrue(first.isSuccess() && second.isSuccess());
        assertNotEquals(first.getTn(), second.getTn());
        assertFalse(first.getData().containsKey("orderDesc") || first.getData().containsKey("reqReserved"));
        assertEquals("订单", second.getData().get("orderDesc"));
        assertEquals("r1", second.getData().get("reqReserved"));
    }

    @Test
    public void notificationValidatesOnlyUnchangedFields() throws Exception {
        Map<String, String[]> notification = Gateway.pay(launch());
        UnionResult result = unionPay.notifactionValidate(notification);
        assertTrue(result.isSuccess());
        assertEquals(notification.get("queryId")[0], result.getData().get("queryId"));

        // Changing txnAmt after signing changes the digest text, so verification must fail.
        notification.put("txnAmt", new String[] {"1"});
        result = unionPay.notifactionValidate(notification);
        assertFalse(result.isSuccess());
        assertEquals("验签失败", result.getMsg());
    }

    @Test
    public void notificationParamsJoinValuesAndDropEmptyOnes() {
        Map<String, String> params = UnionNotfactionParams.getAllRequestParam(
                Map.of("a", new String[] {"1", "2"}, "b", new String[] {""}, "c", new String[0]));
        assertEquals(Map.of("a", "12"), params);
    }

    @Test
    public void queryFailsUntilTheOrderIsPaid() throws Exception {
        String orderId = launch();
        UnionResult result = unionPay.queryOrderStatus(MER_ID, orderId, TXN_TIME);
        // Before pay, the gateway reports origRespCode 05, which the query must treat as failure.
        assertFalse(result.isSuccess());
        assertEquals("其他应答码为失败请排查原因", result.getMsg());

        String queryId = Gateway.pay(orderId).get("queryId")[0];
        result = unionPay.queryOrderStatus(MER_ID, orderId, TXN_TIME);
        assertTrue(result.isSuccess());
        assertEquals(queryId, result.getData().get("queryId"));
    }

    @Test
    public void refundTakesOnlyThePaidOrdersQueryId() throws Exception {
        String orderId = launch();
        String queryId = Gateway.pay(orderId).get("queryId")[0];
        assertTrue(unionPay.unionReturnGoods(MER_ID, "http://localhost/notify", orderId, "1401", queryId).isSuccess());
        // The gateway accepts a refund only when origQryId matches a paid order's queryId.
        assertFalse(unionPay.unionReturnGoods(MER_ID, "http://localhost/notify", orderId, "1401", "unknown").isSuccess());
    }

    @Test
    public void callFailsWhenGatewayIsDown() throws Exception {
        // With no server listening, the post returns an empty map, which should produce this
        // message; the gateway is restarted in finally for later tests.
        Gateway.stop();
        try {
            UnionResult result = unionPay.queryOrderStatus(MER_ID, "order", TXN_TIME);
            assertFalse(result.isSuccess());
            assertEquals("未获取到返回报文或返回http状态码非200", result.getMsg());
        } finally {
            Gateway.start();
        }
    }

}
