// Stand-in for the PixelPay Java SDK (com.pixel.sdk), which no registry serves: replaces its
// entities.TransactionResult, read from the "data" object of a transaction answer.
package com.pixel.sdk.entities;

import java.util.Map;

import com.pixel.sdk.base.Response;

public class TransactionResult {

	public String transaction_id;
	public String transaction_auth;
	public boolean response_approved;
	public String response_code;
	public String response_reason;
	public String payment_uuid;
	public String payment_hash;

	/** A transaction answer, as PixelPay's SDKs take it: HTTP 200 (success), 402 (payment declined) or 408 (timeout) */
	public static boolean validateResponse(Response response) {
		return response != null && (response.status == 200 || response.status == 402 || response.status == 408);
	}

	public static TransactionResult fromResponse(Response response) {
		if (response == null || response.data == null) {
			return null;
		}
		Map<String, Object> data = response.data;
		TransactionResult result = new TransactionResult();
		result.transaction_id = text(data.get("transaction_id"));
		result.transaction_auth = text(data.get("transaction_auth"));
		result.response_approved = flag(data.get("response_approved"));
		result.response_code = text(data.get("response_code"));
		result.response_reason = text(data.get("response_reason"));
		result.payment_uuid = text(data.get("payment_uuid"));
		result.payment_hash = text(data.get("payment_hash"));
		return result;
	}

	private static String text(Object value) {
		return value == null ? null : String.valueOf(value);
	}

	private static boolean flag(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value instanceof Number) {
			return ((Number) value).doubleValue() != 0;
		}
		return value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
	}
}
