/*
 * Holds a fixed set of numbered merchant-defined values, all strings except MDD21, which is an int
 * and so defaults to 0 when unset, while the others stay null. The setters are the only access, so
 * values leave the object only through serialization of the fields.
 */
package es.caldevel.datos.payment.visanet.beams;

import java.io.Serializable;

/** VisaNet (Niubiz) "merchantDefineData": the JSON keys are MDD4, MDD6, ... */
public class VisaNetMDDs implements Serializable {

	private static final long serialVersionUID = -2391255910322615627L;

	private String MDD4;
	private String MDD6;
	private int MDD21;
	private String MDD31;
	private String MDD32;
	private String MDD75;
	private String MDD77;

	public void setMDD4(String MDD4) {
		this.MDD4 = MDD4;
	}

	public void setMDD6(String MDD6) {
		this.MDD6 = MDD6;
	}

	public void setMDD21(int MDD21) {
		this.MDD21 = MDD21;
	}

	public void setMDD31(String MDD31) {
		this.MDD31 = MDD31;
	}

	public void setMDD32(String MDD32) {
		this.MDD32 = MDD32;
	}

	public void setMDD75(String MDD75) {
		this.MDD75 = MDD75;
	}

	public void setMDD77(String MDD77) {
		this.MDD77 = MDD77;
	}
}
