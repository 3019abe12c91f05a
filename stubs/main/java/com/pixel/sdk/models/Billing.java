// Stand-in for the PixelPay Java SDK (com.pixel.sdk), which no registry serves: replaces its
// models.Billing (buyer's billing address copied into a sale by SaleTransaction.setBilling).
package com.pixel.sdk.models;

public class Billing {

	public String address;
	public String country;
	public String state;
	public String city;
	public String zip;
	public String phone;
}
