// Stand-in for the PixelPay Java SDK (com.pixel.sdk), which no registry serves: replaces its
// requests.VoidTransaction. Its public fields are the JSON body of the void.
package com.pixel.sdk.requests;

public class VoidTransaction {

	public String payment_uuid;
	public String void_reason;
}
