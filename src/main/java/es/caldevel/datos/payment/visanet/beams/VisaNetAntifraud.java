package es.caldevel.datos.payment.visanet.beams;

import java.io.Serializable;

/** "antifraud" object of a VisaNet (Niubiz) session token request. */
public class VisaNetAntifraud implements Serializable {

	private static final long serialVersionUID = 3889521338961411446L;

	private VisaNetMDDs merchantDefineData;

	public void setMerchantDefineData(VisaNetMDDs merchantDefineData) {
		this.merchantDefineData = merchantDefineData;
	}
}
