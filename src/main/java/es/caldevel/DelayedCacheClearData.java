package es.caldevel;

/**
 * Datos para el borrado de cache diferido.
 */
public class DelayedCacheClearData {
	/**
	 * Último momento de borrado de caché.
	 */
	private long lastCacheClearExecutionTime;
	/**
	 * Intervalo en milisegundos hasta el siguiente borrado de caché.
	 */
	private long delayedCacheClearInterval;
	/**
	 * Indica si hay un borrado de cache programado.
	 */
	private boolean scheduledCacheClear;
	
	/**
	 * Constructor por defecto.
	 */
	public DelayedCacheClearData() {
		// 0 means no clear has run yet.
		lastCacheClearExecutionTime = 0;
		// Interval in milliseconds. 20000 is 20 seconds.
		delayedCacheClearInterval = 20000;
		scheduledCacheClear = false;
	}
	
	/**
	 * Obtiene el último momento de borrado de caché.
	 * @return Último momento de borrado de caché.
	 */
	public long getLastCacheClearExecutionTime() {
		return lastCacheClearExecutionTime;
	}
	
	/**
	 * Establece el último momento de borrado de caché.
	 * @param lastCacheClearExecutionTime Último momento de borrado de caché.
	 */
	public void setLastCacheClearExecutionTime(long lastCacheClearExecutionTime) {
		this.lastCacheClearExecutionTime = lastCacheClearExecutionTime;
	}
	
	/**
	 * Obtiene el intervalo en milisegundos hasta el siguiente borrado de caché.
	 * @return Intervalo en milisegundos hasta el siguiente borrado de caché.
	 */
	public long getDelayedCacheClearInterval() {
		return delayedCacheClearInterval;
	}
	
	/**
	 * Establece el intervalo en milisegundos hasta el siguiente borrado de caché.
	 * @param delayedCacheClearInterval Intervalo en milisegundos hasta el siguiente borrado de caché.
	 */
	public void setDelayedCacheClearInterval(long delayedCacheClearInterval) {
		this.delayedCacheClearInterval = delayedCacheClearInterval;
	}

	/**
	 * Obtiene si hay un borrado de cache programado.
	 * @return True si hay un borrado de cache programado, False en otro caso.
	 */
	public boolean isScheduledCacheClear() {
		return scheduledCacheClear;
	}

	/**
	 * Establece si hay un borrado de cache programado.
	 * @param scheduledCacheClear Nuevo valor de la indicaci&oacute;n de borrado de cach&eacute; programado.
	 */
	public void setScheduledCacheClear(boolean scheduledCacheClear) {
		this.scheduledCacheClear = scheduledCacheClear;
	}

}
