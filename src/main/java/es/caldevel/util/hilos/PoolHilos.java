/*
 * Runs one instance of a Hilo subclass for each entry of a parameter list, with at most maxHilos
 * alive at once. ejecutarHilos polls in a loop: it drops finished threads, stops those past the
 * timeout, and starts the next task when a slot is free. Every started instance stays in
 * hilosEjecutados, so its result can be read afterwards.
 */
package es.caldevel.util.hilos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Ejecuta un número máximo de hilos concurrentes realizando las inicializaciones necesarias en cada uno de ellos.
 * 
 * */
public class PoolHilos {
	private final int maxHilos;
	/**
	 * Zero or less disables the timeout check.
	 */
	private long timeoutHiloMiliseg = -1;
	private final Map<String, Object> parametrosComunes;
	private final List<Map<String, Object>> parametrosHilo;
	private final Class<Hilo> claseHilo;
	private final List<Hilo> hilosEjecutados = new ArrayList<Hilo>();

	@SuppressWarnings("unchecked")
	public PoolHilos(Class claseHilo, List<Map<String, Object>> parametrosHilo, Map<String, Object> parametrosComunes, int maxHilos) throws Exception {
		// Rejecting non-Hilo classes here keeps the later cast in ejecutarHilos from failing for
		// that reason.
		if (!Hilo.class.isAssignableFrom(claseHilo)) {
			throw new Exception("La clase " + claseHilo.getName() + " no hereda de es.caldevel.captura.Hilo.");
		}
		this.claseHilo = claseHilo;
		this.parametrosComunes = parametrosComunes;
		this.parametrosHilo = parametrosHilo;
		this.maxHilos = maxHilos;
	}

	public PoolHilos(Class claseHilo, List<Map<String, Object>> parametrosHilo, Map<String, Object> parametrosComunes, int maxHilos, long timeoutHiloMiliseg) throws Exception {
		this(claseHilo, parametrosHilo, parametrosComunes, maxHilos);
		this.timeoutHiloMiliseg = timeoutHiloMiliseg;
	}

	public void ejecutarHilos() throws Exception {
		if (parametrosHilo == null) {
			throw new Exception("Faltan los parámetros para cada uno de los hilos");
		}

		final int numTotalHilos = parametrosHilo.size();
		final List<Hilo> hilosEjecucion = new ArrayList<Hilo>();
		// Matches hilosEjecucion index by index, so both lists are always removed from together.
		final List<Long> inicioEjecucionHilos = new ArrayList<Long>();
		int pos = 0;

		do {
			// Walks backwards so that removing index i does not shift entries not yet visited.
			for (int i = hilosEjecucion.size() - 1; i >= 0; i--) {
				Hilo hilo = hilosEjecucion.get(i);
				// Eliminamos de la cola los hilos que finalizaron
				if (!hilo.getThread().isAlive()) {
					hilosEjecucion.remove(i);
					inicioEjecucionHilos.remove(i);
				} else if (timeoutHiloMiliseg > 0 && System.currentTimeMillis() - inicioEjecucionHilos.get(i) > timeoutHiloMiliseg) {
					// Timeout, matamos el hilo
					hilo.getThread().interrupt();
					// Gives the thread two seconds to answer the interrupt before it is stopped.
					Thread.sleep(2000);
					hilo.getThread().stop();
					hilo.setResultado(new ResultadoHilo(ResultadoHilo.ResultadoEjecucion.TIMEOUT, "Timeout"));
					hilosEjecucion.remove(i);
					inicioEjecucionHilos.remove(i);
				}
			}
			// A maxHilos of zero or less means no limit. Example: with 5 tasks and maxHilos 2,
			// tasks 0 and 1 start on two passes, and task 2 waits until one of them ends.
			if (pos < numTotalHilos && (maxHilos <= 0 || hilosEjecucion.size() < maxHilos)) {
				// Existen hilos pendientes de ejecutar y somos capaces de lanzar más procesos
				Map<String, Object> param = parametrosHilo.get(pos);
				Hilo hilo = (Hilo) claseHilo.newInstance();
				hilo.setParamatrosComunes(parametrosComunes);
				hilo.setParamatrosHilo(param);
				Thread thread = new Thread(hilo);
				hilo.setThread(thread);
				thread.start();
				hilosEjecucion.add(hilo);
				inicioEjecucionHilos.add(new Long(System.currentTimeMillis()));
				hilosEjecutados.add(hilo);
				pos++;
				Thread.sleep(100);
			} else {
				Thread.sleep(300);
			}
		} while (!hilosEjecucion.isEmpty());

	}

	public List<Hilo> getHilosEjecutados() {
		return hilosEjecutados;
	}

}
