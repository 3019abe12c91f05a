// Stand-in for the BBVA Bancomer Java client (mx.bbva.client), which no registry serves: replaces its
// Parameter, a named member of a JSON request or answer (SingleParameter or ParameterContainer).
package mx.bbva.client.core.requests.parameters;

public abstract class Parameter {

	private final String parameterName;

	protected Parameter(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getParameterName() {
		return parameterName;
	}
}
