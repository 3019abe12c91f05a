package es.caldevel.util;

import es.caldevel.datos.AccessControlExternalBarcode;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.ParseInt;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.dozer.CsvDozerBeanReader;
import org.supercsv.io.dozer.ICsvDozerBeanReader;
import org.supercsv.prefs.CsvPreference;

/**
 * Utilidad para leer y validar códigos de barras externos desde ficheros CSV
 */
public class BarcodeCsvUtil 
{	
	/**
	 * Constructor por defecto
	 */
	private BarcodeCsvUtil()
	{
		
	}
	
	/**
	 * Lee una lista de códigos de barras externos desde un fichero CSV
	 * 
	 * @param csvFile Fichero
	 * @return Lista de códigos de barras
	 * @throws Exception
	 */
	public static AccessControlExternalBarcode[] readExternalBarcodesWithCsvDozerBeanReader(File csvFile) throws Exception
	{
		AccessControlExternalBarcode[] barcodeList = null;
		
		final CellProcessor[] processors = new CellProcessor[] 	
				{ 
					new Optional(),		//Barcode
					new Optional(), 	//Locator
					new Optional(),		//Purchase date
					new Optional(new ParseInt()), 					//Session Id
					new Optional(new ParseInt()), 					//Zone id
					new Optional(new ParseBool()), 					//White list
					new Optional(new ParseBool()), 					//Black list
					new ParseInt(), 								//Status id
					new Optional(),									//Status name
					new Optional(new ParseInt()),					//Product id
					new Optional(new ParseInt()),					//Buyer id
					new Optional(),									//Buyer name
					new Optional(),									//Buyer surname
					new Optional(),									//Buyer phone
					new Optional(),									//Buyer email
					new Optional(),									//Buyer address
					new Optional(),									//Buyer country
					new Optional(),									//Buyer birth date
					new ParseInt(),									//Qty
					new Optional(new ParseInt()),					//Room
					new Optional(),									//Owner name
					new Optional(),									//Owner id
				};
		
		ICsvDozerBeanReader beanReader = null;
	        

		final String[] fieldMapping = new String[] { "barcode", "locator", "purchaseDatetimeStr", "sessionId", "zoneId", "isWhiteList","isBlackList","statusId","statusName","productId","buyerId","buyerName","buyerSurname","buyerPhone", "buyerEmail", "buyerAddress","buyerCountry" ,"buyerBirthDateStr", "qty", "roomId", "ownerName", "ownerId"};
        	
		
		try 
		{
			beanReader = new CsvDozerBeanReader(new FileReader(csvFile), CsvPreference.EXCEL_NORTH_EUROPE_PREFERENCE);
	            
			// read (and skip) the header line
			beanReader.getHeader(true);
			beanReader.configureBeanMapping(AccessControlExternalBarcode.class, fieldMapping);
	            
			AccessControlExternalBarcode accessControlExternalBarcode;
			List<AccessControlExternalBarcode> lBarcodes = new ArrayList<AccessControlExternalBarcode>();
	           
			while ((accessControlExternalBarcode = beanReader.read(AccessControlExternalBarcode.class, processors)) != null)
			{
				lBarcodes.add(accessControlExternalBarcode);
			}
			
			barcodeList = new AccessControlExternalBarcode[lBarcodes.size()];
			if(!lBarcodes.isEmpty())
			{
				barcodeList = lBarcodes.toArray(barcodeList);
			}
		}
		finally 
		{
			if( beanReader != null) 
			{
				beanReader.close();
			}
		}
		
		return barcodeList;
	}
	
	
	/** 
	 * Verifica si un código de barras es correcto 
	 * 
	 * @param barcode Código de barras
	 * @param checkZoneId Si es TRUE, exige que la zona esté informada
	 * @return TRUE si el código de barras es correcto, FALSE en caso contrario
	 */
	public static boolean checkBarcodeCsvIsValid(AccessControlExternalBarcode barcode, Boolean checkZoneId)
	{
		boolean isValid = true;
		
		if(checkZoneId != null)
		{
			if(checkZoneId == Boolean.TRUE)
			{
				if(barcode.getZoneId() == null || barcode.getZoneId() == 0)
				{
					isValid = false;
				}
			}
		}
		
		if(isValid)
		{
			if(barcode.getLocator() == null || barcode.getLocator().isEmpty()) 
			{
				isValid = false;
			}
			
			if(barcode.getBarcode() == null || barcode.getBarcode().isEmpty())
			{
				isValid = false;
			}
			
			if(barcode.getStatusId() == null)
			{
				isValid = false;
			}
		}
				
		return isValid;
	}
}
