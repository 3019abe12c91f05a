/*
 * Records one payment of a sale: sale and line, company and payment method, status code, user,
 * event, venue, promotion, timing, amount and instalments, card and authorization data, display
 * names, shopper redirect and fingerprint. It also holds a free list of extra name/value pairs.
 * The extra list is the only part with logic. getExtra(String) and addExtra find entries by exact,
 * case-sensitive name with a linear scan. addExtra updates the first match in place or appends,
 * and cleanExtra swaps in a new list.
 */
package es.caldevel.datos;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import es.caldevel.datos.pago.CheckoutAux;

public class PagoVenta implements Serializable {

	private static final long serialVersionUID = -5126709843375012249L;

	private Integer idVenta;
	private Integer nSeq;
	private Integer idEmpresa;
	private Integer idEmpresaFormaPago;
	private Integer idFormaPago;
	/**
	 * Plain Integer code; EstadoPago lists codes 1 to 14, but nothing here checks the value
	 * against it.
	 */
	private Integer idEstadoPago;
	private Integer idUsuario;
	private Integer idEvento;
	private Integer idRecinto;
	private Integer idPromocion;
	private Integer idFideOperacion;
	private Integer idTipoPinPad;
	/**
	 * fecha and fechaStr are stored separately; setting one does not update the other.
	 */
	private DateTime fecha;
	private String fechaStr;
	private DateTime nextRefreshDate;
	/**
	 * No default, unlike the zero amounts in DetalleVenta, so it is null until set.
	 */
	private BigDecimal importe;
	private Integer numCuotas;
	private String numComercio;
	private String terminal;
	private String refPagoTarjeta;
	private String refPagoTarjeta2;
	private String autorizacion;
	private String respuesta;
	private String tipoOperacion;
	private String tarjeta;
	private String tipoTarjeta;
	private String varianteTarjeta;
	private String titularTarjeta;
	private String caducidadTarjeta;
	/**
	 * Boxed Boolean, so null (unset) is distinct from false.
	 */
	private Boolean capturaPIN;
	private String nombreEvento;
	private String nombreRecinto;
	private String pais;
	private String razonSocial;
	private String urlRedirectShopper;
	private String fingerPrint;
	private CheckoutAux checkoutAux;
	private Boolean modificado;
	/**
	 * Starts as an empty list, so getExtra() returns a list by default; setExtra can still store
	 * null, and both lookup methods handle that.
	 */
	private List<ClaveValor> extra = new ArrayList<ClaveValor>();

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

	public Integer getIdEmpresa() {
		return idEmpresa;
	}

	public void setIdEmpresa(Integer idEmpresa) {
		this.idEmpresa = idEmpresa;
	}

	public Integer getIdEmpresaFormaPago() {
		return idEmpresaFormaPago;
	}

	public void setIdEmpresaFormaPago(Integer idEmpresaFormaPago) {
		this.idEmpresaFormaPago = idEmpresaFormaPago;
	}

	public Integer getIdFormaPago() {
		return idFormaPago;
	}

	public void setIdFormaPago(Integer idFormaPago) {
		this.idFormaPago = idFormaPago;
	}

	public Integer getIdEstadoPago() {
		return idEstadoPago;
	}

	public void setIdEstadoPago(Integer idEstadoPago) {
		this.idEstadoPago = idEstadoPago;
	}

	public Integer getIdUsuario() {
		return idUsuario;
	}

	public void setIdUsuario(Integer idUsuario) {
		this.idUsuario = idUsuario;
	}

	public Integer getIdEvento() {
		return idEvento;
	}

	public void setIdEvento(Integer idEvento) {
		this.idEvento = idEvento;
	}

	public Integer getIdRecinto() {
		return idRecinto;
	}

	public void setIdRecinto(Integer idRecinto) {
		this.idRecinto = idRecinto;
	}

	public Integer getIdPromocion() {
		return idPromocion;
	}

	public void setIdPromocion(Integer idPromocion) {
		this.idPromocion = idPromocion;
	}

	public Integer getIdFideOperacion() {
		return idFideOperacion;
	}

	public void setIdFideOperacion(Integer idFideOperacion) {
		this.idFideOperacion = idFideOperacion;
	}

	public Integer getIdTipoPinPad() {
		return idTipoPinPad;
	}

	public void setIdTipoPinPad(Integer idTipoPinPad) {
		this.idTipoPinPad = idTipoPinPad;
	}

	public DateTime getFecha() {
		return fecha;
	}

	public void setFecha(DateTime fecha) {
		this.fecha = fecha;
	}

	public String getFechaStr() {
		return fechaStr;
	}

	public void setFechaStr(String fechaStr) {
		this.fechaStr = fechaStr;
	}

	public DateTime getNextRefreshDate() {
		return nextRefreshDate;
	}

	public void setNextRefreshDate(DateTime nextRefreshDate) {
		this.nextRefreshDate = nextRefreshDate;
	}

	public BigDecimal getImporte() {
		return importe;
	}

	public void setImporte(BigDecimal importe) {
		this.importe = importe;
	}

	public Integer getNumCuotas() {
		return numCuotas;
	}

	public void setNumCuotas(Integer numCuotas) {
		this.numCuotas = numCuotas;
	}

	public String getNumComercio() {
		return numComercio;
	}

	public void setNumComercio(String numComercio) {
		this.numComercio = numComercio;
	}

	public String getTerminal() {
		return terminal;
	}

