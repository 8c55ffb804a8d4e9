/*
 * Builds, signs and sends full-channel requests for a mobile consume order, an order status query
 * and a refund, and verifies the signature of incoming notifications. Each request method fills a
 * parameter map, signs it with AcpService.sign, and posts it to the app request URL from
 * SDKConfig. The reply then goes through the same three checks in order: empty reply, failed
 * signature, then response code. Every outcome is wrapped in a UnionResult. The static initializer
 * loads the SDK properties when the class loads, which must happen before any
 * SDKConfig.getConfig() lookup such as the request URL.
 */
package cn.ralberex.unionpay.pay;

import cn.ralberex.unionpay.AcpService;
import cn.ralberex.unionpay.SDKConfig;
import cn.ralberex.unionpay.SDKConstants;
import cn.ralberex.unionpay.UnionNotfactionParams;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateFormatUtils;

public class UnionPay {

	static {
		//使用SDKConfig.getConfig()之前先加载属性文件
		SDKConfig.getConfig().loadPropertiesFromSrc(); 
	}
	
	/**
	 * 银联支付，发起请求
	 */
	public UnionResult unionLaunchReq(String merId,String orderId,String txnTime,String txnAmt,String notifactionUrl,String orderDesc,String reqReserved){  		
        Map<String, String> contentData = new HashMap<String, String>();
        /***银联全渠道系统，产品参数***/
        {
        contentData.put("version", SDKConstants.version);  			  //版本号，全渠道默认值
        contentData.put("encoding",SDKConstants.encoding_UTF8); 	    //字符集编码
        contentData.put("signMethod","01");  							//签名方法 01 RSA
        contentData.put("txnType","01");  							//交易类型 01购货
        contentData.put("txnSubType","01");  					        //交易子类 01消费
        contentData.put("bizType","000201");  					    //填写000201
        contentData.put("channelType","08");  					    //渠道类型，07-PC，08-手机
        /***商户接入参数***/
        contentData.put("merId",merId);  					            //商户号码
        contentData.put("accessType","0");    						//接入类型，商户接入收单请填0，全渠道默认值。
        contentData.put("backUrl",notifactionUrl);   	    						//后台通知地址
        contentData.put("orderId",orderId);  							//商户订单号
        // The same orderId and txnTime must be passed later to queryOrderStatus, which identifies
        // the order by both.
        contentData.put("txnTime",txnTime);  							//订单发送时间，格式为yyyyMMddHHmmss
        contentData.put("currencyCode","156");  				        //交易币种（境内商户一般是156 人民币）
        // The caller must already have converted yuan to fen; main shows that conversion, where
        // 14.01 becomes 1401.
        contentData.put("txnAmt",txnAmt);  							//交易金额，单位分，不要带小数点
        contentData.put("accType","01");  							//账号类型
        }
		// Optional fields are added only when non-empty, so a null or "" description or reserved
		// value is left out of the signed map entirely.
		if(StringUtils.isNotEmpty(orderDesc)){
			contentData.put("orderDesc",orderDesc);
		}
		if(StringUtils.isNotEmpty(reqReserved)){
			contentData.put("reqReserved",reqReserved);
		}

        /**请求参数设置完毕，以下对请求参数进行签名并发送**/
        Map<String, String> reqData = AcpService.sign(  contentData,SDKConstants.encoding_UTF8);
        
        // Read after the static initializer has loaded the properties; before that, the configured
        // URL would not be available.
        String requestBackUrl = SDKConfig.getConfig().getAppRequestUrl();
        
        // An empty reply map is treated below as no reply or a non-200 HTTP status.
        Map<String, String> rspData = AcpService.post(reqData,requestBackUrl,SDKConstants.encoding_UTF8);
        
        // The checks run in a fixed order: the response code is read only after the reply's
        // signature verifies, so an unsigned or tampered reply can never be reported as a success.
        if(rspData.isEmpty()){
        	return new UnionResult(false, "未获取到返回报文或返回http状态码非200", rspData);
        }else{
        	 if(!AcpService.validate(rspData, SDKConstants.encoding_UTF8)){
                 return new UnionResult(false,  "验证签名失败", rspData);
             }else{	 				//验证签名成功
    			String respCode = rspData.get("respCode") ;
    			if("00".equals(respCode)){
    				//成功,获取tn号
    				String tn=rspData.get("tn");
    				
    				// Unlike the other request methods, the success result of this one carries the
    				// tn from the reply together with the signed request map, not the reply map.
    				return new UnionResult(true, tn, "",reqData);
    			}else{
    				//其他应答码为失败
    				return new UnionResult(false, "其他应答码为失败请排查原因", rspData);
    			}
    		 }
        	
        }
    }
	
	/**
	 * 验证回调签名
	 * @param parameters 回调参数
	 * @return 验签结果
	 */
	public UnionResult notifactionValidate(final Map<String, String[]> parameters) {
		// 获取回调的参数
		Map<String, String> valideData = UnionNotfactionParams.getAllRequestParam(parameters);

		// Verification runs over the flattened map, which holds only non-empty fields, because
		// getAllRequestParam drops names whose values are empty.
		if (AcpService.validate(valideData, SDKConstants.encoding_UTF8)) {
			return new UnionResult(true, "", valideData);
		} else {
			return new UnionResult(false, "验签失败", valideData);
		}
	}
	
