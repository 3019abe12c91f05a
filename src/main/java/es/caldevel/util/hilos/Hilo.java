/*
 * Base for the tasks that PoolHilos runs: the pool creates each subclass, gives it the shared and
 * per-task maps, and attaches its Thread before starting it. Subclasses implement run().
 */
package es.caldevel.util.hilos;

import java.util.Map;

public abstract class Hilo implements Runnable {
	private Thread thread;
	/**
	 * Null until the task or the pool sets it.
	 */
	private ResultadoHilo resultado;
	protected Map<String, Object> parametrosComunes;
	protected Map<String, Object> parametrosHilo;

	public void setParamatrosComunes(Map<String, Object> parametrosComunes) {
		this.parametrosComunes = parametrosComunes;
	}
	public void setParamatrosHilo(Map<String, Object> parametrosHilo) {
		this.parametrosHilo = parametrosHilo;
	}
	public Thread getThread() {
		return thread;
	}
	public void setThread(Thread thread) {
		this.thread = thread;
	}
	public ResultadoHilo getResultado() {
		return resultado;
	}
	public void setResultado(ResultadoHilo resultado) {
		this.resultado = resultado;
	}
}
