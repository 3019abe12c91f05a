/*
 * Accumulated totals for one level of the grouped sales tree. It holds the overall amount and
 * commission, then amount, commission and count for tickets and for products separately, plus one
 * VAT figure for both. Every field starts at BigDecimal.ZERO, so callers can add to it at once,
 * with getX().add(...) and setX(...), without null checks. The setters accept any value, including
 * null, which would bring back the null case.
 */
package es.caldevel.datos.ventaagrupada;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Totales acumulados de un nivel de la venta agrupada; empiezan en cero para poder sumar.
 */
public class ImportesTotales implements Serializable {

	private static final long serialVersionUID = 3347685799309458019L;

	/**
	 * Overall amount and commission; nothing in this class keeps them equal to the sum of the
	 * ticket and product totals.
	 */
	private BigDecimal importeTotal = BigDecimal.ZERO;
	private BigDecimal comisionTotal = BigDecimal.ZERO;
	private BigDecimal importeEntradasTotal = BigDecimal.ZERO;
	private BigDecimal comisionEntradasTotal = BigDecimal.ZERO;
	/**
	 * Counts are also BigDecimal, so they add with the same arithmetic as the amounts.
	 */
	private BigDecimal numeroEntradasTotal = BigDecimal.ZERO;
	private BigDecimal importeProductosTotal = BigDecimal.ZERO;
	private BigDecimal comisionProductosTotal = BigDecimal.ZERO;
	private BigDecimal numeroProductosTotal = BigDecimal.ZERO;
	/**
	 * One VAT total covers both tickets and products.
	 */
	private BigDecimal ivaEntradasProductosTotal = BigDecimal.ZERO;

	public BigDecimal getImporteTotal() {
		return importeTotal;
	}

	/**
	 * Setters replace the value rather than add to it; to accumulate, call
	 * setImporteTotal(getImporteTotal().add(x)).
	 */
	public void setImporteTotal(BigDecimal importeTotal) {
		this.importeTotal = importeTotal;
	}

	public BigDecimal getComisionTotal() {
		return comisionTotal;
	}

	public void setComisionTotal(BigDecimal comisionTotal) {
		this.comisionTotal = comisionTotal;
	}

	public BigDecimal getImporteEntradasTotal() {
		return importeEntradasTotal;
	}

	public void setImporteEntradasTotal(BigDecimal importeEntradasTotal) {
		this.importeEntradasTotal = importeEntradasTotal;
	}

	public BigDecimal getComisionEntradasTotal() {
		return comisionEntradasTotal;
	}

	public void setComisionEntradasTotal(BigDecimal comisionEntradasTotal) {
		this.comisionEntradasTotal = comisionEntradasTotal;
	}

	public BigDecimal getNumeroEntradasTotal() {
		return numeroEntradasTotal;
	}

	public void setNumeroEntradasTotal(BigDecimal numeroEntradasTotal) {
		this.numeroEntradasTotal = numeroEntradasTotal;
	}

	public BigDecimal getImporteProductosTotal() {
		return importeProductosTotal;
	}

	public void setImporteProductosTotal(BigDecimal importeProductosTotal) {
		this.importeProductosTotal = importeProductosTotal;
	}

	public BigDecimal getComisionProductosTotal() {
		return comisionProductosTotal;
	}

	public void setComisionProductosTotal(BigDecimal comisionProductosTotal) {
		this.comisionProductosTotal = comisionProductosTotal;
	}

	public BigDecimal getNumeroProductosTotal() {
		return numeroProductosTotal;
	}

	public void setNumeroProductosTotal(BigDecimal numeroProductosTotal) {
		this.numeroProductosTotal = numeroProductosTotal;
	}

	public BigDecimal getIvaEntradasProductosTotal() {
		return ivaEntradasProductosTotal;
	}

	public void setIvaEntradasProductosTotal(BigDecimal ivaEntradasProductosTotal) {
		this.ivaEntradasProductosTotal = ivaEntradasProductosTotal;
	}
}
