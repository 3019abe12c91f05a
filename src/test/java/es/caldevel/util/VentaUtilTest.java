/*
 * Checks how VentaUtil.agrupaVenta totals a four-line sale, with and without its annulled line,
 * and checks both card-masking helpers. linea builds each detail line, and evento reads one
 * event's totals from the single company and venue of the grouping.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import es.caldevel.datos.DetalleVenta;
import es.caldevel.datos.Estado;
import es.caldevel.datos.Venta;
import es.caldevel.datos.ventaagrupada.DetalleVentaAgrupado;
import es.caldevel.datos.ventaagrupada.EventoAgrupado;
import es.caldevel.datos.ventaagrupada.ImportesTotales;

/** J26: sale totals grouped by venue and event, and card masking. */
class VentaUtilTest {

	/**
	 * Every line gets venue 1, zone 1 and session idEvento*10, and product 1 for a ticket or 2
	 * otherwise, so the grouping yields one company with one venue; a null idEstado leaves the
	 * line active.
	 */
	private static DetalleVenta linea(int idEvento, boolean entrada, String cantidad, String importe, String iva,
			String comision, Integer idEstado) {
		DetalleVenta dv = new DetalleVenta();
		dv.setIdRecinto(1);
		dv.setIdEvento(idEvento);
		dv.setIdSesion(idEvento * 10);
		dv.setIdZona(1);
		dv.setIdProducto(entrada ? 1 : 2);
		dv.setEsEntrada(entrada);
		dv.setCantidad(new BigDecimal(cantidad));
		dv.setImporte(new BigDecimal(importe));
		dv.setIva(new BigDecimal(iva));
		dv.setImporteComisionUsuario(new BigDecimal(comision));
		dv.setIdEstado(idEstado);
		return dv;
	}

	/**
	 * Requires exactly two events under the first venue and returns the totals of the one with the
	 * given id; findFirst().get() throws if none matches.
	 */
	private static ImportesTotales evento(DetalleVentaAgrupado agrupada, int idEvento) {
		EventoAgrupado[] eventos = agrupada.getEmpresas()[0].getRecintos()[0].getEventos();
		assertEquals(2, eventos.length);
		return Arrays.stream(eventos).filter(e -> e.getIdEvento() == idEvento).findFirst().get().getImportes();
	}

	@Test
	void groupsASaleOfTwoEventsAndMasksACard() throws Exception {
		Venta venta = new Venta();
		// The lines are written straight into the sale's declared field detalle through
		// reflection.
		Field detalle = Venta.class.getDeclaredField("detalle");
		detalle.setAccessible(true);
		detalle.set(venta, new DetalleVenta[] { linea(10, true, "2", "20", "4.20", "1.21", null),
				linea(20, true, "1", "10", "2.10", "0.50", null), linea(20, false, "1", "5", "1.05", "0", null),
				linea(10, true, "1", "20", "0", "0", Estado.ANULADO.getIdEstado()) });

		DetalleVentaAgrupado agrupada = VentaUtil.agrupaVenta(venta, false);
		ImportesTotales total = agrupada.getImportes();
		// Totals add importe and iva once per line, not times quantity: 20+4.20+10+2.10+5+1.05 =
		// 42.35. With the annulled line left out, tickets are 2+1 = 3 and commission is 1.21+0.50
		// = 1.71.
		assertEquals(new BigDecimal("42.35"), total.getImporteTotal());
		assertEquals(new BigDecimal("1.71"), total.getComisionTotal());
		assertEquals(new BigDecimal("3"), total.getNumeroEntradasTotal());
		assertEquals(new BigDecimal("6.05"), total.getImporteProductosTotal());
		// Event 10 keeps only its active line: 20 + 4.20 = 24.20.
		assertEquals(new BigDecimal("24.20"), evento(agrupada, 10).getImporteEntradasTotal());
		assertEquals(new BigDecimal("1.21"), evento(agrupada, 10).getComisionEntradasTotal());
		assertEquals(new BigDecimal("24.20"), evento(agrupada, 10).getImporteTotal());
		assertEquals(new BigDecimal("1.21"), evento(agrupada, 10).getComisionTotal());
		assertEquals(new BigDecimal("1"), evento(agrupada, 20).getNumeroProductosTotal());

		// the one-argument form keeps the annulled line
		assertEquals(new BigDecimal("62.35"), VentaUtil.agrupaVenta(venta).getImportes().getImporteTotal());

		// enmascaraTarjeta shows six middle digits, enmascaraTarjetaInv keeps the first six and
		// the last four, and a 12-digit number gives an empty string.
		assertEquals("******111111****", VentaUtil.enmascaraTarjeta("4111111111111111"));
		assertEquals("411111******1111", VentaUtil.enmascaraTarjetaInv("4111111111111111"));
		assertEquals("", VentaUtil.enmascaraTarjetaInv("411111111111"));
	}
}
