/*
 * Leaf of the grouped sales tree: one product or ticket line inside a zone. It holds ids, labels,
 * the seat row and seat, a barcode, the unit amount and commission, VAT and a unit count.
 * getImporteTotal derives the line total from the unit values and the count, and it treats null
 * values as defaults instead of failing.
 */
package es.caldevel.datos.ventaagrupada;

import java.io.Serializable;
import java.math.BigDecimal;

public class ProductoAgrupado implements Serializable {

	private static final long serialVersionUID = 3760510521394887936L;

	private Integer idProducto;
	private Integer idZona;
	private Integer idSesion;
	private String litProducto;
	private Integer idEstado;
	/**
	 * Primitive boolean, so it reads false unless it is set.
	 */
	private boolean esEntrada;
	/**
	 * importe and comision start null, unlike ivaEntradasProductos and numero, which start at
	 * zero.
	 */
	private BigDecimal importe;
	private BigDecimal comision;
	private BigDecimal ivaEntradasProductos = BigDecimal.ZERO;
	/**
	 * Because numero starts at zero, getImporteTotal returns zero for a fresh line; only an
	 * explicit null counts as one unit.
	 */
	private BigDecimal numero = BigDecimal.ZERO;
	private String codigoBarras;
	private String litFila;
	private String litButaca;

	public Integer getIdProducto() {
		return idProducto;
	}

	public void setIdProducto(Integer idProducto) {
		this.idProducto = idProducto;
	}

	public Integer getIdZona() {
		return idZona;
	}

	public void setIdZona(Integer idZona) {
		this.idZona = idZona;
	}

	public Integer getIdSesion() {
		return idSesion;
	}

	public void setIdSesion(Integer idSesion) {
		this.idSesion = idSesion;
	}

	public String getLitProducto() {
		return litProducto;
	}

	public void setLitProducto(String litProducto) {
		this.litProducto = litProducto;
	}

	public Integer getIdEstado() {
		return idEstado;
	}

	public void setIdEstado(Integer idEstado) {
		this.idEstado = idEstado;
	}

	public boolean getEsEntrada() {
		return esEntrada;
	}

	public void setEsEntrada(boolean esEntrada) {
		this.esEntrada = esEntrada;
	}

	public BigDecimal getImporte() {
		return importe;
	}

	public void setImporte(BigDecimal importe) {
		this.importe = importe;
	}

	public BigDecimal getComision() {
		return comision;
	}

	public void setComision(BigDecimal comision) {
		this.comision = comision;
	}

	public BigDecimal getIvaEntradasProductos() {
		return ivaEntradasProductos;
	}

	public void setIvaEntradasProductos(BigDecimal ivaEntradasProductos) {
		this.ivaEntradasProductos = ivaEntradasProductos;
	}

	public BigDecimal getNumero() {
		return numero;
	}

	public void setNumero(BigDecimal numero) {
		this.numero = numero;
	}

	public String getCodigoBarras() {
		return codigoBarras;
	}

	public void setCodigoBarras(String codigoBarras) {
		this.codigoBarras = codigoBarras;
	}

	public String getLitFila() {
		return litFila;
	}

	public void setLitFila(String litFila) {
		this.litFila = litFila;
	}

	public String getLitButaca() {
		return litButaca;
	}

	public void setLitButaca(String litButaca) {
		this.litButaca = litButaca;
	}

	/**
	 * Importe total de la línea agrupada: (importe + comisión) por número de unidades.
	 */
	public BigDecimal getImporteTotal() {
		// A missing importe or comision counts as zero. For example, importe 10.00 and comision
		// 1.50 give unitario 11.50.
		BigDecimal unitario = (importe == null ? BigDecimal.ZERO : importe).add(comision == null ? BigDecimal.ZERO : comision);
		// A null numero counts as one unit. With numero 3, a unitario of 11.50 gives 34.50. VAT is
		// not added.
		return unitario.multiply(numero == null ? BigDecimal.ONE : numero);
	}
}
