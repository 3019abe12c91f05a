/*
 * Gives error conditions a string code. The public static fields are shared ErrorCode instances
 * grouped by prefix (database, session and permission, general, global, ticketing, payment, data).
 * getErrorCodeSqlException turns a database exception message into an ErrorCode by pulling out its
 * first ERR_ token. An ErrorCode holds only its mutable code string and does not override equals,
 * so two instances with the same text are different objects, and callers comparing codes (above
 * all codes built from SQL messages) must compare getCode() values. The exception classes shown in
 * this package take an ErrorCode in every constructor.
 */
package es.caldevel.exceptions;

import java.sql.SQLException;

public class ErrorCode {
	
	/**
	 * Every non-null constant's string starts with ERR_, the prefix getErrorCodeSqlException
	 * searches for. A database message that quotes one of these strings therefore yields an
	 * ErrorCode with equal text, but never the same instance as the constant.
	 */
	public static final ErrorCode ERR_DB_GENERIC = new ErrorCode("ERR_DB_GENERIC");
	public static final ErrorCode ERR_DB_NOT_FOUND = new ErrorCode("ERR_DB_NOT_FOUND");
	public static final ErrorCode ERR_DB_GENERIC_SAVE = new ErrorCode("ERR_DB_GENERIC_SAVE");
	public static final ErrorCode ERR_DB_GENERIC_DELETE = new ErrorCode("ERR_DB_GENERIC_DELETE");
	public static final ErrorCode ERR_DB_GENERIC_READ = new ErrorCode("ERR_DB_GENERIC_READ");
	public static final ErrorCode ERR_DB_GENERIC_CHANGE = new ErrorCode("ERR_DB_GENERIC_CHANGE");
	public static final ErrorCode ERR_DB_SALES_OF_SEVERAL_TICKET_SESSION = new ErrorCode("ERR_DB_SALES_OF_SEVERAL_TICKET_SESSION");

