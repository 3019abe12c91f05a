/*
 * Describes one sale line, a ticket or a product: sale and sequence ids, status, channel, venue,
 * event, session, zone, row and seat, product and price type, quantity, amounts, barcode and
 * holder document. The four money fields start at BigDecimal.ZERO, so a new line totals zero.
 * getImporteTotal adds them, mapping any null stored later back to zero. The celebration date is
 * also exposed as zone-free text through getFechaCelebracionStr.
 */
package es.caldevel.datos;

import java.io.Serializable;
import java.math.BigDecimal;

import org.joda.time.DateTime;

/**
 * Línea de una venta (una entrada o producto).
 */
public class DetalleVenta implements Serializable {

	private static final long serialVersionUID = -2025779850180522360L;

	/**
	 * idVenta with nSeq below is the same pair of fields that PagoVenta and DatosCodigoBarras
	 * carry.
	 */
	private Integer idVenta;
	private Integer nSeq;
	private Integer idEstado;
	private Integer idCanalVenta;
	private Integer idRecinto;
	/**
	 * Each lit field holds display text beside its numeric id; setting one does not change the
	 * other.
	 */
	private String litRecinto;
	private Integer idEvento;
	private String litEvento;
	private Integer idSesion;
	private String litSesion;
	private DateTime fechaCelebracion;
	private DateTime fechaLiberacionReserva;
	private Integer idZona;
	private String litZona;
	private String litFila;
	private String litButaca;
	private Integer idProducto;
	private String litProducto;
	private Integer idPriceType;
	/**
	 * Primitive, so unlike the boxed flags elsewhere it defaults to false and can never be null;
	 * its getter uses the get prefix rather than is.
	 */
	private boolean esEntrada;
	/**
	 * No default, so it stays null until set; getImporteTotal ignores it, so the total is not
	 * multiplied by the quantity.
	 */
	private BigDecimal cantidad;
	/**
	 * Zero default lets arithmetic on a fresh line work; a setter can still store null, which
	 * getImporteTotal maps to zero but getImporte returns as is.
	 */
	private BigDecimal importe = BigDecimal.ZERO;
	private BigDecimal iva = BigDecimal.ZERO;
	private BigDecimal importeComisionUsuario = BigDecimal.ZERO;
	private BigDecimal ivaComisionUsuario = BigDecimal.ZERO;
	private String codigoBarras;
	private String titularNif;
	private Integer titularIdCardType;
	private String dato1;

	public Integer getIdVenta() {
		return idVenta;
	}

	public void setIdVenta(Integer idVenta) {
		this.idVenta = idVenta;
	}

	public Integer getnSeq() {
		return nSeq;
	}

	public void setnSeq(Integer nSeq) {
		this.nSeq = nSeq;
	}

	public Integer getIdEstado() {
		return idEstado;
	}

	public void setIdEstado(Integer idEstado) {
		this.idEstado = idEstado;
	}

	public Integer getIdCanalVenta() {
		return idCanalVenta;
	}

	public void setIdCanalVenta(Integer idCanalVenta) {
		this.idCanalVenta = idCanalVenta;
	}

	public Integer getIdRecinto() {
		return idRecinto;
	}

	public void setIdRecinto(Integer idRecinto) {
		this.idRecinto = idRecinto;
	}

	public String getLitRecinto() {
		return litRecinto;
	}

	public void setLitRecinto(String litRecinto) {
		this.litRecinto = litRecinto;
	}

	public Integer getIdEvento() {
		return idEvento;
	}

	public void setIdEvento(Integer idEvento) {
		this.idEvento = idEvento;
	}

	public String getLitEvento() {
		return litEvento;
	}

	public void setLitEvento(String litEvento) {
		this.litEvento = litEvento;
	}

	public Integer getIdSesion() {
		return idSesion;
	}

	public void setIdSesion(Integer idSesion) {
		this.idSesion = idSesion;
	}

	public String getLitSesion() {
		return litSesion;
	}

	public void setLitSesion(String litSesion) {
		this.litSesion = litSesion;
	}

	public DateTime getFechaCelebracion() {
		return fechaCelebracion;
	}