	/**
	 * 查询订单状态
	 * @param orderId 商户订单id
	 * @return 查询结果
	 */
	public UnionResult queryOrderStatus(String merId,String orderId,String txnTime){
        // A query uses txnType 00 and bizType 000000 and needs no amount or notification URL; the
        // order is found by merId, orderId and txnTime.
        Map<String, String> contentData = new HashMap<String, String>();
        
        {
        contentData.put("version", SDKConstants.version);  			//版本号
        contentData.put("encoding",SDKConstants.encoding_UTF8); 	//字符集编码
        contentData.put("signMethod", "01");  						//签名方法
        contentData.put("txnType","00");  						//交易类型 00-默认
        contentData.put("txnSubType","01");  						//交易子类型
        contentData.put("bizType","000000");  					//业务类型 000000
        contentData.put("merId",merId);     //商户号
        contentData.put("accessType","0"); 	//接入类型，商户接入填0
        contentData.put("orderId",orderId); //被查询交易的商户订单号
        contentData.put("txnTime",txnTime); //被查询交易的订单发送时间
        }
        
        Map<String, String> reqData = AcpService.sign(contentData,SDKConstants.encoding_UTF8);
        
        String requestBackUrl = SDKConfig.getConfig().getAppRequestUrl();
        
        Map<String, String> rspData = AcpService.post(reqData,requestBackUrl,SDKConstants.encoding_UTF8); 
        
        if(rspData.isEmpty()){
        	return new UnionResult(false, "未获取到返回报文或返回http状态码非200", rspData);
        }else{
        	 if(!AcpService.validate(rspData, SDKConstants.encoding_UTF8)){
                 return new UnionResult(false,  "验证签名失败", rspData);
             }else{	 				//验证签名成功
    			String respCode = rspData.get("respCode") ;
    			// respCode 00 says only that the query ran; origRespCode 00 says the order itself succeeded.
    			if("00".equals(respCode) && "00".equals(rspData.get("origRespCode"))){
    				//成功,获取tn号
    				String tn=rspData.get("tn");
    				
    				return new UnionResult(true, tn, "",rspData);
    			}else{
    				//其他应答码为失败
    				return new UnionResult(false, "其他应答码为失败请排查原因", rspData);
    			}
    		 }
        	
        }
    }
	
	/**
	 * 退款申请
	 * @param orderId 商户订单号
	 * @param txnAmt 交易金额
	 * @param queryId 原交易的queryId
	 * @return 退款结果
	 */
	public UnionResult unionReturnGoods(String merId,String notifactionUrl, String orderId,String txnAmt,String queryId) {
		// The refund is stamped with the current time in yyyyMMddHHmmss, the same format the
		// consume order uses, instead of taking a time from the caller.
		String txnTime=DateFormatUtils.format(new Date(), "yyyyMMddHHmmss");
		// 退货请求
		Map<String, String> contentData = new HashMap<String, String>();
		{
		// 版本号，全渠道默认值
		contentData.put("version", SDKConstants.version);
		// 字符集编码
		contentData.put("encoding", SDKConstants.encoding_UTF8);
		// 签名方法 01 RSA
		contentData.put("signMethod", "01");
		// 交易类型 04-退货
		contentData.put("txnType", "04");
		// 交易子类 00-默认
		contentData.put("txnSubType", "00");
		// 填写000201
		contentData.put("bizType", "000201");
		// 渠道类型，07-PC，08-手机
		contentData.put("channelType", "08");

		// 商户接入参数
		contentData.put("merId", merId);
		// 接入类型，0：直连商户
		contentData.put("accessType", "0");
		// The notification URL given by the caller is where the refund result is later delivered.
		contentData.put("backUrl",
				 notifactionUrl);   

		//商户订单号
		contentData.put("orderId", orderId);	
		//订单发送时间，格式为yyyyMMddHHmmss
		contentData.put("txnTime", txnTime);
		//交易币种，境内商户固定156
		contentData.put("currencyCode", "156");
		//交易金额，单位分
		contentData.put("txnAmt", txnAmt);
		// The refund links to the original payment through origQryId, set from queryId just below,
		// rather than through the original orderId.
		contentData.put("accType", "01");
		//原交易的queryId
		contentData.put("origQryId",queryId);
		
		}
		/**
		 * 签名
		 */
        Map<String, String> reqData = AcpService.sign(contentData,SDKConstants.encoding_UTF8);
        
        String requestBackUrl = SDKConfig.getConfig().getAppRequestUrl();
        
        Map<String, String> rspData = AcpService.post(reqData,requestBackUrl,SDKConstants.encoding_UTF8); 
        
        if(rspData.isEmpty()){
        	return new UnionResult(false, "未获取到返回报文或返回http状态码非200", rspData);
        }else{
        	 if(!AcpService.validate(rspData, SDKConstants.encoding_UTF8)){
                 return new UnionResult(false,  "验证签名失败", rspData);
             }else{	 				//验证签名成功
    			String respCode = rspData.get("respCode") ;
    			// A refund counts as accepted on respCode 00 alone, whereas queryOrderStatus also
    			// requires origRespCode 00.
    			if("00".equals(respCode)){
    				//成功,获取tn号
    				String tn=rspData.get("tn");
    				
    				return new UnionResult(true, tn, "",rspData);
    			}else{
    				//其他应答码为失败
    				return new UnionResult(false, "其他应答码为失败请排查原因", rspData);
    			}
    		 }
        	
        }

    }
	
	/**
	 * Demonstrates the yuan-to-fen conversion that txnAmt needs.
	 */
	public static void main(String[] args) {

		// BigDecimal is built from the string, so it holds the amount as the exact decimal 14.01.
		BigDecimal txnAmt=new BigDecimal("14.01");
		
		// 14.01 × 100 = 1401.00 and intValue gives 1401; intValue drops any fraction, so 14.015
		// would become 1401.
		System.out.println(txnAmt.multiply(new BigDecimal(100)).intValue());
	}

}
