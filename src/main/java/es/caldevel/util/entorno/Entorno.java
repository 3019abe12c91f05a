package es.caldevel.util.entorno;

import es.caldevel.datos.Billete;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

import org.joda.time.LocalDateTime;

public abstract class Entorno {

	public abstract String getIdEntorno();

	public abstract Boolean getEsDesarrollo();

	public abstract Locale getIdiomaDefecto();

	public abstract String getMoneda();

	public abstract String getMonedaHtml();

	public abstract Billete[] getBilletes();

	public abstract NumberFormat getFormatoMoneda();

	public abstract NumberFormat getFormatoCantidad();

	public abstract String pintarMoneda(BigDecimal importe);

	public abstract String pintarMoneda(double importe);

	public abstract String pintarMonedaHtml(BigDecimal importe);

	public abstract String pintarMonedaHtml(double importe);

	public abstract BigDecimal calculaBaseImponible(double importe,
			double tipoIva);

	public abstract BigDecimal calculaBaseImponible(BigDecimal importe,
			BigDecimal tipoIva);

	public abstract BigDecimal redondeaMoneda(double importe);

	public abstract BigDecimal redondeaMoneda(BigDecimal importe);

	public abstract String formateaFechaHora(LocalDateTime fecha);

	public abstract String formateaFechaDiaHora(LocalDateTime fecha);

	public abstract String formateaFechaDiaHoraMes(LocalDateTime fecha);

	public abstract String formateaFechaDiaMesAnoCorto(LocalDateTime fecha);

	public abstract String formateaFechaDia(LocalDateTime fecha);

	public abstract String formateaFechaHoraDia(LocalDateTime fecha);

	public abstract String formateaFecha(LocalDateTime fecha);

	public abstract String formateaHora(LocalDateTime fecha);

	public abstract int getHoraInicioDia();

	public abstract String pintarCantidad(BigDecimal cantidad);

	public abstract String pintarCantidad(double cantidad);

	/**
	 * Convierte una cadena de fecha en formato ISO (AAAA-MM-DD) al sistema de entorno
	 * (DD/MM/AAAA o AAAA/MM/DD).
	 * 
	 * @param fechaIso
	 *            cadena del parámetro a convertir
	 * 
	 * @return cadena convertida
	 */
	public abstract String convierteCadenaFechaIsoFechaLocal(String fechaIso);

	/**
	 * Extrae la hora (HH:mm) de una cadena de fecha y hora en formato ISO (AAAA-MM-DDTHH:mm)
	 * y la devuelve en el sistema de entorno.
	 * 
	 * @param fechaIso
	 *            cadena del parámetro a convertir
	 * 
	 * @return cadena convertida
	 */
	public abstract String convierteCadenaHoraIsoHoraLocal(String fechaIso);

	/**
	 * Convierte una cadena de fecha y hora en formato ISO (AAAA-MM-DDTHH:mm) al sistema de entorno
	 * (DD/MM/AAAA o AAAA/MM/DD).
	 * 
	 * @param fechaIso
	 *            cadena del parámetro a convertir
	 * 
	 * @return cadena convertida
	 */
	public abstract String convierteCadenaFechaHoraIsoFechaHoraLocal(String fechaIso);

	public abstract String getMesDiaFechaLocal(String fechaLocal);

	public abstract String getAnioFechaLocal(String fechaLocal);

	/*
	 * Factory method que crea y devuelve la instancia de Entorno apropiada
	 * 
	 * @param idEntorno un string 'xx' que identifica el entorno (es, mx, pe, cl, co, dev)
	 */
	public static Entorno getEntornoFromId(String idEntorno) {

		if ((idEntorno == null) || (idEntorno.equals("es"))) {
			return new EntornoES();
		} else if (idEntorno.equals("mx")) {
			return new EntornoMX();
		} else if (idEntorno.equals("pe")) {
			return new EntornoPE();
		} else if (idEntorno.equals("cl")) {
			return new EntornoCL();
		} else if (idEntorno.equals("co")) {
			return new EntornoCO();
		} else if (idEntorno.equals("dev")) {
			return new EntornoDEV();
		} else {
			return new EntornoES();
		}

	}

	public abstract String getDiaSemanaLocal(LocalDateTime fechaLocal);

	public abstract String getMesLiteralLocal(LocalDateTime fechaLocal);

	public abstract String getDiaLocal(LocalDateTime fechaLocal);

}
