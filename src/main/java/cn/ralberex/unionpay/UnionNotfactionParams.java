/*
 * Flattens a request parameter map of name to value array into a map of name to single string, as
 * used for checking the signature of payment callbacks. Each value array is joined into one
 * string, and names whose joined value is empty are dropped. The flattened map is what the caller
 * hands to signature verification.
 */
package cn.ralberex.unionpay;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 回调参数获取
 */
public class UnionNotfactionParams {

    /**
     * 获取请求参数中所有的信息
     * 
     * @param parameters 请求参数
     * @return 拼接后的非空参数
     */
    public static Map<String, String> getAllRequestParam(final Map<String, String[]> parameters) {
        // Result map: it keeps only names whose joined value is non-empty.
        Map<String, String> res = new HashMap<String, String>();
        // 判断逻辑：判断parameter的集合是否为空，
        // 如果为空，res为空
        // 如果不为空，进行非空循环遍历，取得其中的key 和value
        // 将vlaue里的String[] 中的每一个String元素，添加给buffer
        // 之后把key和更新的value结果添加给res
        Set<String> keys = parameters.keySet();
        if (null != keys) {
            for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
                // Joins every value of the name with no separator, so {"a","b"} becomes "ab" and a
                // single-value parameter keeps its value unchanged.
                StringBuffer buffer = new StringBuffer();
                for (String s : entry.getValue()) {
                    buffer.append(s);
                }
                res.put(entry.getKey(), buffer.toString());
                // A name sent with only empty strings joins to "" and is removed here, so it never
                // reaches signature verification.
                if (null == res.get(entry.getKey()) || "".equals(res.get(entry.getKey()))) {
                    res.remove(entry.getKey());
                }
            }
        }

        Map<String, String> valideData = null;
        if (null != res && !res.isEmpty()) {
            Iterator<Map.Entry<String, String>> it = res.entrySet().iterator();
            valideData = new HashMap<String, String>(res.size());
            while (it.hasNext()) {
                Map.Entry<String, String> e = it.next();
                String key = e.getKey();
                String value = e.getValue();
                try {
                    value = new String(value.getBytes(SDKConstants.encoding_UTF8), SDKConstants.encoding_UTF8);
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                valideData.put(key, value);
            }
        }

        // The returned map holds the joined, non-empty values built in the loop above.
        return res;
    }

}
