// Stand-in for the PixelPay Java SDK (com.pixel.sdk), which no registry serves: replaces its
// requests.SaleTransaction. Its public fields (and those of subclasses) are the JSON body of the sale.
package com.pixel.sdk.requests;

import java.util.List;

import com.pixel.sdk.models.Billing;
import com.pixel.sdk.models.Item;
import com.pixel.sdk.models.Order;

public class SaleTransaction {

	public String order_id;
	public String order_currency;
	public Double order_amount;
	public String customer_name;
	public String customer_email;
	public List<Item> order_content;
	public String card_token;
	public String customer_fingerprint;
	public String billing_address;
	public String billing_country;
	public String billing_state;
	public String billing_city;
	public String billing_zip;
	public String billing_phone;

	public void setOrder(Order order) {
		this.order_id = order.id;
		this.order_currency = order.currency;
		this.order_amount = order.amount;
		this.customer_name = order.customer_name;
		this.customer_email = order.customer_email;
		this.order_content = order.content;
	}

	public void setBilling(Billing billing) {
		this.billing_address = billing.address;
		this.billing_country = billing.country;
		this.billing_state = billing.state;
		this.billing_city = billing.city;
		this.billing_zip = billing.zip;
		this.billing_phone = billing.phone;
	}

	public void setCardToken(String cardToken) {
		this.card_token = cardToken;
	}
}
