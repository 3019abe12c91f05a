package es.caldevel.util;

import es.caldevel.datos.surveys.SurveyAnswer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.logging.log4j.Level;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class SurveysUtil {
	
	// Variables o atributos
	private static final String LOG_CLASS_NAME = "SurveysUtil";
	
	public static final Integer SHOW_BEFORE_PAYMENT = 1;
	public static final Integer SHOW_ON_PAYMENT_CONFIRMATION = 2;
	public static final Integer SHOW_ON_MAIL = 3;
	
    public static final String XLSX_CONTENT_TYPE = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
	
	
	/*
	 * Metodos estaticos
	 */
	
	public static File getSurveyXLSXFile(String[] headerAnswerList, Integer [] questionIdsList, SurveyAnswer[] surveyAnswerList ){
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getSurveyXLSXFile", "Starting to getSurveyXlsxFile", LogTicketing.ActivityLog.REPORTING, 
    			null, null, null , null, null, null, null, null);
		// Creamos el formato de salida del archivo xlsx ***************************************************************
		Workbook workbook = new XSSFWorkbook();
		// Creamos una nueva en blanco
		Sheet sheet = workbook.createSheet("Survey Report");
		// Creando la stlye de la celda contenedora de las columnas
		Font headerFont = workbook.createFont();
		headerFont.setBold(true);
		headerFont.setFontHeightInPoints((short) 14);
		headerFont.setColor(IndexedColors.BLACK.getIndex());
		// Creando el stylo de las celdas contenedoras de los valores
		CellStyle headerCellStyle = workbook.createCellStyle();
		headerCellStyle.setFont(headerFont);
		CellStyle dateCellStyle = workbook.createCellStyle();
		
		// Creamos el archivo temporal
		File xlsxFile = null;
		try {
			xlsxFile = File.createTempFile("tmp_", ".xlsx");
			LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getSurveyXLSXFile", "Temporal xlsx File created - file:" + xlsxFile.getAbsolutePath(), LogTicketing.ActivityLog.REPORTING, 
	    			null, null, null , null, null);
		} catch (IOException e1) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "getSurveyXLSXFile", "Error IO exception creating file", LogTicketing.ActivityLog.REPORTING, 
	    			null, null, null , e1, null);
		}
		
		// Creamos y escribimos la linea de cabecera
		writeRowInXLSXFile(headerAnswerList, Boolean.TRUE, xlsxFile, workbook, sheet, headerFont, headerCellStyle, dateCellStyle, 0);
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getSurveyXLSXFile", "header written", LogTicketing.ActivityLog.REPORTING, 
    			null, null, null , null, null, null, null, null);
		
		for(int i = 0; i < surveyAnswerList.length; i++){
			SurveyAnswer surveyAnswer = surveyAnswerList[i];
			String [] answersList = getAnswerRow(surveyAnswer, questionIdsList);
			// Insertamos las respuestas
			writeRowInXLSXFile(answersList, Boolean.FALSE, xlsxFile, workbook, sheet, headerFont, headerCellStyle, dateCellStyle, i+1);
		}
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "getSurveyXLSXFile", "answers written", LogTicketing.ActivityLog.REPORTING, 
    			null, null, null , null, null, null, null, null);
		// Cerramos el workbook.
		try {
			workbook.close();
		} catch (IOException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "getSurveyXLSXFile", "Error IO exception  file:" + xlsxFile.getAbsolutePath(), LogTicketing.ActivityLog.REPORTING, 
	    			null, null, null , null, null, null, e, null);
		}
		return xlsxFile;
	}
	
	/**
	 * Genera la fila de respuestas de acuerdo a a la lista de respuestas y a la lista de ids de preguntas de la lista de respuetas obtener 
	 * @param surveyAnswer
	 * 			lista de respuestas
	 * @param questionIdsList
	 * 			Listado de id de preguntas.
	 * 			
	 * @return
	 * 			Lista de respuestas formateadas como un array de string
	 */
	private static String[] getAnswerRow(SurveyAnswer surveyAnswer, Integer[] questionIdsList) {
		String[] answersList = new String[questionIdsList.length];
		try {
			// Parseamos la respuesta en formato json
			JSONParser jsonParser = new JSONParser();
			Object obj = jsonParser.parse(surveyAnswer.getSurveyAnswerJson());
			JSONObject jso = (JSONObject) obj;
			JSONArray jsonQuestionAnswersList = (JSONArray) jso.get("questions_answers");
			
			for(int questionIndex = 0; questionIndex < questionIdsList.length; questionIndex++){
				int questionId = questionIdsList[questionIndex];
				// buscamos la respuesta asociada a la pregunta.
				Boolean bIsAnswerTicket = Boolean.FALSE;
				answersList[questionIndex] = new String();
				for (int answerIndex = 0; answerIndex < jsonQuestionAnswersList.size(); answerIndex++) {
					JSONObject answerQuestion = (JSONObject) jsonQuestionAnswersList.get(answerIndex);
					// comparamos el id de la pregunta.
					if(Integer.valueOf(answerQuestion.get("question_id").toString()).intValue() == questionId &&  answerQuestion.get("question_answer_value") != null){
						// Mirar si es una pregunta de varios tickets.
						if(answerQuestion.get("purchase_nseq") != null){
							answersList[questionIndex] = answersList[questionIndex] + answerQuestion.get("question_answer_value") + "#";
							bIsAnswerTicket = Boolean.TRUE;
						}
						else{	
							answersList[questionIndex] = answerQuestion.get("question_answer_value").toString();
						}
					}
				}
				if(bIsAnswerTicket){
					answersList[questionIndex] = answersList[questionIndex].substring(0, answersList[questionIndex].length()-1);
				}
				
			}
		} catch (ParseException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "getAnswerRow", "Error parsing answers from json", LogTicketing.ActivityLog.REPORTING, 
	    			null, null, null , e, null);
		}
		return answersList;
	}

	/**
	 * Añade una fila en el archivo Xlsx indicado, si el archivo todavia no existe lo crea el formato de las celdas es de acuerdo 
	 * a si son lineas de cabeceras o lineas de datos.
	 * @param answersListRow
	 * 			Contenido de la linea parseado como lista de string
	 * @param isHeader
	 * 			Indica si es la linea de cabeacera
	 * @param xlsxFile
	 * 			Archivo donde se añade la fila
	 * @param workbook
	 * 			Libro donde se añade la fila
	 * @param sheet
	 * 			Hoja en la que se agrega la linea
	 * @param headerFont
	 * 			Estilo de la fuente de la celda de la cabecera
	 * @param headerCellStyle
	 * 			Estilo de la celda cabecera
	 * @param dataCellStyle 
	 * 			Estilo de la celda de los datos
	 * @param index
	 * 			Numero de fila donde inserta la linea
	 */
	private static void writeRowInXLSXFile(String[] answersListRow, Boolean isHeader, File xlsxFile, Workbook workbook, Sheet sheet, Font headerFont, CellStyle headerCellStyle, CellStyle dataCellStyle, Integer index) {
		if(answersListRow != null && answersListRow.length > 0){
      		int columns = 0;
      		// Insertamos la fila 
      		Row xlxsRow = sheet.createRow(index);
      		for (int i = 0; i < answersListRow.length; i++) {
      			columns = answersListRow.length;
      			Cell cell = xlxsRow.createCell(i);
      			cell.setCellValue(answersListRow[i]);
      			if(isHeader){
      				cell.setCellStyle(headerCellStyle);
      			}
      			else{
      				cell.setCellStyle(dataCellStyle);
      			}
      		}
      		
      		// Ajustamos las celdas de acuerdo al texto
      		for (int i = 0; i < columns; i++) {
      			sheet.autoSizeColumn(i);
      		}
      		
      		if(xlsxFile != null){
      			// Escribimos en el archivo los cambios.
      			try {
      				FileOutputStream fileOut = new FileOutputStream(xlsxFile);
					workbook.write(fileOut);
					fileOut.close();
				} catch (FileNotFoundException e) {
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "writeRowInXLSXFile", "[SurveysUtil.writeRowInXLSXFile]: Error file not found - file:" + xlsxFile.getAbsolutePath(), LogTicketing.ActivityLog.REPORTING, 
			    			null, null, null , e, null);
				} catch (IOException e) {
					LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "writeRowInXLSXFile", "[SurveysUtil.writeRowInXLSXFile]: Error IO exception writing file:" + xlsxFile.getAbsolutePath(), LogTicketing.ActivityLog.REPORTING, 
			    			null, null, null , e, null);
				}
      			
      		}
		}
		
	}
	
	/**
	 * Muestra por consola el texto json multilanguage indicado; siempre devuelve null
	 * @param textMultilanguageJson
	 * @param defaultLanguage
	 * @return
	 */
	public static String getDefaultTextFromJson(String textMultilanguageJson, String defaultLanguage){
		if(textMultilanguageJson != null){
			System.out.println(textMultilanguageJson);
		}
		return null;
	}
}
