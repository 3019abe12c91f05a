/*
 * Checks how PatioUtil groups rows of seats into blocks, pairs blocks, filters pairs by seat count
 * and merges a pair into one block. The rows are built with coordinates and qualities chosen so
 * that averages, distances and quality figures can be checked as exact numbers.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.Test;

import es.caldevel.datos.BloqueButacas;
import es.caldevel.datos.Butaca;
import es.caldevel.datos.ParBloqueButacas;

/** J25: seat blocks for "best available together". */
class PatioUtilTest {

	/**
	 * Makes a seat at (x, y) with a quality score; other fields stay at their defaults.
	 */
	private static Butaca butaca(float x, float y, double calidad) {
		Butaca b = new Butaca();
		b.setX(x);
		b.setY(y);
		b.setCalidad(calidad);
		return b;
	}

	@Test
	void pairsASmallSetOfSeats() {
		Butaca a1 = butaca(0, 0, 10), a2 = butaca(1, 0, 8);
		Butaca b1 = butaca(0, 1, 6), b2 = butaca(1, 1, 6);
		Butaca c1 = butaca(5, 0, 3), c2 = butaca(6, 0, 3), c3 = butaca(7, 0, 3);
		List<Butaca[]> filas = List.of(new Butaca[] { a1, a2 }, new Butaca[] { b1, b2 }, new Butaca[] { c1, c2, c3 },
				new Butaca[] { butaca(9, 9, 1) });

		// three seats asked: blocks are taken until they hold twice as many
		List<BloqueButacas> bloques = PatioUtil.procesaBloques(filas, 3);
		// Rows hold 2, 2 and 3 seats: the first two reach 4, short of 6, the third brings 7, so
		// the single-seat row is not taken.
		assertEquals(3, bloques.size());
		// The first block's x is the mean 0.5 of seats at 0 and 1, and its quality the mean 9 of
		// 10 and 8.
		assertEquals(0.5f, bloques.get(0).getX());
		assertEquals(9, bloques.get(0).getCalidad(), 1e-9);

		List<ParBloqueButacas> pares = PatioUtil.getCombinacionesBloquesPosibles(bloques);
		// Three blocks give three unordered pairs.
		assertEquals(3, pares.size());
		assertEquals(1, pares.get(0).getIncompatibilidad(), 1e-6); // one row apart, same size
		// 7.5 is the mean of the two blocks' qualities, 9 and 6.
		assertEquals(7.5, pares.get(0).getCalidad(), 1e-9);
		assertEquals(25.5, pares.get(1).getIncompatibilidad(), 1e-6); // 5.5 apart plus 20 per seat of difference

		List<ParBloqueButacas> deCinco = PatioUtil.filtraParejasBloques(pares, 5);
		// Only pairs totalling five seats are kept: the two 2+3 pairs, not the 2+2 one.
		assertEquals(2, deCinco.size());
		BloqueButacas unido = PatioUtil.uneBloques(deCinco.get(0), null);
		// Merging alternates seats from the two blocks, then appends the rest of the longer block.
		assertArrayEquals(new Butaca[] { a1, c1, a2, c2, c3 }, unido.getButacas());
		assertEquals(5, unido.getNumeroEntradas());
		// x is the mean of the two blocks' x values, (0.5 + 6) / 2, not of the five seats.
		assertEquals(3.25f, unido.getX());
		// With a size of 6 the array has six slots and the unused one stays null.
		assertArrayEquals(new Butaca[] { a1, c1, a2, c2, c3, null }, PatioUtil.uneBloques(deCinco.get(0), 6).getButacas());
		// An empty block list gives null, not an empty list.
		assertNull(PatioUtil.getCombinacionesBloquesPosibles(List.of()));
	}
}
