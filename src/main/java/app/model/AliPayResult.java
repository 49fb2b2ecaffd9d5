/*
 * Wraps the map from a payment call and keeps only the entry under the key "result".
 */
package app.model;

import java.util.Map;

/**
 * The map Alipay's payV2 returns; only its "result" text is read.
 */
public class AliPayResult {

	private String result;

	public AliPayResult(Map<String, String> rawResult) {
		// A null map leaves result null, so getResult returns null.
		if (rawResult == null) {
			return;
		}
		// A map without that key also leaves result null.
		result = rawResult.get("result");
	}

	public String getResult() {
		return result;
	}
}
