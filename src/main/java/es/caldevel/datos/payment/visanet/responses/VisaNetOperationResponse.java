package es.caldevel.datos.payment.visanet.responses;

import es.caldevel.datos.payment.visanet.beams.VisaNetOrder;

import java.io.Serializable;

/** Response of the VisaNet (Niubiz) authorization and void calls (Gson); error responses carry "data" instead of "dataMap". */
public class VisaNetOperationResponse implements Serializable {

	private static final long serialVersionUID = -9022796373018519420L;

	private DataMap dataMap;
	private DataMap data;
	private VisaNetOrder order;
	private Fulfillment fulfillment;

	/** The operation's data: "dataMap", or "data" in an error response (the gateway reads a decline's codes here). */
	public DataMap getDataMap() {
		return dataMap != null ? dataMap : data;
	}

	public DataMap getData() {
		return data;
	}

	public VisaNetOrder getOrder() {
		return order;
	}

	public Fulfillment getFulfillment() {
		return fulfillment;
	}

	/** "dataMap" (and error "data") object: the JSON keys are upper case. */
	public static class DataMap implements Serializable {

		private static final long serialVersionUID = 3052300788000325047L;

		private String ACTION_CODE;
		private String ACTION_DESCRIPTION;
		private String AUTHORIZATION_CODE;
		private String BRAND;
		private String CARD;
		private String STATUS;
		private String TRANSACTION_DATE;
		private String TRANSACTION_ID;

		public String getACTION_CODE() {
			return ACTION_CODE;
		}

		public String getACTION_DESCRIPTION() {
			return ACTION_DESCRIPTION;
		}

		public String getAUTHORIZATION_CODE() {
			return AUTHORIZATION_CODE;
		}

		public String getBRAND() {
			return BRAND;
		}

		public String getCARD() {
			return CARD;
		}

		public String getSTATUS() {
			return STATUS;
		}

		public String getTRANSACTION_DATE() {
			return TRANSACTION_DATE;
		}

		public String getTRANSACTION_ID() {
			return TRANSACTION_ID;
		}
	}

	/** "fulfillment" object. */
	public static class Fulfillment implements Serializable {

		private static final long serialVersionUID = 4003377155545844410L;

		private String signature;

		public String getSignature() {
			return signature;
		}
	}
}
