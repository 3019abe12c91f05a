// Stand-in for the PixelPay Java SDK (com.pixel.sdk), which no registry serves: replaces its
// base.Response, the gateway's JSON answer ({"success":..,"message":..,"data":{..}}) plus the HTTP status.
package com.pixel.sdk.base;

import java.util.Map;

public class Response {

	/** HTTP status, 0 when the gateway could not be reached */
	public int status;
	public boolean success;
	public String message;
	public Map<String, Object> data;
}
