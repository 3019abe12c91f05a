// Stand-in for the BBVA Bancomer Java client (mx.bbva.client), which no registry serves: replaces its
// ParameterContainer, a named JSON object whose members are Parameters; built by hand for a request or
// from an answer parsed to a Map (nested maps become containers, other values single parameters).
package mx.bbva.client.core.requests.parameters;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;

public class ParameterContainer extends Parameter {

	private final List<Parameter> parameterValues = new ArrayList<>();

	public ParameterContainer(String parameterName) {
		super(parameterName);
	}

	public ParameterContainer(String parameterName, Map<?, ?> values) {
		super(parameterName);
		if (values != null) {
			for (Map.Entry<?, ?> entry : values.entrySet()) {
				String name = String.valueOf(entry.getKey());
				Object value = entry.getValue();
				if (value instanceof Map) {
					parameterValues.add(new ParameterContainer(name, (Map<?, ?>) value));
				} else if (value instanceof List) {
					parameterValues.add(new SingleParameter(name, new Gson().toJson(value)));
				} else {
					parameterValues.add(new SingleParameter(name, value == null ? null : String.valueOf(value)));
				}
			}
		}
	}

	public void addValue(String name, String value) {
		parameterValues.add(new SingleParameter(name, value));
	}

	public void addMultiValue(ParameterContainer container) {
		parameterValues.add(container);
	}

	public List<Parameter> getParameterValues() {
		return parameterValues;
	}

	/** The plain value of that name, null if there is none (or it is a container) */
	public SingleParameter getSingleValue(String name) {
		for (Parameter parameter : parameterValues) {
			if (parameter instanceof SingleParameter && parameter.getParameterName().equals(name)) {
				return (SingleParameter) parameter;
			}
		}
		return null;
	}

	/** The container of that name, null if there is none */
	public ParameterContainer getContainerValue(String name) {
		for (Parameter parameter : parameterValues) {
			if (parameter instanceof ParameterContainer && parameter.getParameterName().equals(name)) {
				return (ParameterContainer) parameter;
			}
		}
		return null;
	}
}
