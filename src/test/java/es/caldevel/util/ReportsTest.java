/*
 * Checks the report helpers: JasperReportsUtil compiles a .jrxml into a directory of compiled
 * reports, reuses the compiled file while it is newer than its source, and refuses missing or
 * malformed sources with ReportException; ReportTemplateGenerator writes a company's style
 * template from the reports_configuration setting. File times are set explicitly so that
 * recompilation is decided by the timestamps alone.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.Gson;

import es.caldevel.TestSettings;
import es.caldevel.datos.Empresa;
import es.caldevel.util.impresion.JasperReportsUtil;
import es.caldevel.util.impresion.ReportException;
import es.caldevel.util.reports.ReportTemplateGenerator;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.engine.xml.JRXmlTemplateLoader;

class ReportsTest {

	/**
	 * JUnit makes a fresh directory for each test and deletes it afterwards.
	 */
	@TempDir
	Path tmp;

	@Test
	void compilesAReportOnlyWhenItsSourceIsNewer() throws Exception {
		File source = tmp.resolve("src/sample.jrxml").toFile();
		FileUtils.copyURLToFile(getClass().getResource("/reports/sample.jrxml"), source);
		String compiledDir = tmp.resolve("compiled").toString();

		// Returns the compiled report's path, compiling on this first call since the compiled
		// directory starts empty.
		File compiled = new File(JasperReportsUtil.obtenerFicheroReport("sample", source.getParent(), compiledDir));
		assertEquals("sample", ((JasperReport) JRLoader.loadObject(compiled)).getName());

		// The source is older than the compiled file, so the call must reuse it and its time stays
		// unchanged.
		source.setLastModified(900_000_000_000L);
		compiled.setLastModified(1_000_000_000_000L);
		JasperReportsUtil.obtenerFicheroReport("sample", source.getParent(), compiledDir);
		assertEquals(1_000_000_000_000L, compiled.lastModified());

		// A source newer than the compiled file forces a recompile, which writes the file with the
		// current time.
		source.setLastModified(1_100_000_000_000L);
		JasperReportsUtil.obtenerFicheroReport("sample", source.getParent(), compiledDir);
		assertTrue(compiled.lastModified() > 1_100_000_000_000L);
	}

	@Test
	void refusesMissingOrBrokenSources() throws Exception {
		String dir = tmp.toString();
		// No none.jrxml exists, so the lookup fails with ReportException.
		assertThrows(ReportException.class, () -> JasperReportsUtil.obtenerFicheroReport("none", dir, dir));

		// Truncated XML; the compiler's JRException is kept as the cause.
		FileUtils.writeStringToFile(new File(dir, "broken.jrxml"), "<jasperReport name=\"broken\"><title>", StandardCharsets.UTF_8);
		ReportException broken = assertThrows(ReportException.class, () -> JasperReportsUtil.obtenerFicheroReport("broken", dir, dir));
		assertInstanceOf(JRException.class, broken.getCause());
	}

	/** Reads the shipped template from directorio.archivos of the schema (/var/tmp/ticketing, filled by .ci/services). */
	@Test
	void generatesACompanysStylesFromTheTemplate() throws Exception {
		// Company built from JSON with only its id and currency code set.
		Empresa empresa = new Gson().fromJson("{\"idEmpresa\":990003,\"currencyCode\":\"USD\"}", Empresa.class);
		File styles = new File(ReportTemplateGenerator.getCompanyReportStylesFilePath(990003));
		// Font, PDF encoding and embedding come from this JSON setting, all given as strings.
		TestSettings.set("reports_configuration", "{\"fontName\":\"DejaVu Sans\",\"pdfEncoding\":\"Identity-H\",\"isPdfEmbedded\":\"false\"}");
		try {
			ReportTemplateGenerator.generateReportsStyle(empresa);

			Map<String, JRStyle> byName = new HashMap<>();
			for (JRStyle style : JRXmlTemplateLoader.load(styles).getStyles()) {
				byName.put(style.getName(), style);
			}
			assertEquals("DejaVu Sans", byName.get("Default").getFontName());
			assertEquals("Identity-H", byName.get("Default").getPdfEncoding());
			// The string false becomes Boolean.FALSE on the style.
			assertEquals(Boolean.FALSE, byName.get("Default").isPdfEmbedded());
			// The currency pattern uses the dollar sign for USD.
			assertEquals("$#,##0.00", byName.get("Currency").getPattern());
		} finally {
			TestSettings.remove("reports_configuration");
			// Removes the grandparent directory of the styles file, so all generated output goes.
			FileUtils.deleteDirectory(styles.getParentFile().getParentFile());
		}
	}
}
