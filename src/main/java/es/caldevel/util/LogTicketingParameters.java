/*
 * Defines a flat set of public string constants that act as parameter keys; the class holds no
 * state and no methods. Each constant is a compile-time constant, so Java copies its value into
 * every class that reads it when that class is compiled, and a changed value reaches those classes
 * only after they are recompiled. The key texts follow no single spelling: most start with an
 * underscore and use snake_case, while others are camelCase or plain words, so any comparison must
 * use the exact, case-sensitive string.
 */
package es.caldevel.util;

/**
 * Nothing here needs an instance; every member is static and is read through the class name.
 */
public class LogTicketingParameters
{
	public static final String APP = "_app";
	public static final String ACTIVITY = "_activity";
	public static final String PATH_INFO = "_path_info";
	public static final String REQUEST = "_request";
	public static final String SESSION = "_session";
	public static final String USER = "_user";
	/**
	 * EMAIL and LOGIN_STR carry no leading underscore, unlike the keys around them.
	 */
	public static final String EMAIL = "email";
	public static final String LOGIN_STR = "login";
	public static final String IP_ADDRESS = "_ip_address";
	public static final String CHANNEL_USER = "channel_user";
	public static final String LAST_ACCESS = "last_access";
	public static final String NUMBER_ACCESSES = "accesses_number";
	/**
	 * These two keys are camelCase, unlike the snake_case keys before them; a lookup written as
	 * "requests_per_minute" would not match.
	 */
	public static final String REQUESTS_PER_MINUTE = "requestsPerMinute";
	public static final String TICKETS_PER_REQUEST = "ticketsPerRequest";
	public static final String NUMBER_TICKETS = "number_tickets";
	public static final String TYPE_SALE = "type_sale";
	public static final String BUYER_ID = "_buyer_id";
	public static final String BUYER_PHONE = "_buyer_phone";
	public static final String BUYER_EMAIL = "_buyer_email";
	public static final String USER_ID = "_user_id";
	public static final String EVENT_ID = "_event_id";
	/**
	 * The values of DATE_FROM and DATE_TO are not formed from their constant names, so the
	 * literal, not the name, is what any lookup matches.
	 */
	public static final String DATE_FROM = "fechaDesde";
	public static final String DATE_TO = "fechaHasta";
	public static final String ID_SALA = "_room_id";
	public static final String WHITE_LIST_ID_CARD = "_white_list_id_card";
	public static final String BLACK_LIST_ID_CARD = "_black_list_id_card";
	/**
	 * Its value differs from both list keys above, so the three constants never stand for the same
	 * key.
	 */
	public static final String BLACK_WHITE_LIST_ID_CARD = "_black_white_list_id_card";
	public static final String PRODUCT_ID = "_product_id";
	public static final String SESSION_ID = "_session_id";
	/**
	 * Holds the same text as ID_INFORM_USR further down, so both constants address one key and
	 * either can be used.
	 */
	public static final String REPORT_USER_ID = "_reportUser_id";
	public static final String REPORT_USER_NAME = "reportUserName";
	public static final String COMPANY_ID = "_company_id";
	public static final String COMPANY_VENUE_ID = "_company_venue_id";
	public static final String CAMPAIGN_ID = "_campaign_id";
	public static final String CATEGORY_PROMO_ID = "_category_promo_id";
	public static final String VENUE_ID = "_venue_id";
	/**
	 * Key text and constant name differ here; only the literal value takes part in any comparison.
	 */
	public static final String PLANO_ID = "_plane_id";
	public static final String PRICE_TEMPLATE_ID = "_price_template_id";
	public static final String RECONCILIATION_ID = "_paymentReconciliation_id";
	public static final String HALL_TYPE_ID = "_hallType_id";
	public static final String BARCODES_ID = "_barcodes_id";
	public static final String FANID_ID = "_fanid_id";
	public static final String TEMPLATE_PRICES_ID = "_templatePrices_id";
	public static final String SEASONTICKET_ID = "_seasonTicket_id";
	public static final String MANUAL_QUOTA_ID  = "_manualQuota_id";
	public static final String TEMPLATE_QUOTAS_ID = "_templatequotas_id";
	public static final String URL = "url";
	public static final String NOTIFICATION_ID = "notification_id";
	public static final String EXCEPTION = "_exception";
	public static final String COMMISSION_ID = "_commission_id";
	public static final String BOOKING_REFERENCE = "_booking_ref";
	public static final String EXTERNAL_BOOKING_REFERENCE = "externalBookingReference";
	public static final String SALE_ID = "_sale_id";
	public static final String ORDER_ID = "_order_id";
	public static final String ORDER_TEMP_ID = "_order_temp_id";
	public static final String ZONE_ID = "_zone_id";
	public static final String LIT_ZONE = "_zone_lit";
	public static final String SEAT_ID   = "_seat_id";
	public static final String QUESTION_ID = "_question_id";
	public static final String SURVEY_ID = "_survey_id";
	public static final String SURVEY_ANSWER_ID = "_surveyAnswer_id";
	public static final String SEAT_LIT  = "litSeat";
	public static final String ROW = "row";
	public static final String ROW_LIT = "litRow";
	public static final String APPLICANT_ID = "_applicant_id";
	public static final String GROUP_ZONES_ID = "_groupZones_id";
	public static final String PRODUCT_TYPE_ID = "_productType_id";
	public static final String PRODUCT_TYPE_LIT = "productTypeLit";
	public static final String PRICE_CATEGORIES_TEMPLATE_ID = "_prcatTemplate_id";
	public static final String PRICE_CATEGORY_ID = "_prcat_id";
	public static final String PROMOTER_ID = "_promoter_id";
	public static final String PROMOTION_ID = "_promotion_id";
	public static final String SETTLEMENT_ID = "_settlement_id";
	/**
	 * PAYMENT_FORM_ID and PAYMENT_FORM are separate keys, one ending in _id and one in _lit.
	 */
	public static final String PAYMENT_FORM_ID = "_payment_method_id";
	public static final String PAYMENT_FORM = "_payment_method_lit";
	public static final String COMPANY_FORM_PAYMENT_ID = "_company_payment_method";
	public static final String ORIGINAL_LOCATOR = "locatorOriginal";
	public static final String TRANSFER_ID = "_transfer_id";
	public static final String LIST_ID = "_list_id";
	public static final String TAX_ID = "_tax_id";
	public static final String LIMIT_AMOUNT = "_limit_amount_to_add";
	public static final String STATUS = "status";
	/**
	 * CHANNEL, CHANNEL_ID and the unprefixed CHANNEL_USER above are three different keys.
	 */
	public static final String CHANNEL = "_channel";
	public static final String CHANNEL_ID = "_channel_id";
	public static final String RESPONSE = "response";
	public static final String RESPONSE_CODE = "responseCode";
	public static final String RESERVA = "esReserva";
	public static final String VENTA = "esVenta";
	public static final String RETURN_STR = "return";
	public static final String CLASS = "_class";
	public static final String METHOD = "_method";
	public static final String SESSION_NAME = "sessionName";
	public static final String NAME_TEMPLATE = "nameTemplate";
	public static final String STATE = "state";

