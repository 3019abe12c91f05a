/*
 * Wraps one VisaNetOrder with the channel, capture type and countable flag of an authorization
 * request, all set through setters with no getters. countable is false unless set, and the order
 * is kept by reference, so later changes to that order object still appear here.
 */
package es.caldevel.datos.payment.visanet.requests;

import es.caldevel.datos.payment.visanet.beams.VisaNetOrder;

import java.io.Serializable;

/** Body of the VisaNet (Niubiz) "authorization/ecommerce" call (Gson). */
public class VisaNetPaymentAuthorizationRequest implements Serializable {

	private static final long serialVersionUID = -1730142987879398416L;

	private String channel;
	private String captureType;
	private boolean countable;
	private VisaNetOrder order;

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setCaptureType(String captureType) {
		this.captureType = captureType;
	}

	public void setCountable(boolean countable) {
		this.countable = countable;
	}

	public void setOrder(VisaNetOrder order) {
		this.order = order;
	}
}
