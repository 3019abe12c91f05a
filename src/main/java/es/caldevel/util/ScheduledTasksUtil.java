package es.caldevel.util;

/**
 * Clase para obtener los tipos de tarea.
 *
 */
public class ScheduledTasksUtil {
	
	/**
     * Tipos de tarea programada.
     */
	public static enum TASK_TYPES{
		/** Tareas para generar reportes. */
		REPORTS(0),
		/** Tareas para exportar datos de replicación. */
		DATA_REPLICATION(1),
		/** Tareas para desistimiento. */
		DESIS(2),
		/** Tareas de eliminación del código de certificado covid. */
		COVID_PASSPORT(3),
		/** Tareas para operaciones del Escon. */
		ESCON(4),
		/** Tareas del proceso de protección. */
		PROTECTION_PROCESS(5),
		/** Tarea de cálculo de estadísticas de campañas de mailing. */
		CALCULATE_MAILING_CAMPAIGNS_STATISTICS(6),
		/** Tarea para actualizar los pagos. */
		REFRESH_PAYMENTS(7),
		/** Calcular las ubicaciones por sesión. */
		CALCULATE_LOCATIONS_BY_SESSIONS(8),
		/** Ejecuta una consulta en base de datos. */
		EXECUTE_DB_QUERY(9)
		
		;
		
		private final int value;
		private TASK_TYPES(int newValue) {
			value=newValue;
		}
		public int getValue() {
			return value;
		}
	}

}
