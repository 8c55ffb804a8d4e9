/*
 * Starts the local gateway, launches one order and then queries its status, printing each result's
 * success flag, tn and message. The gateway is stopped in finally even when a call throws.
 */
package example;

import cn.ralberex.unionpay.pay.UnionPay;
import cn.ralberex.unionpay.pay.UnionResult;
import gateway.Gateway;

import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;

/**
 * 示例：对本地替身网关发起支付并查询订单
 */
public class Example {

    public static void main(String[] args) throws Exception {
        Gateway.start();
        try {
            UnionPay unionPay = new UnionPay();
            // The millisecond timestamp gives the order a new id on each run.
            String orderId = "order" + System.currentTimeMillis();
            String txnTime = DateFormatUtils.format(new Date(), "yyyyMMddHHmmss");
            print("launch", unionPay.unionLaunchReq("100000000000001", orderId, txnTime, "1401", "http://localhost/notify", "示例订单", null));
            print("query", unionPay.queryOrderStatus("100000000000001", orderId, txnTime));
        } finally {
            Gateway.stop();
        }
    }

    private static void print(String call, UnionResult result) {
        System.out.println(call + ": success=" + result.isSuccess() + " tn=" + result.getTn() + " msg=" + result.getMsg());
    }

}