	/**
	 * Equal to REPORT_USER_ID, so changing either literal alone turns one shared key into two
	 * different keys.
	 */
	public static final String ID_INFORM_USR = "_reportUser_id";
	public static final String N_SEQ = "nSeq";	
	public static final String NUMBER_CARD = "numberCard";
	public static final String FIDE_CATEGORY_ID = "fide_category_Id";
	public static final String CELEBRATION_DATE = "celebrationDate";
	
	public static final String ID_PROVIDER = "_provider_id";
	
	public static final String ID_PRODUCT_BUNDLE = "_productBundle_id";
	
	public static final String ID_GROUP_PROMOTION = "_groupPromotion_id";

	public static final String PAYMENT_REFERENCE = "_payment_ref";

	public static final String CARD_TYPE_ID = "_card_type_id";
	
	public static final String PARTIAL_AMOUNT = "_partial_amount";
	
	public static final String COMMISSION_COMPANY = "commissionCompany";

	public static final String QUEUE_STATUS_ID = "_queueStatus_id";

	public static final String QUEUE_ID = "_queue_id";

	/**
	 * PAYMENT_ID is camelCase without an underscore, while PAYMENT_REFERENCE above is prefixed, so
	 * the two never share a key.
	 */
	public static final String PAYMENT_ID = "paymentId";
	
	public static final String POS_ID = "_pos_id";
	
	/**
	 * BARCODES has no underscore and is a separate key from BARCODES_ID.
	 */
	public static final String  BARCODES = "barcodes";
	
	public static final String  EXTRA_PAYMENT = "extra_payment";
	
}
