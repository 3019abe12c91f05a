// Stand-in for Redsys's apiSha256 library (sis.redsys.api), which no registry serves: replaces its
// ApiMacSha256 as far as this code uses it, the holder of the DS_MERCHANT_* parameters of an operation.
package sis.redsys.api;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Only stores the parameters; unlike Redsys's class, this stub has no getParameter,
 * createMerchantParameters or createMerchantSignature.
 */
public class ApiMacSha256 {

	private final Map<String, String> parameters = new LinkedHashMap<>();

	public void setParameter(String key, String value) {
		parameters.put(key, value);
	}
}
