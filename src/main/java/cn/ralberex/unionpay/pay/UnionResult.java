/*
 * Carries one call's outcome: a success flag, a message, the transaction number tn when there is
 * one, and the parameter map behind the result.
 */
package cn.ralberex.unionpay.pay;

import java.util.Map;

/**
 * 银联请求结果
 */
public class UnionResult {

    private final boolean success;

    private final String tn;

    private final String msg;

    private final Map<String, String> data;

    public UnionResult(boolean success, String msg, Map<String, String> data) {
        // This form leaves tn null.
        this(success, null, msg, data);
    }

    public UnionResult(boolean success, String tn, String msg, Map<String, String> data) {
        this.success = success;
        this.tn = tn;
        this.msg = msg;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getTn() {
        return tn;
    }

    public String getMsg() {
        return msg;
    }

    public Map<String, String> getData() {
        return data;
    }

}