	public void setFechaCelebracion(DateTime fechaCelebracion) {
		this.fechaCelebracion = fechaCelebracion;
	}

	public DateTime getFechaLiberacionReserva() {
		return fechaLiberacionReserva;
	}

	public void setFechaLiberacionReserva(DateTime fechaLiberacionReserva) {
		this.fechaLiberacionReserva = fechaLiberacionReserva;
	}

	public Integer getIdZona() {
		return idZona;
	}

	public void setIdZona(Integer idZona) {
		this.idZona = idZona;
	}

	public String getLitZona() {
		return litZona;
	}

	public void setLitZona(String litZona) {
		this.litZona = litZona;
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

	public Integer getIdProducto() {
		return idProducto;
	}

	public void setIdProducto(Integer idProducto) {
		this.idProducto = idProducto;
	}

	public String getLitProducto() {
		return litProducto;
	}

	public void setLitProducto(String litProducto) {
		this.litProducto = litProducto;
	}

	public Integer getIdPriceType() {
		return idPriceType;
	}

	public void setIdPriceType(Integer idPriceType) {
		this.idPriceType = idPriceType;
	}

	public boolean getEsEntrada() {
		return esEntrada;
	}

	public void setEsEntrada(boolean esEntrada) {
		this.esEntrada = esEntrada;
	}

	public BigDecimal getCantidad() {
		return cantidad;
	}

	public void setCantidad(BigDecimal cantidad) {
		this.cantidad = cantidad;
	}

	public BigDecimal getImporte() {
		return importe;
	}

	public void setImporte(BigDecimal importe) {
		this.importe = importe;
	}

	public BigDecimal getIva() {
		return iva;
	}

	public void setIva(BigDecimal iva) {
		this.iva = iva;
	}

	public BigDecimal getImporteComisionUsuario() {
		return importeComisionUsuario;
	}

	public void setImporteComisionUsuario(BigDecimal importeComisionUsuario) {
		this.importeComisionUsuario = importeComisionUsuario;
	}

	public BigDecimal getIvaComisionUsuario() {
		return ivaComisionUsuario;
	}

	public void setIvaComisionUsuario(BigDecimal ivaComisionUsuario) {
		this.ivaComisionUsuario = ivaComisionUsuario;
	}

	public String getCodigoBarras() {
		return codigoBarras;
	}

	public void setCodigoBarras(String codigoBarras) {
		this.codigoBarras = codigoBarras;
	}

	public String getTitularNif() {
		return titularNif;
	}

	public void setTitularNif(String titularNif) {
		this.titularNif = titularNif;
	}

	public Integer getTitularIdCardType() {
		return titularIdCardType;
	}

	public void setTitularIdCardType(Integer titularIdCardType) {
		this.titularIdCardType = titularIdCardType;
	}

	public String getDato1() {
		return dato1;
	}

	public void setDato1(String dato1) {
		this.dato1 = dato1;
	}

	/**
	 * @return La fecha de celebración en formato ISO local (yyyy-MM-ddTHH:mm:ss.SSS), o null.
	 */
	public String getFechaCelebracionStr() {
		// toLocalDateTime keeps the wall-clock fields in the DateTime's own zone and drops the
		// offset, so two different instants in different zones can print the same text.
		return fechaCelebracion == null ? null : fechaCelebracion.toLocalDateTime().toString();
	}

	/**
	 * Importe total de la línea: importe + IVA + comisión de usuario + IVA de la comisión.
	 */
	public BigDecimal getImporteTotal() {
		// Each term goes through nvl, so null counts as zero: importe 10.00, iva 2.10,
		// importeComisionUsuario 1.00 and ivaComisionUsuario null give 13.10. BigDecimal.add keeps
		// the larger scale, so 10 plus 2.10 yields 12.10.
		return nvl(importe).add(nvl(iva)).add(nvl(importeComisionUsuario)).add(nvl(ivaComisionUsuario));
	}

	/**
	 * Returns the same instance when it is not null, which is sound because BigDecimal is
	 * immutable.
	 */
	private static BigDecimal nvl(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}
}
