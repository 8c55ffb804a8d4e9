/*
 * Signs outgoing parameters with the merchant's PKCS12 key, verifies received parameters against
 * the configured X.509 certificate, and posts form-encoded requests. sign and validate feed
 * SHA1withRSA the same text built by digest, so a signed map verifies only while no field but
 * signature is changed. Paths and the password come from the SDKConfig singleton, whose properties
 * must already be loaded.
 */
package cn.ralberex.unionpay;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.TreeMap;

/**
 * 签名、验签与发送请求
 */
public class AcpService {

    /**
     * 签名：加入certId与signature
     * @param data 请求参数
     * @param encoding 字符集
     * @return 签名后的参数
     */
    public static Map<String, String> sign(Map<String, String> data, String encoding) {
        SDKConfig config = SDKConfig.getConfig();
        try (InputStream in = new FileInputStream(config.getSignCertPath())) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            char[] pwd = config.getSignCertPwd().toCharArray();
            keyStore.load(in, pwd);
            // The first alias in the keystore supplies both the certificate and the private key.
            String alias = keyStore.aliases().nextElement();
            // The copy leaves the caller's map unchanged, and certId is added before digesting so
            // the signature covers it.
            Map<String, String> signed = new HashMap<String, String>(data);
            signed.put("certId", ((X509Certificate) keyStore.getCertificate(alias)).getSerialNumber().toString());
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign((PrivateKey) keyStore.getKey(alias, pwd));
            signature.update(digest(signed, encoding));
            signed.put("signature", Base64.getEncoder().encodeToString(signature.sign()));
            return signed;
        } catch (Exception e) {
            // Any failure, such as an unreadable certificate file or a wrong password, surfaces as
            // this unchecked exception.
            throw new IllegalStateException("签名失败", e);
        }
    }

    /**
     * 验签：用银联证书的公钥验证signature
     * @param data 应答或通知参数
     * @param encoding 字符集
     * @return 验签结果
     */
    public static boolean validate(Map<String, String> data, String encoding) {
        try (InputStream in = new FileInputStream(SDKConfig.getConfig().getValidateCertPath())) {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(in));
            signature.update(digest(data, encoding));
            // A missing signature makes decode throw, which, like every other failure here, yields
            // false rather than an exception.
            return signature.verify(Base64.getDecoder().decode(data.get("signature")));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 发送请求，返回应答参数；无应答或http状态码非200时为空
     * @param data 请求参数
     * @param url 请求地址
     * @param encoding 字符集
     * @return 应答参数
     */
    public static Map<String, String> post(Map<String, String> data, String url, String encoding) {
        Map<String, String> rspData = new HashMap<String, String>();
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> e : data.entrySet()) {
                // Values are URL-encoded in the given charset, but keys are written as they are.
                form.append(form.length() == 0 ? "" : "&").append(e.getKey()).append('=')
                        .append(URLEncoder.encode(e.getValue(), encoding));
            }
            Charset charset = Charset.forName(encoding);
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .header("Content-Type", "application/x-www-form-urlencoded;charset=" + encoding)
                    .POST(HttpRequest.BodyPublishers.ofString(form.toString(), charset)).build();
            HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString(charset));
            if (response.statusCode() == 200) {
                // Reply values are not URL-decoded; pairs with no '=' or an empty key are dropped,
                // and a later duplicate key overwrites an earlier one.
                for (String pair : response.body().split("&")) {
                    int i = pair.indexOf('=');
                    if (i > 0) {
                        rspData.put(pair.substring(0, i), pair.substring(i + 1));
                    }
                }
            }
        } catch (Exception e) {
            // Network and encoding errors are only printed, so the caller gets the same empty map
            // as for a non-200 status.
            e.printStackTrace();
        }
        return rspData;
    }

    /**
     * 除signature外按key排序拼接为key=value&...，取SHA-1摘要的小写十六进制
     */
    private static byte[] digest(Map<String, String> data, String encoding) throws Exception {
        StringBuilder text = new StringBuilder();
        // Sorting by key makes signer and verifier build the same text whatever the map's order;
        // {b=2, a=1, signature=x} gives a=1&b=2.
        for (Map.Entry<String, String> e : new TreeMap<String, String>(data).entrySet()) {
            if (!"signature".equals(e.getKey())) {
                text.append(text.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(text.toString().getBytes(encoding));
        // What gets signed is the 40-character lowercase hex text of the SHA-1 digest, encoded
        // again, not the raw 20 bytes.
        return HexFormat.of().formatHex(sha1).getBytes(encoding);
    }

}
