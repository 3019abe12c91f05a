package es.caldevel.util;

import java.io.Serializable;

/**
 * Ajustes del iframe guardados en la {@link UserSession}.
 */
public class IframeSettings implements Serializable {

	private static final long serialVersionUID = 6120914855208843317L;

}
