package es.caldevel.util.impresion;

/** 
 * Tipos de codigos de barras soportados
 */
public final class TipoCodigoBarras {

	/** Identificador del tipo de código de barras. */
	private final int codigo;

	// Constantes para los tipos de barras
	
	public static final TipoCodigoBarras CODE_128 = new TipoCodigoBarras(1);
	public static final TipoCodigoBarras CODE_39 = new TipoCodigoBarras(2);
	public static final TipoCodigoBarras PDF417 = new TipoCodigoBarras(3);
	public static final TipoCodigoBarras DATAMATRIX = new TipoCodigoBarras(4);
	public static final TipoCodigoBarras QR = new TipoCodigoBarras(5); //Codigo QR
	public static final TipoCodigoBarras EAN13 = new TipoCodigoBarras(6); //EAN13

	
	/** Constructor privado. */
	private TipoCodigoBarras(int code) {
		this.codigo = code;
	}

	/**
	 * @return El código identificador del tipo de código de barras.
	 */
	public int getCodigo() {
		return codigo;
	}
}
