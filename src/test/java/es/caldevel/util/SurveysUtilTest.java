/*
 * Builds a survey spreadsheet from three answers with SurveysUtil.getSurveyXLSXFile and reads it
 * back with Apache POI to check the text of each cell. Headers and question ids are parallel
 * arrays, so column c holds the answers to the question id at index c. The temporary file is
 * deleted whatever the outcome.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.Test;

import es.caldevel.datos.surveys.SurveyAnswer;

class SurveysUtilTest {

	private static SurveyAnswer answer(String json) {
		SurveyAnswer answer = new SurveyAnswer();
		answer.setSurveyAnswerJson(json);
		return answer;
	}

	@Test
	void writesOneRowPerAnswerJoiningTicketAnswersAndLeavingUnansweredOrUnreadableBlank() throws Exception {
		SurveyAnswer[] answers = {
				answer("{\"questions_answers\":[{\"question_id\":1,\"question_answer_value\":\"30\"},"
						+ "{\"question_id\":2,\"purchase_nseq\":1,\"question_answer_value\":\"A\"},"
						+ "{\"question_id\":2,\"purchase_nseq\":2,\"question_answer_value\":\"B\"}]}"),
				answer("{\"questions_answers\":[{\"question_id\":3,\"question_answer_value\":\"Bien\"},"
						+ "{\"question_id\":1,\"question_answer_value\":null}]}"),
				answer("not json") };

		// Column order follows the id array, not the order in the JSON: the second answer lists
		// question 3 first, yet it lands in the third column.
		File xlsx = SurveysUtil.getSurveyXLSXFile(new String[] { "Edad", "Entradas", "Comentario" },
				new Integer[] { 1, 2, 3 }, answers);

		// Worked rows: the two ticket answers to question 2 join as A#B, a null value and an
		// unanswered question stay blank, and unreadable JSON still gets a row that is all blank.
		String[][] expected = { { "Edad", "Entradas", "Comentario" }, { "30", "A#B", "" }, { "", "", "Bien" },
				{ "", "", "" } };
		// Opens the file read-only with no password.
		try (Workbook workbook = WorkbookFactory.create(xlsx, null, true)) {
			Sheet sheet = workbook.getSheet("Survey Report");
			DataFormatter formatter = new DataFormatter();
			for (int r = 0; r < expected.length; r++) {
				Row row = sheet.getRow(r);
				for (int c = 0; c < 3; c++) {
					assertEquals(expected[r][c], formatter.formatCellValue(row.getCell(c)), "row " + r + " col " + c);
				}
			}
			// getLastRowNum is zero-based, so 3 means one header row and exactly three answer
			// rows.
			assertEquals(expected.length - 1, sheet.getLastRowNum());
			assertTrue(workbook.getFontAt(sheet.getRow(0).getCell(0).getCellStyle().getFontIndex()).getBold());
		} finally {
			xlsx.delete();
		}
	}
}
