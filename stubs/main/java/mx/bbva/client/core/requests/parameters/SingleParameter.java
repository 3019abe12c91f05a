// Stand-in for the BBVA Bancomer Java client (mx.bbva.client), which no registry serves: replaces its
// SingleParameter, a named plain value.
package mx.bbva.client.core.requests.parameters;

public class SingleParameter extends Parameter {

	private final String parameterValue;

	public SingleParameter(String parameterName, String parameterValue) {
		super(parameterName);
		this.parameterValue = parameterValue;
	}

	public String getParameterValue() {
		return parameterValue;
	}
}
