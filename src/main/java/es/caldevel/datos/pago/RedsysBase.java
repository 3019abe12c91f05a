package es.caldevel.datos.pago;

/**
 * Holds the RedsysOperacion enum, whose value is the transaction-type code string sent to Redsys.
 */
public class RedsysBase {

	/** Tipos de transacción Redsys (DS_MERCHANT_TRANSACTIONTYPE) */
	public enum RedsysOperacion {

		DEVOLUCION_AUTOMATICA("3");

		public String value;

		private RedsysOperacion(String value) {
			this.value = value;
		}
	}
}
