/*
 * Builds a per-company Jasper styles file from a shared template. generateReportsStyle checks for
 * the template in the base directory's "informes" folder and gets the company's target path from
 * getCompanyReportStylesFilePath. It rewrites the target only when it is missing or older than the
 * template. It then fills each %%key%% placeholder with string values from the reports
 * configuration JSON plus a currency format derived from the company's currency code.
 */
package es.caldevel.util.reports;

import es.caldevel.datos.Empresa;
import es.caldevel.util.ConfiguracionDAO;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.LogTicketing;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.Level;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class ReportTemplateGenerator {

	private static final String LOG_CLASS_NAME = "ReportTemplateGenerator";

	private static final String PARAM_CURRENCY_FORMAT = "currencyFormat";
	private static final String PATH_REPORT_STYLES_COMPANY = "reportStyles";
	private static final String REPORT_STYLES_FILE_NAME = "styles.jrtx";
	/**
	 * Every value here is a JSON string, so each entry would pass the string-only filter in
	 * generateReportsStyle.
	 */
	public static final String DEFAULT_REPORTS_CONFIGURATION = "{ " +
			" \"fontName\" : \"Arial\", " +
			"\"pdfEncoding\" : \"Cp1252\", " +
			"\"isPdfEmbedded\" : \"true\""+
			" }";

	private ReportTemplateGenerator() {

	}

	public static void generateReportsStyle(Empresa empresa) throws Exception {

		ConfiguracionTicketing config = ConfiguracionTicketing.getInstance();

		// Template of the jasper styles file
		File templateStyleFile = new File(config.getDirectorioBase() + "/informes", REPORT_STYLES_FILE_NAME + "_template");

		// A missing template is logged and thrown, so no company file is created or changed.
		if (! templateStyleFile.exists()) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, LOG_CLASS_NAME, "found the jasper styles file : " + templateStyleFile.getAbsolutePath(),
					LogTicketing.ActivityLog.REPORTING, null, null, null, null, null);
			throw new Exception( "Not found jasper styles file: " + templateStyleFile.getAbsolutePath());
		}

		String reportStylesFilePath = getCompanyReportStylesFilePath(empresa.getIdEmpresa());

		File styleFile = new File(reportStylesFilePath);

		// File not exists or old version
		if (! styleFile.exists() || templateStyleFile.lastModified() > styleFile.lastModified()) {
			Map<String, String> configurationParameters = new HashMap<>();
			try {
				JSONParser jsonParser = new JSONParser();
				JSONObject jsonObj = (JSONObject) jsonParser.parse(config.getReportsConfiguration());
				for (Object key : jsonObj.keySet()) {
					Object value = jsonObj.get(key);
					// Non-string values such as unquoted numbers or booleans are skipped, so their
					// placeholders stay unreplaced.
					if (value instanceof String) {
						configurationParameters.put((String)key, (String)value);
					}
				}

				// Special case
				configurationParameters.put(PARAM_CURRENCY_FORMAT, ConfiguracionDAO.getFormatoCurrenciesJasper(empresa.getCurrencyCode()));
			} catch (ParseException e) {
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "generateReportsStyle", "Error Parsing config parameters to jasper styles.",
						LogTicketing.ActivityLog.REPORTING, null, null, null, null, null, null, e, null);
				// Rethrown after logging, leaving any existing company file untouched.
				throw e;
			}

			// Write with parameters
			try (InputStream inputStream = new FileInputStream(templateStyleFile)) {
				String styleFileContent = IOUtils.toString(inputStream, StandardCharsets.UTF_8);

				// Replace parameters
				for (Map.Entry<String, String> parameter : configurationParameters.entrySet()) {
					String key = "%%" + parameter.getKey() + "%%";
					// quoteReplacement keeps "$" and backslashes in values literal instead of
					// being read as group references.
					styleFileContent = styleFileContent.replaceAll(key, Matcher.quoteReplacement(parameter.getValue()));
				}

				// Commons IO creates missing parent directories and overwrites the previous file.
				FileUtils.writeStringToFile(styleFile, styleFileContent, StandardCharsets.UTF_8);
			}
		}
	}

	/**
	 * For id 42 this gives "<companies dir>/42/reportStyles/styles.jrtx"; a null id is appended as
	 * "null".
	 */
	public static String getCompanyReportStylesFilePath(Integer idCompany) {
		StringBuilder sb = new StringBuilder();
		sb.append(ConfiguracionTicketing.getInstance().getDirectorioEmpresas())
				.append("/")
				.append(idCompany)
				.append("/")
				.append(PATH_REPORT_STYLES_COMPANY)
				.append("/")
				.append(REPORT_STYLES_FILE_NAME);
		return sb.toString();
	}
}
