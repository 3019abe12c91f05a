package es.caldevel.util;

import es.caldevel.datos.BloqueButacas;
import es.caldevel.datos.Butaca;
import es.caldevel.datos.ParBloqueButacas;

import java.util.ArrayList;
import java.util.List;

public class PatioUtil {

	private static int[] PRIMOS = { 5, 3, 2, 1 };
	private static final int MULTIPLICADOR_BUTACAS = 2;

	/**
	 * Genena un BloqueButacas a partir de un array de butacas.
	 * 
	 * @param butacas
	 * @return
	 */
	private static BloqueButacas procesaBloque(Butaca[] butacas) {
		// si las butacas pasadas son nulas, se devuelve null
		if (butacas == null || butacas.length == 0) {
			return null;
		}
		BloqueButacas bloque = new BloqueButacas();

		// The block takes the plain mean of its seats. For example, seats at x = 2, 4 and 9 give x
		// = 5.
		float x = 0;
		float y = 0;
		double calidad = 0;

		// se recorren las butacas para sumar los valores
		for (Butaca butaca : butacas) {
			x += butaca.getX();
			y += butaca.getY();
			calidad += butaca.getCalidad();
		}

		// This is at least 1 here, since empty arrays returned earlier.
		int numButacas = butacas.length;

		// se calcula la media
		x = x / numButacas;
		y = y / numButacas;
		calidad = calidad / numButacas;

		// se asignan los datos al bloque
		bloque.setX(x);
		bloque.setY(y);
		bloque.setCalidad(calidad);
		bloque.setNumeroEntradas(numButacas);
		bloque.setButacas(butacas);

		return bloque;
	}

	/**
	 * Recibe una lista de arrays de butacas y las convierte en una lista de bloques de butacas hasta que
	 * la suma de butacas alcanza el doble del numero de entradas solicitado.
	 * 
	 * @param listaButacas  : lista de arrays de butacas
	 * @param numButacasSolicitadas
	 * @return
	 */
	public static List<BloqueButacas> procesaBloques(List<Butaca[]> listaButacas, int numButacasSolicitadas) {

		// For example, 4 requested seats mean blocks are collected until they hold at least 8
		// seats. The last block can overshoot that total.
		int numeroNecesarioButacas = MULTIPLICADOR_BUTACAS * numButacasSolicitadas;

		List<BloqueButacas> listaBloques = new ArrayList<BloqueButacas>();

		BloqueButacas bloque;

		// recorre la lista de arrays de butacas
		for (Butaca[] butacas : listaButacas) {
			// procesa cada array de butacas
			bloque = procesaBloque(butacas);
			// Null or empty arrays are skipped and do not count towards the total.
			if (bloque == null) {
				continue;
			}
			listaBloques.add(bloque);

			numeroNecesarioButacas = numeroNecesarioButacas - bloque.getNumeroEntradas();

			if (numeroNecesarioButacas <= 0) {
				// ya se tienen todos los bloques necesarios, se deja de procesar bloques
				break;
			}
		}

		return listaBloques;
	}

	/**
	 * Promedia los valores de dos bloques y genera un ParBloqueButacas. Si algún BloqueButaca pasado está a
	 * null, la función devuelve null.
	 * 
	 * @param bloque1
	 * @param bloque2
	 * @return
	 */
	private static ParBloqueButacas emprarejaBloques(BloqueButacas bloque1, BloqueButacas bloque2) {
		if (bloque1 == null || bloque2 == null) {
			return null;
		}

		ParBloqueButacas parBloque = new ParBloqueButacas();
		parBloque.setBloque1(bloque1);
		parBloque.setBloque2(bloque2);

		// This is the unweighted mean of the two block qualities, whatever the size of each block.
		double calidad = (bloque1.getCalidad() + bloque2.getCalidad()) / 2;
		parBloque.setCalidad(calidad);
		parBloque
			.setNumeroEntradas(bloque1.getNumeroEntradas() + bloque2.getNumeroEntradas());

		// Incompatibility adds the X and Y distances between the block centres and 20 points per
		// entry of size difference. For example, blocks at (1,2) and (4,0) with 3 and 5 entries
		// give 3 + 2 + 2*20 = 45.
		double incompatibilidad = Math.abs(bloque1.getX() - bloque2.getX());
		incompatibilidad += Math.abs(bloque1.getY() - bloque2.getY());

		// por cada entrada de diferencia al añadir 20 puntos
		incompatibilidad += Math.abs(bloque1.getNumeroEntradas() - bloque2.getNumeroEntradas())
									* 20;

		parBloque.setIncompatibilidad(incompatibilidad);

		return parBloque;

	}

	/**
	 * Genera una lista de ParBloqueButacas todos los posibles emprejamientos con la lista de BloqueButacas
	 * 
	 * @param bloques
	 * @return
	 */
	public static List<ParBloqueButacas> getCombinacionesBloquesPosibles(List<BloqueButacas> bloques) {
		if (bloques == null || bloques.size() == 0) {
			return null;
		}
		List<ParBloqueButacas> listaPares = new ArrayList<ParBloqueButacas>();
		BloqueButacas bloque2;
		int iContSegundoBloque = 0;
		// recorre todos los bloques y cada bloque se empareja con los demás bloques posterores para evitar
		// la repetición de parejas.
		for (BloqueButacas bloque1 : bloques) {
			// The counter moves ahead before the inner loop, so each block is paired only with the
			// blocks after it. n blocks give n(n-1)/2 pairs, for example 4 blocks give 6 pairs,
			// and a single block gives an empty list.
			iContSegundoBloque++;
			for (int i = iContSegundoBloque; i < bloques.size(); i++) {
				bloque2 = bloques.get(i);
				// A pair is null when either block is null. filtraParejasBloques skips such
				// entries.
				listaPares.add(emprarejaBloques(bloque1, bloque2));
			}
		}
		return listaPares;
	}

