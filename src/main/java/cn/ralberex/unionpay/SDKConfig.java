/*
 * Keeps one shared set of properties read from acp_sdk.properties on the classpath. The getters
 * return null until loadPropertiesFromSrc has run, or when a key is absent.
 */
package cn.ralberex.unionpay;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * 配置，读取类路径下的acp_sdk.properties
 */
public class SDKConfig {

    private static final SDKConfig config = new SDKConfig();

    private final Properties properties = new Properties();

    public static SDKConfig getConfig() {
        return config;
    }

    /**
     * 从类路径加载属性文件
     */
    public void loadPropertiesFromSrc() {
        // If the resource is absent, getResourceAsStream gives null and Properties.load throws
        // NullPointerException, which this catch does not wrap.
        try (InputStream in = SDKConfig.class.getClassLoader().getResourceAsStream("acp_sdk.properties")) {
            // A repeated call loads into the same Properties, replacing matching keys without
            // removing others.
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** App交易请求地址 */
    public String getAppRequestUrl() {
        return properties.getProperty("appRequestUrl");
    }

    /** 签名证书路径（PKCS12） */
    public String getSignCertPath() {
        return properties.getProperty("signCert.path");
    }

    /** 签名证书密码 */
    public String getSignCertPwd() {
        return properties.getProperty("signCert.pwd");
    }

    /** 验签证书路径（银联证书） */
    public String getValidateCertPath() {
        return properties.getProperty("validateCert.path");
    }

}
