/*
 * Checks the replica round trip in ReplicasUtil: a Tabla is written as a replica text file and as
 * a CSV under timestamped names, the replica directory is zipped to the company's destination, and
 * CargarReplica loads it back as typed values and moves the archive to the loaded folder. The
 * clock is fixed through Joda's DateTimeUtils so file names are predictable, and the finally block
 * restores the system clock and deletes each file written. The second test feeds procesaFichero
 * hand-written files to show how it reads values and which lines it refuses.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.exolab.castor.mapping.MappingException;
import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.jupiter.api.Test;

import es.caldevel.datos.replica.Registro;
import es.caldevel.datos.replica.Tabla;

class ReplicasUtilTest {

	private static final int EMPRESA = 9105;

	private static Registro registro(String linea) {
		Registro registro = new Registro();
		registro.setValoresRegistroReplica(linea);
		return registro;
	}

	@Test
	void writesReplicaAndCsvAtTheHourAndLoadsTheZippedReplicaBack() throws Exception {
		Tabla tabla = new Tabla();
		tabla.setIdEmpresa(EMPRESA);
		tabla.setNombreTabla("tarifas");
		tabla.setCabeceraReplica("id\tprecio\taforo\tnombre\tactivo");
		// Type codes per column, matched by position to the header; loaded back, 4 gives Integer,
		// 2 and -5 BigDecimal, 12 String and 16 Boolean.
		tabla.setTipos("4\t2\t-5\t12\t16");
		tabla.setClaveUnica(new String[] { "id" });
		// Values are tab-separated; the first row has a number above int range and a quoted comma,
		// the second the literal text null.
		tabla.setRegistros(new Registro[] { registro("1\t12.50\t9000000000\tMadrid, \"centro\"\ttrue"),
				registro("2\tnull\t7\tSevilla\tfalse") });

		ConfiguracionTicketing cfg = ConfiguracionTicketing.getInstance();
		// Computed before the clock is fixed so finally always has a path to delete, then
		// recomputed once the clock is fixed.
		File zip = new File(ReplicasUtil.getDestinoZip(EMPRESA));
		File loaded = new File(cfg.getDirectorioReplicas() + "/loaded/" + "replica_" + EMPRESA + "_20260102150405.rar");
		// Every file name below takes its timestamp from this fixed clock.
		DateTimeUtils.setCurrentMillisFixed(new DateTime(2026, 1, 2, 15, 4, 5).getMillis());
		try {
			ReplicasUtil.escribirFicheroReplica(tabla);
			String csv = ReplicasUtil.escribirFicheroCsv(tabla);
			zip = new File(ReplicasUtil.getDestinoZip(EMPRESA));

			assertEquals(cfg.getROCsvFolder() + "/" + EMPRESA + "/tarifas_20260102150405.csv", csv);
			// The CSV keeps tabs, quotes and the null text verbatim, header first.
			assertEquals("id\tprecio\taforo\tnombre\tactivo\n1\t12.50\t9000000000\tMadrid, \"centro\"\ttrue\n"
					+ "2\tnull\t7\tSevilla\tfalse\n", Files.readString(new File(csv).toPath()));
			File replica = new File(ReplicasUtil.getDirectorioReplica(EMPRESA), "tarifas_20260102150405.txt");
			assertTrue(replica.isFile(), replica.getPath());

			// The replica files written above are zipped to the destination that CargarReplica
			// reads from.
			FilesUtil.zip(new File(ReplicasUtil.getDirectorioReplica(EMPRESA)), zip, false, null, null);
			Tabla[] tablas = ReplicasUtil.CargarReplica();

			assertEquals(1, tablas.length);
			Tabla cargada = tablas[0];
			assertEquals("tarifas", cargada.getNombreTabla());
			// The header comes back as a parenthesised, comma-separated column list.
			assertEquals("(id, precio, aforo, nombre, activo)", cargada.getCabecera());
			assertArrayEquals(new String[] { "id" }, cargada.getClaveUnica());
			assertArrayEquals(new Object[] { 1, new BigDecimal("12.50"), new BigDecimal("9000000000"),
					"Madrid, \"centro\"", true }, cargada.getRegistros()[0].getValores());
			// The text null becomes a Java null, and 7 in the -5 column still loads as a
			// BigDecimal.
			assertArrayEquals(new Object[] { 2, null, new BigDecimal(7), "Sevilla", false },
					cargada.getRegistros()[1].getValores());
			// After loading, the archive is gone from its destination and present under loaded
			// with the timestamp in its name.
			assertTrue(loaded.isFile() && !zip.exists());
		} finally {
			DateTimeUtils.setCurrentMillisSystem();
			FileUtils.deleteQuietly(new File(ReplicasUtil.getDirectorioReplica(EMPRESA)));
			FileUtils.deleteQuietly(new File(ReplicasUtil.getDirectorioCsv(EMPRESA)));
			FileUtils.deleteQuietly(zip);
			FileUtils.deleteQuietly(loaded);
		}
	}

	@Test
	void readsAnEmptyLastValueButRefusesValuesThatDoNotMatchTheirTypesAndUnknownLines() throws Exception {
		File file = File.createTempFile("replica", ".txt");
		try {
			// Each line is a KEY# prefix and a payload; a trailing tab leaves an empty last value,
			// read as an empty string for the type-12 column.
			Files.writeString(file.toPath(), "NAME#t\nHEAD#a\tb\nTYPES#4\t12\nVALUES#1\t\n");
			assertArrayEquals(new Object[] { 1, "" }, ReplicasUtil.procesaFichero(file).getRegistros()[0].getValores());
			// One value for two columns is refused with MappingException.
			Files.writeString(file.toPath(), "NAME#t\nHEAD#a\tb\nTYPES#4\t4\nVALUES#1\n");
			assertThrows(MappingException.class, () -> ReplicasUtil.procesaFichero(file));
			// A line without a known KEY# prefix is refused.
			Files.writeString(file.toPath(), "NAME#t\nNAMES t\n");
			assertThrows(MappingException.class, () -> ReplicasUtil.procesaFichero(file));
		} finally {
			file.delete();
		}
	}
}
