package cn.ralberex.unionpay;

/**
 * 常量
 */
public class SDKConstants {

    /** 版本号，签名方法01为SHA-1摘要加RSA签名 */
    public static final String version = "5.0.0";

    /** UTF-8字符集 */
    public static final String encoding_UTF8 = "UTF-8";

}