	/**
	 * The ERR_SE_ prefix sets these codes apart from the ERR_DB_ group above and the ERR_GE_ group
	 * below; only the full string reaches callers through getCode(), so there is no separate
	 * category field.
	 */
	public static final ErrorCode ERR_SE_GENERIC = new ErrorCode("ERR_SE_GENERIC");
	public static final ErrorCode ERR_SE_NOT_LOGGED = new ErrorCode("ERR_SE_NOT_LOGGED");
	public static final ErrorCode ERR_SE_PERMISSION_DENIED = new ErrorCode("ERR_SE_PERMISSION_DENIED");
	public static final ErrorCode ERR_SE_PERMISSION_DENIED_VENUE = new ErrorCode("ERR_SE_PERMISSION_DENIED_VENUE");
	public static final ErrorCode ERR_SE_PERMISSION_DENIED_COMPANY = new ErrorCode("ERR_SE_PERMISSION_DENIED_COMPANY");
	public static final ErrorCode ERR_SE_PERMISSION_DENIED_BOXOFFICE = new ErrorCode("ERR_SE_PERMISSION_DENIED_BOXOFFICE");
	
	
	/**
	 * ERR_GE_ codes are plain shared instances like the rest; a caller that throws one passes this
	 * exact object, while one rebuilt from a SQL message is a fresh object with the same text.
	 */
	public static final ErrorCode ERR_GE_NO_COMPANY = new ErrorCode("ERR_GE_NO_COMPANY");
	public static final ErrorCode ERR_GE_NO_VENUE = new ErrorCode("ERR_GE_NO_VENUE");
	public static final ErrorCode ERR_GE_NO_EVENT = new ErrorCode("ERR_GE_NO_EVENT");
	public static final ErrorCode ERR_GE_NO_ROOM = new ErrorCode("ERR_GE_NO_ROOM");
	public static final ErrorCode ERR_GE_NO_SESSION = new ErrorCode("ERR_GE_NO_SESSION");
	public static final ErrorCode ERR_GE_DELETE_COMPANY = new ErrorCode("ERR_GE_DELETE_COMPANY");
	public static final ErrorCode ERR_GE_DELETE_PAYMENT_METHOD = new ErrorCode("ERR_GE_DELETE_PAYMENT_METHOD");
	public static final ErrorCode ERR_GE_DELETE_VENUE = new ErrorCode("ERR_GE_DELETE_VENUE");
	public static final ErrorCode ERR_GE_DELETE_VENUE_PRODS = new ErrorCode("ERR_GE_DELETE_VENUE_PRODS");
	public static final ErrorCode ERR_GE_DELETE_VENUE_SES = new ErrorCode("ERR_GE_DELETE_VENUE_SES");
	public static final ErrorCode ERR_GE_DELETE_EVENT = new ErrorCode("ERR_GE_DELETE_EVENT");
	public static final ErrorCode ERR_GE_DELETE_PRODUCT = new ErrorCode("ERR_GE_DELETE_PRODUCT");
	public static final ErrorCode ERR_GE_DELETE_CATEGORY = new ErrorCode("ERR_GE_DELETE_CATEGORY");
	public static final ErrorCode ERR_GE_DELETE_ROOM = new ErrorCode("ERR_GE_DELETE_ROOM");
	public static final ErrorCode ERR_GE_DELETE_PROMO_CATEGORY = new ErrorCode("ERR_GE_DELETE_PROMO_CATEGORY");
	public static final ErrorCode ERR_GE_DELETE_PROMO = new ErrorCode("ERR_GE_DELETE_PROMO");
	public static final ErrorCode ERR_GE_BLOCK_SEATS = new ErrorCode("ERR_GE_BLOCK_SEATS");
	public static final ErrorCode ERR_GE_DELETE_SALES_SESSION = new ErrorCode("ERR_GE_DELETE_SALES_SESSION");
    public static final ErrorCode ERR_GE_QUOTA_WITHOUT_SESSION = new ErrorCode("ERR_GE_QUOTA_WITHOUT_SESSION");
    public static final ErrorCode ERR_GE_OTHER_USER_REPORT = new ErrorCode("ERR_GE_OTHER_USER_REPORT");
    public static final ErrorCode ERR_GE_WRONG_COMPANY_ID = new ErrorCode("ERR_GE_WRONG_COMPANY_ID");
    public static final ErrorCode ERR_GE_REPEATED_URLS = new ErrorCode("ERR_GE_REPEATED_URLS");
    public static final ErrorCode ERR_GE_EVENT_REPEATED_URLS = new ErrorCode("ERR_GE_EVENT_REPEATED_URLS");
    public static final ErrorCode ERR_GE_REPEATED_PROMO_CODE = new ErrorCode("ERR_GE_REPEATED_PROMO_CODE");
    public static final ErrorCode ERR_GE_USER_ALREADY_EXISTS = new ErrorCode("ERR_GE_USER_ALREADY_EXISTS");
    public static final ErrorCode ERR_GE_DELETE_DEFAULT_SKIN = new ErrorCode("ERR_GE_DELETE_DEFAULT_SKIN");
    public static final ErrorCode ERR_GE_NULL_PASS = new ErrorCode("ERR_GE_NULL_PASS");
    public static final ErrorCode ERR_GE_WRONGPASS = new ErrorCode("ERR_GE_WRONGPASS");
    public static final ErrorCode ERR_GE_SEASON_PASS_SEASON_WITHOUT_SEASON_PRICES = new ErrorCode("ERR_GE_SEASON_PASS_SEASON_WITHOUT_SEASON_PRICES");
    
