/*
 * Serializable sale bean grouping identifiers, operation date, total amount, IP address, loyalty
 * card number, buyer, detail lines and payments. Only localizadorExterno and pago have setters;
 * localizadorExterno has no getter, and the other fields are never assigned in this class.
 */
package es.caldevel.datos;

import java.io.Serializable;
import java.math.BigDecimal;

import org.joda.time.DateTime;

public class Venta implements Serializable {

	private static final long serialVersionUID = -3361920478850612675L;

	private Integer idVenta;
	private String localizador;
	private String localizadorExterno;
	private DateTime fechaOperacion;
	/**
	 * BigDecimal keeps the money total exact; compare values with compareTo, because equals also
	 * compares scale (10.0 and 10.00 are not equal).
	 */
	private BigDecimal importeTotal;
	private String direccionIp;
	private String numTarjetaFidelizacion;
	private Comprador comprador;
	private DetalleVenta[] detalle;
	private PagoVenta[] pago;

	public Integer getIdVenta() {
		return idVenta;
	}

	public String getLocalizador() {
		return localizador;
	}

	public void setLocalizadorExterno(String localizadorExterno) {
		this.localizadorExterno = localizadorExterno;
	}

	public DateTime getFechaOperacion() {
		return fechaOperacion;
	}

	public BigDecimal getImporteTotal() {
		return importeTotal;
	}

	public String getDireccionIp() {
		return direccionIp;
	}

	public String getNumTarjetaFidelizacion() {
		return numTarjetaFidelizacion;
	}

	public Comprador getComprador() {
		return comprador;
	}

	public DetalleVenta[] getDetalle() {
		return detalle;
	}

	public PagoVenta[] getPago() {
		return pago;
	}

	public void setPago(PagoVenta[] pago) {
		this.pago = pago;
	}
}
