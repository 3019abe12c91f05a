/*
 * Reads a CSV file of id cards, each optionally followed by a zone number, into an array of
 * IdCardRestrictionList beans, and checks that a bean's zone is not negative. Two readers walk the
 * same file in step: the list reader reads each line first to count its columns, and that count
 * picks the field mapping and cell processors the bean reader then applies to the same line.
 */
package es.caldevel.util;

import es.caldevel.datos.IdCardRestrictionList;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseInt;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvBeanReader;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.ICsvBeanReader;
import org.supercsv.io.ICsvListReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Util class to obtain List of blacklisted and whitelisted
 */
public class IdCardRestrictionListUtil {

	private IdCardRestrictionListUtil() {
	}

	public static IdCardRestrictionList[] readBlackWhiteListWithCsvBeanReader(File csvFile) throws Exception {

		IdCardRestrictionList[] blackWhiteList = null;

		// For two-column lines the id card stays a string and the zone is parsed to an Integer;
		// Optional leaves empty cells null.
		final CellProcessor[] normal_processors = new CellProcessor[] { new Optional(), new Optional(new ParseInt()) };
		final CellProcessor[] no_zone_processors = new CellProcessor[] { new Optional() };

		ICsvBeanReader beanReader = null;
		ICsvListReader listReader = null;
		String[] nameMapping;

		final String[] normal_fieldMapping = new String[] { "idCard", "idZona" };
		final String[] noZone_fieldMapping = new String[] { "idCard" };

		try {
			beanReader = new CsvBeanReader(new FileReader(csvFile), CsvPreference.STANDARD_PREFERENCE);
			// segundo lector del mismo fichero para conocer el numero de columnas de cada linea
			listReader = new CsvListReader(new FileReader(csvFile), CsvPreference.STANDARD_PREFERENCE);

			CellProcessor[] processors;
			final List<IdCardRestrictionList> lIdCardRestrictionList = new ArrayList<>();

			while (listReader.read() != null) {

				nameMapping = null;
				processors = null;

				// The column count chooses the mapping; a line with neither one nor two columns
				// reaches the bean read with both mapping and processors null.
				if (listReader.length() == normal_fieldMapping.length) {
					nameMapping = normal_fieldMapping;
					processors = normal_processors;
				} else if (listReader.length() == noZone_fieldMapping.length) {
					nameMapping = noZone_fieldMapping;
					processors = no_zone_processors;
				}

				// Exactly one bean read per list-reader line keeps the two readers aligned, so
				// each line is mapped by its own column count.
				final IdCardRestrictionList idCardRestrictionList = beanReader.read(IdCardRestrictionList.class,
						nameMapping, processors);

				lIdCardRestrictionList.add(idCardRestrictionList);
			}

			// An empty file yields a zero-length array rather than null.
			blackWhiteList = new IdCardRestrictionList[lIdCardRestrictionList.size()];

			if (!lIdCardRestrictionList.isEmpty()) {
				blackWhiteList = lIdCardRestrictionList.toArray(blackWhiteList);
			}

		} finally {
			if (beanReader != null && listReader != null) {
				beanReader.close();
				listReader.close();
			}
		}

		return blackWhiteList;
	}

	/**
	 * Perform validation of the CSV DNI to validate this fields
	 *
	 * @param blackWhiteElem
	 *            : elemento de inclusion en la black/white list
	 * @return true: ok, false : invalid
	 */
	public static boolean checkBlackWhiteCsvIsValid(IdCardRestrictionList blackWhiteElem) {
		boolean isValid = Boolean.TRUE;

		// A null element or null zone counts as valid; only a negative zone, such as -1, returns
		// false.
		if (blackWhiteElem != null && blackWhiteElem.getIdZona() != null) {

			if (blackWhiteElem.getIdZona().intValue() < 0) {
				isValid = Boolean.FALSE;
			}
		}

		return isValid;
	}
}