    public static final ErrorCode ERR_GE_BUYER_NOT_FOUND = new ErrorCode("ERR_GE_BUYER_NOT_FOUND");
	public static final ErrorCode ERR_GE_FIDELIZATION_NOT_FOUND = new ErrorCode("ERR_GE_FIDELIZATION_NOT_FOUND");
	public static final ErrorCode ERR_GE_NOT_POINT_FIDELIZACION_CARD = new ErrorCode("ERR_GE_FIDELIZATION_NOT_FOUND");
	public static final ErrorCode ERR_GE_CALCULATE_POINT_FIDELIZACION_CARD = new ErrorCode("ERR_GE_CALCULATE_POINT_FIDELIZACION_CARD");
	public static final ErrorCode ERR_TRYING_TO_TOP_UP_EXCEEDING_MAXIMUN_AMOUNT = new ErrorCode("ERR_TRYING_TO_TOP_UP_EXCEEDING_MAXIMUN_AMOUNT");
	public static final ErrorCode ERR_GE_MOVED_SALES = new ErrorCode("ERR_GE_MOVED_SALES");
	public static final ErrorCode ERR_GE_OBTANIN_NEW_ID_SALE = new ErrorCode("ERR_GE_OBTANIN_NEW_ID_SALE");
	public static final ErrorCode ERR_GE_XML_PRINT_DATA = new ErrorCode("ERR_GE_XML_PRINT_DATA");
	public static final ErrorCode ERR_GE_DISMARK_PRINT = new ErrorCode("ERR_GE_DISMARK_PRINT");
	public static final ErrorCode ERR_GE_REGENERATE_BARCODE = new ErrorCode("ERR_GE_REGENERATE_BARCODE");
	
	public static final ErrorCode ERR_GE_LOAD_SALE = new ErrorCode("ERR_GE_LOAD_SALE");
	public static final ErrorCode ERR_GE_SEARCH_SALE = new ErrorCode("ERR_GE_SEARCH_SALE");
	public static final ErrorCode ERR_GE_OBTAIN_SEAT_HISTORY = new ErrorCode("ERR_GE_OBTAIN_SEAT_HISTORY");
	public static final ErrorCode ERR_GE_LOAD_SALES_CAMPAIGN = new ErrorCode("ERR_GE_LOAD_SALES_CAMPAIGN");
	public static final ErrorCode ERR_GE_LOAD_CUSTOMERS_CAMPAIGN = new ErrorCode("ERR_GE_LOAD_CUSTOMERS_CAMPAIGN");
	
	public static final ErrorCode ERR_GE_IMAGE_WRONG_RATIO = new ErrorCode("ERR_GE_IMAGE_WRONG_RATIO");
	public static final ErrorCode ERR_GE_IMAGE_TOO_SMALL = new ErrorCode("ERR_GE_IMAGE_TOO_SMALL");
	public static final ErrorCode ERR_GE_IMAGE_TOO_BIG = new ErrorCode("ERR_GE_IMAGE_TOO_BIG");
	public static final ErrorCode ERR_GE_IMAGINARY = new ErrorCode("ERR_GE_IMAGINARY");
	
	public static final ErrorCode ERR_GL_GENERIC = new ErrorCode("ERR_GL_GENERIC");
	public static final ErrorCode ERR_GL_ACTION = new ErrorCode("ERR_GL_ACTION");
	public static final ErrorCode ERR_GL_UPLOAD_IMAGE = new ErrorCode("ERR_GL_UPLOAD_IMAGE");	
	public static final ErrorCode ERR_GL_SAVE_IMAGE = new ErrorCode("ERR_GL_SAVE_IMAGE");
	public static final ErrorCode ERR_GL_INVALID_PARAMETERS = new ErrorCode("ERR_GL_INVALID_PARAMETERS");
	public static final ErrorCode ERR_GL_PRINT_KO = new ErrorCode("ERR_GL_PRINT_KO");
	public static final ErrorCode ERR_GL_REPORT_KO = new ErrorCode("ERR_GL_REPORT_KO");
	public static final ErrorCode ERR_GL_SERVICE_UNAVAILABLE = new ErrorCode("ERR_GL_SERVICE_UNAVAILABLE");
	
