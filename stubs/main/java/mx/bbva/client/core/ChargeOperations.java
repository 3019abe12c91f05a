// Stand-in for the BBVA Bancomer Java client (mx.bbva.client), which no registry serves: replaces its
// charge operations: create (POST charges), get (GET charges/<id>) and refund (POST charges/<id>/refund).
package mx.bbva.client.core;

import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

import mx.bbva.client.core.requests.parameters.Parameter;
import mx.bbva.client.core.requests.parameters.ParameterContainer;
import mx.bbva.client.core.requests.parameters.SingleParameter;
import mx.bbva.client.core.requests.transactions.RefundParams;
import mx.bbva.client.exceptions.ServiceException;
import mx.bbva.client.exceptions.ServiceUnavailableException;

public class ChargeOperations {

	private static final String CHARGES = "charges";

	private final HttpRestClient client;

	ChargeOperations(HttpRestClient client) {
		this.client = client;
	}

	/** Create a charge from the charge's members; answers the charge */
	public Map<String, Object> create(List<Parameter> parameters) throws ServiceException, ServiceUnavailableException {
		return client.post(CHARGES, toJson(parameters));
	}

	/** Refund a charge; answers the charge with its "refund" */
	public Map<String, Object> refund(RefundParams params) throws ServiceException, ServiceUnavailableException {
		JsonObject body = new JsonObject();
		if (params.getDescription() != null) {
			body.addProperty("description", params.getDescription());
		}
		if (params.getAmount() != null) {
			body.addProperty("amount", params.getAmount());
		}
		return client.post(CHARGES + "/" + params.getChargeId() + "/refund", body);
	}

	public Map<String, Object> get(String chargeId) throws ServiceException, ServiceUnavailableException {
		return client.get(CHARGES + "/" + chargeId);
	}

	/** Single parameters become string members (nulls left out), containers nested objects */
	private static JsonObject toJson(List<Parameter> parameters) {
		JsonObject json = new JsonObject();
		for (Parameter parameter : parameters) {
			if (parameter instanceof ParameterContainer) {
				json.add(parameter.getParameterName(), toJson(((ParameterContainer) parameter).getParameterValues()));
			} else if (parameter instanceof SingleParameter && ((SingleParameter) parameter).getParameterValue() != null) {
				json.addProperty(parameter.getParameterName(), ((SingleParameter) parameter).getParameterValue());
			}
		}
		return json;
	}
}
