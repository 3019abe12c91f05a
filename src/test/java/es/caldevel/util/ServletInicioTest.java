/*
 * Starts ServletInicio with a ServletConfig that has no context and no init parameters, then
 * checks that the shared ConfiguracionTicketing answers the base URL, an EntornoES environment and
 * an active Redis flag. It then checks that the key node_alive_ticketing appears in a local Redis
 * on port 6379 and is gone once destroy has run.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.junit.jupiter.api.Test;

import es.caldevel.util.entorno.EntornoES;
import redis.clients.jedis.Jedis;

class ServletInicioTest {

	@Test
	void startsFromTheDatabaseKeepsItsHeartbeatAndStops() throws Exception {
		ServletInicio servlet = new ServletInicio();
		servlet.init(new ServletConfig() {
			public String getServletName() { return "ServletInicio"; }
			public ServletContext getServletContext() { return null; }
			public String getInitParameter(String name) { return null; }
			public Enumeration<String> getInitParameterNames() { return Collections.emptyEnumeration(); }
		});

		assertEquals("http://localhost:8080", ConfiguracionTicketing.getParametroConfig("url.base"));
		assertTrue(ConfiguracionTicketing.getInstance().getEntorno() instanceof EntornoES);
		assertTrue(ConfiguracionTicketing.getInstance().getRedisActive());

		try (Jedis jedis = new Jedis("localhost", 6379)) {
			// The key need not exist yet when init returns, so the test polls every 500 ms for up
			// to 75 seconds instead of reading it once.
			long limit = System.currentTimeMillis() + 75_000;
			while (!jedis.exists("node_alive_ticketing") && System.currentTimeMillis() < limit) {
				Thread.sleep(500);
			}
			assertEquals("TRUE", jedis.get("node_alive_ticketing"));
			// The check that follows is immediate, with no polling, so destroy must have removed
			// the key by the time it returns.
			servlet.destroy();
			assertFalse(jedis.exists("node_alive_ticketing"));
		}
	}
}
