package es.caldevel.util;

/**
 * Servlet de arranque: el ejemplo de como una aplicacion web de la plataforma arranca la libreria.
 */
public class ServletInicio extends BaseServletInit {

	private static final long serialVersionUID = -4106640372917432711L;

	static {
		appServletName = "ticketing";
		threadSeedName = "ticketing-node-alive";
		redisServerSeed = "node_alive_ticketing";
		loggerName = "palco4";
	}
}
