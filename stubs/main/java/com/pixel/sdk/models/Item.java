// Stand-in for the PixelPay Java SDK (com.pixel.sdk), which no registry serves: replaces its
// models.Item (one line of an order). Public fields are the JSON keys sent to the gateway.
package com.pixel.sdk.models;

public class Item {

	public String code;
	public String title;
	public double price;
	public int qty;
}
