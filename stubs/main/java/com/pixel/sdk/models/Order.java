// Stand-in for the PixelPay Java SDK (com.pixel.sdk), which no registry serves: replaces its
// models.Order (order data and items; the amount is the sum of the items).
package com.pixel.sdk.models;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class Order {

	public String id;
	public String currency;
	public double amount;
	public String customer_name;
	public String customer_email;
	public List<Item> content = new ArrayList<>();

	public void addItem(Item item) {
		content.add(item);
		BigDecimal total = BigDecimal.ZERO;
		for (Item line : content) {
			total = total.add(BigDecimal.valueOf(line.price).multiply(BigDecimal.valueOf(line.qty)));
		}
		amount = total.setScale(2, RoundingMode.HALF_UP).doubleValue();
	}
}
