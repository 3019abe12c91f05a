/*
 * Holds a task's outcome (OK, TIMEOUT or KO) and a message. PoolHilos sets TIMEOUT with the
 * message "Timeout" when it stops a thread.
 */
package es.caldevel.util.hilos;

public class ResultadoHilo {
	private ResultadoEjecucion resultado;
	private String mensaje;
	public enum ResultadoEjecucion { OK, TIMEOUT, KO };

	/**
	 * Leaves both fields null until the setters run.
	 */
	public ResultadoHilo() {
		super();
	}

	public ResultadoHilo(ResultadoEjecucion resultado, String mensaje) {
		super();
		this.resultado = resultado;
		this.mensaje = mensaje;
	}

	public ResultadoEjecucion getResultado() {
		return resultado;
	}
	public void setResultado(ResultadoEjecucion resultado) {
		this.resultado = resultado;
	}
	public String getMensaje() {
		return mensaje;
	}
	public void setMensaje(String mensaje) {
		this.mensaje = mensaje;
	}
}
