// Stand-in for the BBVA Bancomer Java client (mx.bbva.client), which no registry serves: replaces its
// BbvaAPI entry point (API location, private api key, merchant id) and the charges() operations.
package mx.bbva.client.core;

public class BbvaAPI {

	private final ChargeOperations charges;

	public BbvaAPI(String location, String apiKey, String merchantId) {
		this.charges = new ChargeOperations(new HttpRestClient(location, apiKey, merchantId));
	}

	public ChargeOperations charges() {
		return charges;
	}
}