	/**
	 * Convierte un ParBloqueButacas en un BloqueButacas que puede usarse para reservar. Almacena las
	 * butacas en el BloqueButacas a partir de los datos de los BloqueButacas del par (Si el numero de butacas
	 * solicitado es mayor q las butacas existentes en los bloques, las posiciones a partir del indice
	 * contienen null en el array de butacas.
	 * 
	 * @param parButacas
	 * @param numMaxButacas : numero maximo de butacas que debería contener el bloque
	 * @return
	 */
	public static BloqueButacas uneBloques(ParBloqueButacas parButacas, Integer numMaxButacas) {
		if (parButacas == null) {
			return null;
		}

		BloqueButacas bloque = new BloqueButacas();
		// A null numMaxButacas sizes the array to the whole pair.
		int numEntradas = numMaxButacas == null
			? parButacas.getNumeroEntradas()
			: numMaxButacas;

		Butaca[] butacas = new Butaca[numEntradas];

		// se calcula el bloque con más butacas
		int numButBloMasGrande = parButacas.getBloque1()
			.getNumeroEntradas() > parButacas.getBloque2()
				.getNumeroEntradas()
					? parButacas.getBloque1()
						.getNumeroEntradas()
					: parButacas.getBloque2()
						.getNumeroEntradas();

		// almacena las butacas en array. Se apoya del numero de butacas del int pasado no del par.
		int iContButacas = 0;
		// Seats are interleaved from both blocks (bloque1[0], bloque2[0], bloque1[1], ...) until
		// numEntradas are stored. For example, blocks of 3 and 1 seats with a maximum of 3 give
		// bloque1[0], bloque2[0], bloque1[1]. If numEntradas exceeds the pair's total, the
		// trailing slots stay null.
		for (int iContButacasBloque = 0; iContButacasBloque < numButBloMasGrande; iContButacasBloque++) {

			if (iContButacas < numEntradas
				&& iContButacasBloque < parButacas.getBloque1()
					.getNumeroEntradas()) {
				butacas[iContButacas] = parButacas.getBloque1()
					.getButacas()[iContButacasBloque];
				iContButacas++;
			}

			if (iContButacas < numEntradas
				&& iContButacasBloque < parButacas.getBloque2()
					.getNumeroEntradas()) {
				butacas[iContButacas] = parButacas.getBloque2()
					.getButacas()[iContButacasBloque];
				iContButacas++;
			}
		}

		bloque.setButacas(butacas);

		bloque.setCalidad(parButacas.getCalidad());
		bloque.setX((parButacas.getBloque1()
						.getX()
					+ parButacas.getBloque2()
						.getX())
							/ 2);

		bloque.setY((parButacas.getBloque1()
						.getY()
					+ parButacas.getBloque2()
						.getY())
							/ 2);

		// The count comes from the pair, not from numEntradas, so it can differ from the length of
		// the butacas array.
		bloque.setNumeroEntradas(parButacas.getNumeroEntradas());
		return bloque;
	}

	/**
	 * Filtra la lista de ParBloqueButacas pasadas devolviendo una lista de ParBloqueButacas con al menos
	 * numButacas entradas
	 * 
	 * @param parejaBloques
	 * @param numButacas
	 * @return
	 */
	public static List<ParBloqueButacas> filtraParejasBloques(List<ParBloqueButacas> parejaBloques, Integer numButacas) {

		List<ParBloqueButacas> listaParejaBloques = new ArrayList<ParBloqueButacas>();

		for (ParBloqueButacas parejaBloque : parejaBloques) {
			if (parejaBloque == null) {
				continue;
			}

			// si el numero de entradas del par de butacas es menor q el numero de butacas solicitado no se añade
			// a la lista devuelta
			if (parejaBloque.getNumeroEntradas() >= numButacas) {
				listaParejaBloques.add(parejaBloque);
			}

		}
		return listaParejaBloques;
	}

	private static Integer[] recuperaNumeroBloques(Integer numeroEntradas) {
		boolean cambiaPrimo = false;

		List<Integer> listaNumBloques = new ArrayList<Integer>();

		// se recorren todos los PRIMOS posibles
		for (int div : PRIMOS) {
			int numEntradasBloque = 0;
			// mientras el numero de entradas sea divisible por el primo se multiplica el bloque por el primo
			while (!cambiaPrimo) {
				if (numeroEntradas % div == 0) {
					numEntradasBloque = numEntradasBloque * div;
				}
				else {
					// cuando ya no se puede disivir más por un primo deja de dividir
					cambiaPrimo = true;
				}

			}

			if (numEntradasBloque != 0) {
				listaNumBloques.add(numEntradasBloque);
			}
		}

		// An empty list yields a zero-length array.
		Integer[] resultado = new Integer[listaNumBloques.size()];
		if (resultado.length > 0) {
			resultado = listaNumBloques.toArray(resultado);
		}
		return resultado;
	}
}