	public void setTerminal(String terminal) {
		this.terminal = terminal;
	}

	public String getRefPagoTarjeta() {
		return refPagoTarjeta;
	}

	public void setRefPagoTarjeta(String refPagoTarjeta) {
		this.refPagoTarjeta = refPagoTarjeta;
	}

	public String getRefPagoTarjeta2() {
		return refPagoTarjeta2;
	}

	public void setRefPagoTarjeta2(String refPagoTarjeta2) {
		this.refPagoTarjeta2 = refPagoTarjeta2;
	}

	public String getAutorizacion() {
		return autorizacion;
	}

	public void setAutorizacion(String autorizacion) {
		this.autorizacion = autorizacion;
	}

	public String getRespuesta() {
		return respuesta;
	}

	public void setRespuesta(String respuesta) {
		this.respuesta = respuesta;
	}

	public String getTipoOperacion() {
		return tipoOperacion;
	}

	public void setTipoOperacion(String tipoOperacion) {
		this.tipoOperacion = tipoOperacion;
	}

	public String getTarjeta() {
		return tarjeta;
	}

	public void setTarjeta(String tarjeta) {
		this.tarjeta = tarjeta;
	}

	public String getTipoTarjeta() {
		return tipoTarjeta;
	}

	public void setTipoTarjeta(String tipoTarjeta) {
		this.tipoTarjeta = tipoTarjeta;
	}

	public void setVarianteTarjeta(String varianteTarjeta) {
		this.varianteTarjeta = varianteTarjeta;
	}

	public String getTitularTarjeta() {
		return titularTarjeta;
	}

	public void setTitularTarjeta(String titularTarjeta) {
		this.titularTarjeta = titularTarjeta;
	}

	public String getCaducidadTarjeta() {
		return caducidadTarjeta;
	}

	public void setCaducidadTarjeta(String caducidadTarjeta) {
		this.caducidadTarjeta = caducidadTarjeta;
	}

	public Boolean getCapturaPIN() {
		return capturaPIN;
	}

	public void setCapturaPIN(Boolean capturaPIN) {
		this.capturaPIN = capturaPIN;
	}

	public String getNombreEvento() {
		return nombreEvento;
	}

	public void setNombreEvento(String nombreEvento) {
		this.nombreEvento = nombreEvento;
	}

	public String getNombreRecinto() {
		return nombreRecinto;
	}

	public void setNombreRecinto(String nombreRecinto) {
		this.nombreRecinto = nombreRecinto;
	}

	public String getPais() {
		return pais;
	}

	public void setPais(String pais) {
		this.pais = pais;
	}

	public String getRazonSocial() {
		return razonSocial;
	}

	public void setRazonSocial(String razonSocial) {
		this.razonSocial = razonSocial;
	}

	public String getUrlRedirectShopper() {
		return urlRedirectShopper;
	}

	public void setUrlRedirectShopper(String urlRedirectShopper) {
		this.urlRedirectShopper = urlRedirectShopper;
	}

	public void setFingerPrint(String fingerPrint) {
		this.fingerPrint = fingerPrint;
	}

	public void setCheckoutAux(CheckoutAux checkoutAux) {
		this.checkoutAux = checkoutAux;
	}

	public void setModificado(Boolean modificado) {
		this.modificado = modificado;
	}

	/**
	 * Returns the live list, not a copy, so adding to it changes this payment's extras directly.
	 */
	public List<ClaveValor> getExtra() {
		return extra;
	}

	/**
	 * Keeps the caller's list itself, so later addExtra calls append to that same list and the
	 * caller sees them.
	 */
	public void setExtra(List<ClaveValor> extra) {
		this.extra = extra;
	}

	/**
	 * Value of the extra data with the given name, <code>null</code> if there is none
	 */
	public String getExtra(String nombre) {
		// A null list means no extras, so the lookup returns null instead of throwing.
		if (extra != null) {
			for (ClaveValor claveValor : extra) {
				// Entries with a null name are skipped, and a null argument never matches because
				// equals(null) is false; with duplicates the first wins, so [a=1, a=2] gives "1"
				// for "a".
				if (claveValor.getNombre() != null && claveValor.getNombre().equals(nombre)) {
					return claveValor.getValor();
				}
			}
		}
		// Also reached when an entry exists but holds null, so a missing name and a null value
		// look the same to callers.
		return null;
	}

	/**
	 * Sets the value of the extra data with the given name (added if there is none yet)
	 */
	public void addExtra(String nombre, String valor) {
		// Recreates the list after setExtra(null), so the append below cannot hit null.
		if (extra == null) {
			extra = new ArrayList<ClaveValor>();
		}
		for (ClaveValor claveValor : extra) {
			// Same match rule as getExtra(String), so a null nombre never matches and each call
			// with it appends a new entry.
			if (claveValor.getNombre() != null && claveValor.getNombre().equals(nombre)) {
				// Updates the existing ClaveValor in place, so every holder of that entry sees it:
				// [a=1] with addExtra("a","2") becomes [a=2], with no second entry.
				claveValor.setValor(valor);
				return;
			}
		}
		// No entry matched, so append at the end: [a=2] with addExtra("b","3") becomes [a=2, b=3].
		extra.add(new ClaveValor(nombre, valor));
	}

	/**
	 * Discards the extra data (a new empty list, so a list obtained before through getExtra() is kept intact)
	 */
	public void cleanExtra() {
		extra = new ArrayList<ClaveValor>();
	}
}