	/**
	 * ERRORES durante la reserva
	 */
	public static final ErrorCode ERR_TI_SEAT_NOT_AVAILABLE = new ErrorCode("ERR_TI_SEAT_NOT_AVAILABLE");
	/**
	 * ERRORES relacionados con alta de ventas 
	 */
	public static final ErrorCode ERR_TI_NO_TICKETS_AVAILABLE = new ErrorCode("ERR_TI_NO_TICKETS_AVAILABLE");
	public static final ErrorCode ERR_TI_NO_TICKETS_AVAILABLE_TOGETHER = new ErrorCode("ERR_TI_NO_TICKETS_AVAILABLE_TOGETHER");
	public static final ErrorCode ERR_TI_SALES_CHANNEL = new ErrorCode("ERR_TI_SALES_CHANNEL");
	public static final ErrorCode ERR_TI_TICKET_DATA = new ErrorCode("ERR_TI_TICKET_DATA");
	public static final ErrorCode ERR_TI_MAX_TICKETS_EMAIL = new ErrorCode("ERR_TI_MAX_TICKETS_EMAIL");
	public static final ErrorCode ERR_TI_MAX_TICKETS_TRANSACTION = new ErrorCode("ERR_TI_MAX_TICKETS_TRANSACTION");

	/**
	 * This code and several below carry no ERR_TI_ or similar group prefix; nothing in this class
	 * reads the prefix, so grouping exists only in the strings themselves.
	 */
	public static final ErrorCode ERR_CANCELLATION_DATE_NOT_VALID = new ErrorCode("ERR_CANCELLATION_DATE_NOT_VALID");
	public static final ErrorCode ERR_TI_TICKET_DATA_ID_CARD_DUPLICATED_IN_SALE = new ErrorCode("ERR_TI_TICKET_DATA_ID_CARD_DUPLICATED_IN_SALE");
	public static final ErrorCode ERR_TI_TICKET_DATA_ID_CARD_ALREADY_USED = new ErrorCode("ERR_TI_TICKET_DATA_ID_CARD_ALREADY_USED");
	public static final ErrorCode ERR_TI_TICKET_DATA_ID_CARD_INVALID = new ErrorCode("ERR_TI_TICKET_DATA_ID_CARD_INVALID");
	public static final ErrorCode ERR_TI_TICKET_DATA_ID_CARD_IN_BLACK_LIST = new ErrorCode("ERR_TI_TICKET_DATA_ID_CARD_IN_BLACK_LIST");
	public static final ErrorCode ERR_TI_TICKET_DATA_ID_CARD_NOT_IN_PRESALE = new ErrorCode("ERR_TI_TICKET_DATA_ID_CARD_NOT_IN_PRESALE");

	public static final ErrorCode ERR_TI_PRICE_NOT_ON_SALE = new ErrorCode("ERR_TI_PRICE_NOT_ON_SALE");
	public static final ErrorCode ERR_TI_PRICE_NOT_ON_SALE_SEASON_TICKETS = new ErrorCode("ERR_TI_PRICE_NOT_ON_SALE_SEASON_TICKETS");
	public static final ErrorCode ERR_TI_PRICE_NOT_ON_SESSIONS_SEASON_TICKET = new ErrorCode("ERR_TI_PRICE_NOT_ON_SESSIONS_SEASON_TICKET");
	public static final ErrorCode ERR_TI_STOCK_LIMIT_EXCEEDED = new ErrorCode("ERR_TI_STOCK_LIMIT_EXCEEDED");

	
	
	/**
	 *  ERRORES relacionados con pagos 
	 */
	public static final ErrorCode ERR_PAY_COMMUNICATION = new ErrorCode("ERR_PAY_COMMUNICATION");
	public static final ErrorCode ERR_PAY_DENIED = new ErrorCode("ERR_PAY_DENIED");
	public static final ErrorCode ERR_PAY_LOYALTY = new ErrorCode("ERR_PAY_LOYALTY");
	public static final ErrorCode ERR_PAY_CARD_BIN_RESTRICTED = new ErrorCode("ERR_PAY_CARD_BIN_RESTRICTED");
	public static final ErrorCode ERR_PAY_REFUND = new ErrorCode("ERR_PAY_REFUND");

