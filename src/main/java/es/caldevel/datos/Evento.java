package es.caldevel.datos;

/**
 * Evento completo; los literales comunes están en {@link EventoBase}.
 */
public class Evento extends EventoBase {

	private static final long serialVersionUID = -6470639587342726437L;
}
