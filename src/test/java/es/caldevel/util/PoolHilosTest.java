/*
 * Checks that PoolHilos runs one worker of the given Hilo subclass per parameter map, shares the
 * common map with each, and marks a worker that does not finish as timed out. The test worker
 * multiplies its n by the common factor, so the results 2 and 6 show each map reached its own
 * worker.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import es.caldevel.util.hilos.Hilo;
import es.caldevel.util.hilos.PoolHilos;
import es.caldevel.util.hilos.ResultadoHilo;
import es.caldevel.util.hilos.ResultadoHilo.ResultadoEjecucion;

/** J23: worker threads. */
class PoolHilosTest {

	/** Multiplies its n by the common factor; a negative n never ends and ignores interrupts. */
	public static class Multiplica extends Hilo {
		@Override
		public void run() {
			// parametrosHilo is this worker's own map, parametrosComunes the map shared by all
			// workers.
			int n = (Integer) parametrosHilo.get("n");
			// n is never changed inside the loop, and interrupts are swallowed, so a negative n
			// ends only when the thread is stopped by force.
			while (n < 0) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					// sigue
				}
			}
			setResultado(new ResultadoHilo(ResultadoEjecucion.OK, String.valueOf(n * (Integer) parametrosComunes.get("factor"))));
		}
	}

	@Test
	@Timeout(30)
	void runsThreeWorkersAndTimesOutOneThatDoesNotEnd() throws Exception {
		// The results are read back in the order of the parameter list, and the -1 worker must not
		// keep the pool from returning.
		PoolHilos pool = new PoolHilos(Multiplica.class, List.of(Map.of("n", 1), Map.of("n", -1), Map.of("n", 3)),
				Map.of("factor", 2), 2, 500);
		pool.ejecutarHilos();

		List<Hilo> hilos = pool.getHilosEjecutados();
		assertEquals(3, hilos.size());
		assertEquals("2", hilos.get(0).getResultado().getMensaje());
		assertEquals(ResultadoEjecucion.TIMEOUT, hilos.get(1).getResultado().getResultado());
		assertEquals("6", hilos.get(2).getResultado().getMensaje());
		// Thread.stop() still ends a thread on Java 17 (it throws UnsupportedOperationException from Java 20)
		hilos.get(1).getThread().join(2000);
		assertFalse(hilos.get(1).getThread().isAlive());

		// A class that is not a Hilo is refused at construction.
		assertThrows(Exception.class, () -> new PoolHilos(String.class, List.of(), Map.of(), 1));
	}
}