	public static final ErrorCode ERR_GE_DELETE_SURVEY = new ErrorCode("ERR_GE_DELETE_SURVEY");
	public static final ErrorCode ERR_SAVE_PAY_PINPAD = new ErrorCode("ERR_PAY_PINPAD");

	
	public static final ErrorCode ERR_GE_REPEATED_FOLDER = new ErrorCode("ERR_GE_REPEATED_FOLDER");
	
	public static final ErrorCode ERR_SEASSON_TICKET_NOT_WELL_CREATE = new ErrorCode("ERR_SEASSON_TICKET_NOT_WELL_CREATE");
	public static final ErrorCode ERR_DATA_COOKIE = new ErrorCode("ERR_DATA_COOKIE");
	public static final ErrorCode ERR_GE_DELETE_PAYMENT_RECON = null;
	public static final ErrorCode ERR_DATA_SALE_VALIDATION_PRICE_NOT_ALLOW = new ErrorCode("ERR_DATA_SALE_VALIDATION_PRICE_NOT_ALLOW");
	
	public static final ErrorCode ERR_DATA_PERUVIAN_DNI_VALIDATION = new ErrorCode("ERR_DATA_PERUVIAN_DNI_VALIDATION");
	public static final ErrorCode ERR_DATA_PERUVIAN_RUC_VALIDATION = new ErrorCode("ERR_DATA_PERUVIAN_RUC_VALIDATION");
	public static final ErrorCode ERR_COVID_PASSPORT_ACCESS_DENIED = new ErrorCode("ERR_COVID_PASSPORT_ACCESS_DENIED");
	public static final ErrorCode ERR_DATA_CONVERT_ARGENTINIAN_VAT = new ErrorCode("ERR_DATA_CONVERT_ARGENTINIAN_VAT");
	
	
	/**
	 * The only state: set by the constructor and replaceable through setCode.
	 */
	private String code;

	/**
	 * Accepts any string, including null or text without the ERR_ prefix; no check is made.
	 */
	public ErrorCode(String code) {
		super();
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	/**
	 * The constants above are shared static instances, so calling this on one of them changes the
	 * code that every holder of that constant sees.
	 */
	public void setCode(String code) {
		this.code = code;
	}

	/**
	 * Deduce el codigo de excepcion ERR_ que pueda estar en el mensaje del SqlException
	 * 
	 * Se utiliza para convertir los errores de la base de datos en codigos conocidos
	 */
	public static ErrorCode getErrorCodeSqlException(SQLException e) {
		// A null exception gives null rather than a generic code, so callers must be ready for a
		// null result.
		if (e == null){
			return null;
		}
		
		// An exception with no message falls back to the generic database code.
		if (e.getMessage()== null){
			return ERR_DB_GENERIC;
		}else{
			// The search is case-sensitive and takes the first ERR_ occurrence. For example, in
			// "trigger failed ERR_GE_NO_EVENT: id 7", start is the index where ERR_GE_NO_EVENT
			// begins.
			int start = e.getMessage().indexOf("ERR_");
			if (start >= 0){
				// The end is the first colon after the token, so the example yields
				// "ERR_GE_NO_EVENT". A colon earlier in the message is ignored because the search
				// begins at start.
				int end = e.getMessage().indexOf(':',start);
				// The four characters at start are ERR_, so any colon found lies past start; end
				// is therefore either -1 or greater than zero, and this test only separates "colon
				// found" from "no colon".
				if (end > 0){
					return new ErrorCode(e.getMessage().substring(start, end));
				}else{
					// With no colon, the whole tail is kept. For example, "x ERR_GE_NO_EVENT id 7"
					// yields "ERR_GE_NO_EVENT id 7", trailing text included.
					return new ErrorCode(e.getMessage().substring(start));
				}
			}
		}
		
		// Reached only when the message is non-null but contains no ERR_ token.
		return ERR_DB_GENERIC;
	}
	
}
