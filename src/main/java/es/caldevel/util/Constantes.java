/*
 * Gathers the program's shared fixed values in one holder that cannot be instantiated. It holds
 * message-file and file names, lookup keys for stored texts and named parameters, image type names
 * with their target sizes, numeric codes for company, map, promotion and list kinds, time and
 * payment limits, shared Joda-Time ISO formatters and a compiled IPv4 pattern. Every member is
 * static and initialised once when the class is first loaded, so the Dimensiones objects,
 * formatters and pattern are built a single time and shared by every caller. Callers read the
 * members directly, and no call order is needed.
 */
package es.caldevel.util;

import java.util.regex.Pattern;

import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Declared final with only a private constructor, so it can be neither subclassed nor
 * instantiated, and every member is reached through the class name.
 */
public final class Constantes {

	/**
	 * Empty on purpose: making it private is what keeps any other class from creating an instance.
	 */
	private Constantes() {

	}

	/**
	 * Separador de los elementos de la URL
	 */
	public static final String URL_PATH_SEPARATOR = "/";
	/**
	 * Base names of separate message files, so a key added under one base name is not found when
	 * looked up under another.
	 */
	public static final String RESOURCE_FILE_FRONT = "msg_global";
	public static final String RESOURCE_FILE_FRONT_JS = "msg_js_front";
	public static final String RESOURCE_FILE_BACKOFFICE = "msg_back";
	public static final String RESOURCE_FILE_BACKOFFICE_JS = "msg_js_back";
	public static final String RESOURCE_FILE_REPORTS = "msg_reports";
	public static final String RESOURCE_FILE_EMAIL = "msg_email";
	/**
	 * Unlike its neighbours it ends in an underscore, so it only forms a full name once a suffix
	 * is appended, e.g. 'msg_environment_' + 'x' gives 'msg_environment_x'.
	 */
	public static final String RESOURCE_FILE_ENVIRONMENT = "msg_environment_";

	public static final String EXTENSION_FICHEROS_HTML = ".html";

	/**
	 * Used with EXTENSION_FICHEROS_HTML, a name can be built as prefix + middle + extension, so
	 * 'email_' + 'x' + '.html' gives 'email_x.html'.
	 */
	public static final String FICHERO_PLANTILLA_EMAIL = "email_";

	/**
	 * Each constant has its own class body, which makes it an anonymous subclass, so getClass() on
	 * a constant is not this enum type and getDeclaringClass() must be used to get the enum
	 * itself.
	 */
	public enum DATOS_OBLIGATORIOS_COMPRADOR {
		NOMBRE {
			// Every constant overrides toString with its name in lower case, here 'nombre'. name()
			// and valueOf still use 'NOMBRE', so valueOf("nombre") throws
			// IllegalArgumentException.
			@Override
			public String toString() {
				return "nombre";
			}
		},
		APELLIDOS {
			@Override
			public String toString() {
				return "apellidos";
			}
		},
		NOMBRE_FONETICO {
			@Override
			public String toString() {
				return "nombre_fonetico";
			}
		},
		APELLIDOS_FONETICO {
			@Override
			public String toString() {
				return "apellidos_fonetico";
			}
		},
		TELEFONO {
			@Override
			public String toString() {
				return "telefono";
			}
		},
		EMAIL {
			@Override
			public String toString() {
				return "email";
			}
		},
		NIF {
			@Override
			public String toString() {
				return "nif";
			}
		},
		ACEPTA_OFERTAS {
			@Override
			public String toString() {
				return "acepta_ofertas";
			}
		},
		DIRECCION {
			@Override
			public String toString() {
				return "direccion";
			}
		},
		DISTRITO {
			@Override
			public String toString() {
				return "distrito";
			}
		},
		POBLACION {
			@Override
			public String toString() {
				return "poblacion";
			}
		},
		/**
		 * Like every other constant, its text is exactly name() in lower case. Deriving it with
		 * name().toLowerCase() needs Locale.ROOT, because under a Turkish default locale 'IDIOMA'
		 * would lower to a dotless 'ıdioma'.
		 */
		CP {
			@Override
			public String toString() {
				return "cp";
			}
		},
		PROVINCIA {
			@Override
			public String toString() {
				return "provincia";
			}
		},
		PAIS {
			@Override
			public String toString() {
				return "pais";
			}
		},
		FECHA_NACIMIENTO {
			@Override
			public String toString() {
				return "fecha_nacimiento";
			}
		},
		SEXO {
			@Override
			public String toString() {
				return "sexo";
			}
		},
		IDIOMA {
			@Override
			public String toString() {
				return "idioma";
			}
		},

		/**
		 * From here on the key texts are English rather than Spanish; callers match the text
		 * itself, so it must stay exactly as written.
		 */
		COMPANY {
			@Override
			public String toString() {
				return "company";
			}
		},
		TWITTER {
			@Override
			public String toString() {
				return "twitter";
			}
		},
		FACEBOOK {
			@Override
			public String toString() {
				return "facebook";
			}
		},
		YOUTUBE {
			@Override
			public String toString() {
				return "youtube";
			}
		},
		TIKTOK {
			@Override
			public String toString() {
				return "tiktok";
			}
		},
		SNAPCHAT {
			@Override
			public String toString() {
				return "snapchat";
			}
		},
		INSTAGRAM {
			@Override
			public String toString() {
				return "instagram";
			}
		},
		EMERGENCY_CONTACT {
			@Override
			public String toString() {
				return "emergency_contact";
			}
		},
		/**
		 * As the last of 26 constants its ordinal is 25, and inserting a constant above it
		 * renumbers every later ordinal and changes the order of values().
		 */
		NATIONALITY {
			@Override
			public String toString() {
				return "nationality";
			}
		}
	};

	/* Sistema de Formatos del ISO ***************************/
	public final static DateTimeFormatter ISO_DATETIME_GENERIC_PARSER = ISODateTimeFormat.dateTimeParser();
	/**
	 * Joda-Time formatters are immutable and thread-safe, so one shared instance serves all
	 * threads; this one prints yyyy-MM-dd'T'HH:mm:ss.SSSZZ, with millis and offset.
	 */
	public final static DateTimeFormatter ISO_DATETIME_FORMAT = ISODateTimeFormat.dateTime();
	/**
	 * Same fields as the line above but without the offset, yyyy-MM-dd'T'HH:mm:ss.SSS, so a value
	 * printed with it loses its zone.
	 */
	public final static DateTimeFormatter ISO_LOCALDATETIME_FORMAT = ISODateTimeFormat.dateHourMinuteSecondMillis();
	/**
	 * Date only, yyyy-MM-dd.
	 */
	public final static DateTimeFormatter ISO_DATE_FORMAT = ISODateTimeFormat.date();
	/**
	 * Time with millis and offset, HH:mm:ss.SSSZZ, with no date part.
	 */
	public final static DateTimeFormatter ISO_TIME_FORMAT = ISODateTimeFormat.time();

	public static final String FICHERO_LOGO_EMPRESA = "logo.png";

	public static final String SOCIAL_AUTH_MANAGER = "OAUTH_MGR";

	public static final int MIN_ESTADOS_INFORMATIVOS = 100; // minimo valor de los estados que usan para representar
															// cambios en el
															// status de una venta
	public static final String EXTENSION_PLANTILLA_VELOCITY = ".vm";

	/**
	 * Nombres de los parametros de configuracion
	 */
	public static final String PARAMETRO_CONFIGURACION_DESARROLLO = "desarrollo";
	/**
	 * Lookups use these exact quoted texts, not the Java names, so when tracing a value search for
	 * 'idEmpresaTaq' rather than the constant.
	 */
	public static final String PARAMETRO_CONFIGURACION_ID_EMPRESA_TAQUILLA = "idEmpresaTaq";
	public static final String PARAMETRO_CONFIGURACION_ID_CANAL_TAQUILLA = "idCanalTaq";
	public static final String PARAMETRO_CONFIGURACION_TIPO_PAPEL_ENTRADAS_ID = "tipo_papel_entradas_id";
	public static final String PARAMETRO_CONFIGURACION_TIPO_PAPEL_RECIBOS_ID = "tipo_papel_recibos_id";
	public static final String PARAMETRO_CONFIGURACION_IMPRESION_AUTOMATICA_ENTRADAS = "impresion_automatica_entradas";
	public static final String PARAMETRO_CONFIGURACION_IMPRESION_AUTOMATICA_RECIBOS = "impresion_automatica_recibos";

	/**
	 * This and TIPO_IMAGEN_IMPRESION_BANNER both hold 'banner', so any map or switch keyed by the
	 * text sees them as one value.
	 */
	public static final String TIPO_IMAGEN_WEB_BANNER = "banner";
	public static final String TIPO_IMAGEN_WEB_BANNER_SUBIDA = "banner_web";
	public static final String TIPO_IMAGEN_WEB_COVER = "cover";
	public static final String TIPO_IMAGEN_WEB_POSTER = "poster";
	public static final String TIPO_IMAGEN_IMPRESION_LOGO_VERTICAL = "logo_vertical";
	public static final String TIPO_IMAGEN_IMPRESION_LOGO_HORIZONTAL = "logo_horizontal";
	public static final String TIPO_IMAGEN_IMPRESION_LOGO_CUADRADO = "logo_cuadrado";
	public static final String TIPO_IMAGEN_IMPRESION_BANNER = "banner";
	public static final String TIPO_IMAGEN_IMPRESION_BANNER_PUBLICIDAD = "banner_publicidad";
	public static final String TIPO_IMAGEN_IMPRESION_ICONO = "icono";
	public static final String TIPO_IMAGEN_PROMOCION = "promo";
	/**
	 * From here the values already carry a file extension, unlike the bare type keys above.
	 */
	public static final String TIPO_IMAGEN_PAYMENT_LOGO = "logo_payment.png";
	public static final String TIPO_IMAGEN_REPORT_LOGO = "logo_report.svg";
	public static final String TIPO_IMAGEN_COMPANY_LOGO = "logo.svg";
	public static final String TIPO_IMAGEN_COMPANY_LOGO_ICO = "ico.png";
	public static final String TIPO_IMAGEN_COMPANY_FAVICON_ICO = "favicon.png";
	public static final String TIPO_IMAGEN_COMPANY_LOGO_ISOTIPO = "isotipo.svg";
	public static final String TIPO_IMAGEN_COMPANY_LOGO_LICENSE = "license.svg";

	public static final String TIPO_IMAGEN_IMPRESION_BANNER_PASSBOOK = "banner_passbook";
	public static final String TIPO_IMAGEN_IMPRESION_LOGO_PASSBOOK = "logo_passbook";
	public static final String TIPO_IMAGEN_WEB_BANNER_GROUP_PROMOTION = "banner_group_promotion";

	/**
	 * Same two numbers as DIMENSIONES_IMAGEN_WEB_BANNER_M, yet each is a separate object from new,
	 * so == between them is false and equality depends on what Dimensiones defines.
	 */
	public static final Dimensiones DIMENSIONES_IMAGEN_WEB_BANNER_GRANDE = new Dimensiones(1360, 910);
	public static final Dimensiones DIMENSIONES_IMAGEN_WEB_COVER = new Dimensiones(1200, 628);

	public static final Dimensiones DIMENSIONES_IMAGEN_WEB_BANNER_M = new Dimensiones(1360, 910);
	/**
	 * S is M halved and XS is S halved again: 1360x910, then 680x455, then 340x227, where 227 is
	 * 455/2 = 227.5 rounded down. Nothing derives these, so keep the ratio by hand if M changes.
	 */
	public static final Dimensiones DIMENSIONES_IMAGEN_WEB_BANNER_S = new Dimensiones(680, 455);
	public static final Dimensiones DIMENSIONES_IMAGEN_WEB_BANNER_XS = new Dimensiones(340, 227);
	public static final Dimensiones DIMENSIONES_IMAGEN_WEB_COVER_M = new Dimensiones(1200, 628);
	/**
	 * The cover sizes follow the same halving: 1200x628, then 600x314, then 300x157.
	 */
	public static final Dimensiones DIMENSIONES_IMAGEN_WEB_COVER_S = new Dimensiones(600, 314);
	public static final Dimensiones DIMENSIONES_IMAGEN_WEB_COVER_XS = new Dimensiones(300, 157);

	/**
	 * Poster sizes double from XS to GRANDE, 100x150, 200x300, 400x600 and 800x1200, all at 2:3;
	 * the declaration order here is not size order.
	 */
	public static final Dimensiones DIMENSIONES_IMAGEN_WEB_POSTER_GRANDE = new Dimensiones(800, 1200);
	public static final Dimensiones DIMENSIONES_IMAGEN_WEB_POSTER_XS = new Dimensiones(100, 150);
	public static final Dimensiones DIMENSIONES_IMAGEN_WEB_POSTER_S = new Dimensiones(200, 300);
	public static final Dimensiones DIMENSIONES_IMAGEN_WEB_POSTER_M = new Dimensiones(400, 600);

	public static final Dimensiones DIMENSIONES_PRODUCTO_GRANDE = new Dimensiones(750, 750);
	public static final Dimensiones DIMENSIONES_PRODUCTO_PEQUENO = new Dimensiones(300, 300);

	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_LOGO_VERTICAL_GRANDE = new Dimensiones(400, 600);
	/**
	 * 120x180 is 400x600 times 0.3, and 60x90 halves it again, so all three keep 2:3.
	 */
	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_LOGO_VERTICAL_MEDIANO = new Dimensiones(120, 180);
	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_LOGO_VERTICAL_PEQUENO = new Dimensiones(60, 90);

	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_LOGO_HORIZONTAL_GRANDE = new Dimensiones(640, 200);
	/**
	 * Each size halves the one above, 640x200, then 320x100, then 160x50, keeping 3.2 to 1.
	 */
	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_LOGO_HORIZONTAL_MEDIANO = new Dimensiones(320, 100);
	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_LOGO_HORIZONTAL_PEQUENO = new Dimensiones(160, 50);

	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_LOGO_CUADRADO_MEDIANO = new Dimensiones(600, 600);

	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_BANNER_MEDIANO = new Dimensiones(750, 196);
	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_BANNER_PEQUENO = new Dimensiones(375, 98);
	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_BANNER_PUBLICIDAD_MEDIANO = new Dimensiones(500, 700);

	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_ICONO_GRANDE = new Dimensiones(360, 360);
	/**
	 * Mediano at 58 is exactly twice Pequeno at 29, while Grande at 360 is a multiple of neither.
	 */
	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_ICONO_MEDIANO = new Dimensiones(58, 58);
	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_ICONO_PEQUENO = new Dimensiones(29, 29);

	public static final Dimensiones DIMENSIONES_IMAGEN_LOGO_FORMA_PAGO = new Dimensiones(200, 200);

	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_BANNER_PASSBOOK_GRANDE = new Dimensiones(753, 200);
	/**
	 * Mediano is Grande 753x200 halved with 376.5 rounded down to 376; Pequeno is a third, 753/3 =
	 * 251 exactly, with 66.67 rounded up to 67.
	 */
	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_BANNER_PASSBOOK_MEDIANO = new Dimensiones(376, 100);
	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_BANNER_PASSBOOK_PEQUENO = new Dimensiones(251, 67);
	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_LOGO_PASSBOOK_GRANDE = new Dimensiones(480, 150);
	/**
	 * The three passbook logo sizes do not share one ratio (480/150 = 3.2, 250/100 = 2.5, 125/50 =
	 * 2.5), so each must be edited on its own.
	 */
	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_LOGO_PASSBOOK_MEDIANO = new Dimensiones(250, 100);
	public static final Dimensiones DIMENSIONES_IMAGEN_IMPRESION_LOGO_PASSBOOK_PEQUENO = new Dimensiones(125, 50);

	public static final Dimensiones DIMENSIONES_IMAGEN_WEB_BANNER_GROUP_PROMOTION = new Dimensiones(640, 480);
	public static final Dimensiones DIMENSIONES_IMAGEN_LOGO_INFORME_EMPRESA = new Dimensiones(100, 100);

	public static final Dimensiones DIMENSIONES_FAVICON_16 = new Dimensiones(16, 16);
	public static final Dimensiones DIMENSIONES_FAVICON_32 = new Dimensiones(32, 32);

	/**
	 * A boxed Integer, as are several constants below, so compare with equals. == between two
	 * Integers matches only inside the JVM's small-value cache of -128 to 127, and unboxing
	 * against a null throws NullPointerException.
	 */
	public static final Integer DEFAULT_ID_EMPRESA = 0;

	public static final String SKIN_DEFAULT_SKIN = "default";

	/**
	 * Whole minutes: 6 is 360,000 ms and the next line's 30 is 1,800,000 ms, so multiply by 60,000
	 * wherever milliseconds are needed.
	 */
	public final static int MINUTOS_MINIMO_PAGO_INTERNET = 6;
	public final static int MINUTOS_MAXIMO_RESERVA_ENTRADAS = 30;

	/**
	 * A double, so 0.01 itself is not exact in binary; a difference such as 1.00 - 0.995 = 0.005
	 * falls inside this margin.
	 */
	public final static double MARGEN_ERROR_PAGO = 0.01;

	/**
	 * Tab between fields and newline between lines, so fields a, b then c, d join as "a\tb\nc\td".
	 * Field text must contain neither character, or splitting yields extra fields or lines.
	 */
	public static final String SEPARADOR_CAMPOS_REPLICAS = "\t";
	public static final String SEPARADOR_LINEAS_REPLICAS = "\n";

	/**
	 * The mode group and the number-type group both use 'NADA' for their none value, so the text
	 * alone does not show which group it came from.
	 */
	public static final String EVENTO_OCUPACION_MODO_PUNTO = "PUNTO";
	public static final String EVENTO_OCUPACION_MODO_CIRCUNFERENCIA = "CIRCUNF";
	public static final String EVENTO_OCUPACION_MODO_NADA = "NADA";

	public static final String EVENTO_OCUPACION_TIPO_NUMERO_ENTRADAS = "ENTRADAS";
	public static final String EVENTO_OCUPACION_TIPO_NUMERO_PORCENTAJE = "PCT";
	public static final String EVENTO_OCUPACION_TIPO_NUMERO_NADA = "NADA";

	/**
	 * The key text differs from the Java name ('DESCR' here), and lookups use the text.
	 */
	public static final String RECURSOS_RECINTO_DESCRIPCION = "DESCR";

	public static final String RECURSOS_ZONA_LIT_ZONA = "LIT_ZONA";

	public static final String RECURSOS_GRUPOZONA_LIT_GRUPOZONA = "LIT_GRUPOZONA";

	public static final String RECURSOS_EVENTO_LIT_EVENTO = "LIT_EVENTO";
	public static final String RECURSOS_EVENTO_LIT_PROMO_CODE = "LIT_PROMO_CODE";
	public static final String RECURSOS_EVENTO_RESUMEN = "RESUMEN";
	public static final String RECURSOS_EVENTO_OBSERVACIONES_COMPRA = "OBSERVACIONES_COMPRA";
	public static final String RECURSOS_EVENTO_OBSERVACIONES_EMAIL = "OBSERVACIONES_EMAIL";
	/**
	 * English-named keys sit among Spanish ones; only the quoted values matter when looking a text
	 * up.
	 */
	public static final String EVENT_RESOURCES_SEATS_POPUP = "SEATS_POPUP";
	public static final String RESOURCES_NOTIFICATION_TITLE = "TITLE";
	public static final String RESOURCES_NOTIFICATION_LARGE = "MESSAGE_LARGE";
	public static final String RESOURCES_NOTIFICATION_SHORT = "MESSAGE_SHORT";
	public static final String RECURSOS_EVENTO_DESCRIPCION_HTML = "DESCRIPCION_HTML";
	public static final String EVENT_QUESTION_1_RESOURCES = "QUESTION_1";
	public static final String EVENT_QUESTION_2_RESOURCES = "QUESTION_2";
	public static final String EVENT_SALE_STATUS_DESCRIPTION = "SALE_STATUS_DESCRIPTION";

	public static final String RECURSOS_SESION_LIT_SESION = "LIT_SESION";
	public static final String RECURSOS_SESION_LIT_PROMOTIONAL_SESION = "LIT_PROMOTIONAL_SESION";

	public static final String RECURSOS_PRODUCTO_LIT_PRODUCTO = "LIT_PRODUCTO";
	/**
	 * Product and promotion descriptions use their own keys, DESCR_PRODUCTO and DESCR_PROMOCION,
	 * distinct from the bare 'DESCR' of the venue.
	 */
	public static final String RECURSOS_PRODUCTO_DESCRIPCION = "DESCR_PRODUCTO";
	public static final String RECURSOS_PROMOCION_DESCRIPCION = "DESCR_PROMOCION";
	public static final String RECURSOS_PROMOCION_CARD_DESCRIPCION = "DESCR_CARD_PROMOCION";
	public static final String RECURSOS_PROMOCION_PROMO_CODE_CUSTOM_LABEL = "PROMO_CODE_CUSTOM_LABEL";
	public static final String RECURSOS_PROMOCION_PROMO_CODE_OBSERVATIONS = "PROMO_CODE_OBSERVATIONS";
	public static final String RECURSOS_PRODUCTO_MENSAJE_THANKYOUPAGE_DONATION = "MSG_THANKYOUPAGE_PRODUCT_DONATION";
	public static final String RECURSOS_PRODUCTO_MENSAJE_EMAIL_DONATION = "MSG_EMAIL_PRODUCT_DONATION";
	public static final String RECURSOS_PRODUCTO_URL_LEGAL_INFOMATION = "URL_PRODUCT_LEGAL_INFORMATION";

	public static final String RECURSOS_EMPRESA_ACEPTA_CONDICIONES = "ACEPTA_CONDICIONES";
	public static final String RECURSOS_EMPRESA_OPTIN_REGISTRO = "OPTIN_REGISTRO";
	public static final String RECURSOS_EMPRESA_OPTIN_SECONDARY = "OPTIN_SECONDARY";
	public static final String RECURSOS_EMPRESA_OPTIN_CHECKOUT = "OPTIN_CHECKOUT";
	/**
	 * These constants end in _HTML but their values do not, unlike
	 * RECURSOS_EVENTO_DESCRIPCION_HTML whose value includes it.
	 */
	public static final String RECURSOS_EMPRESA_CONTACTA_CON_NOSOTROS_HTML = "CONTACTA_CON_NOSOTROS";
	public static final String RECURSOS_EMPRESA_POLITICA_DE_PRIVACIDAD_HTML = "POLITICA_PRIVACIDAD";
	public static final String RECURSOS_EMPRESA_OFERTAS_PROMOCIONES_HTML = "OFERTAS_PROMOCIONES";
	public static final String RECURSOS_EMPRESA_POLITICA_DE_COOKIES_HTML = "POLITICA_COOKIES";
	public static final String RECURSOS_EMPRESA_CONDICIONES_LEGALES_HTML = "CONDICIONES_LEGALES";
	public static final String RECURSOS_EMPRESA_CANAL_META_TITLE = "META_TITLE";
	public static final String RECURSOS_EMPRESA_CANAL_META_DESCRIPCION = "META_DESCRIPCION";
	public static final String RECURSOS_EMPRESA_FORMA_PAGO_NOMBRE = "LITERAL_FORMA_PAGO_EMPRESA";
	public static final String RECURSOS_EMPRESA_FORMA_PAGO_DESCRIPCION = "DESCRIPCION_FORMA_PAGO_EMPRESA";

	public static final String RECURSOS_GROUP_PROMOTIONS_TITLE = "GROUP_PROMOTION_TITLE";
	public static final String RECURSOS_GROUP_PROMOTIONS_DESCRIPTION = "GROUP_PROMOTION_DESCRIPTION";
	public static final String RECURSOS_GROUP_PROMOTIONS_TEXTCALLTOACTION = "GROUP_PROMOTION_TEXTCALLTOACTION";
	public static final String RECURSOS_GROUP_PROMOTIONS_LEGALCONDITIONS = "GROUP_PROMOTION_LEGALCONDITIONS";
	/**
	 * Unlike the group promotion keys above, this one has no GROUP_PROMOTION_ prefix. It starts
	 * with EMAIL_ like the mailing keys below, though no value repeats.
	 */
	public static final String RECURSOS_GROUP_PROMOTIONS_EMAIL_SUCCESS = "EMAIL_SUCCESS";

	public static final String RECURSOS_MAILING_CAMPAIGNS_MAIL_SUBJECT = "EMAIL_SUBJECT";
	public static final String RECURSOS_MAILING_CAMPAIGNS_MAIL_TITLE = "EMAIL_TITLE";
	public static final String RECURSOS_MAILING_CAMPAIGNS_MAIL_CONTENT = "EMAIL_CONTENT";
	public static final String RECURSOS_MAILING_CAMPAIGNS_MAIL_MAIN_BTN = "EMAIL_MAIN_BTN";

	/**
	 * '_fch_' + 'ses' gives '_fch_ses' and '_fch_' + 'op' gives '_fch_op'; the two suffixes must
	 * stay distinct to keep those forms apart.
	 */
	public static final String INFORME_PREFIJO_TIPO_FECHA = "_fch_";
	public static final String INFORME_TIPO_FECHA_SESION = "ses";
	public static final String INFORME_TIPO_FECHA_VENTA = "op";

	/**
	 * Holds 1, while DEFAULT_ID_EMPRESA holds 0, so the two defaults are different ids.
	 */
	public static final Integer ID_EMPRESA_EMAIL_DEFAULT = 1;

	/**
	 * 2 means with commission and 1 without; because the values differ, a single int carries the
	 * choice.
	 */
	public final static int MOSTRAR_PRECIO_DESDE_CON_COMISION = 2;
	public final static int MOSTRAR_PRECIO_DESDE_SIN_COMISION = 1;

	public final static String DIRECTORIO_PRODUCTOS_RECINTO = "productos";
	/**
	 * The size letters 'm_' and 's_' lead these file names.
	 */
	public final static String FILE_DEFAULT_PRODUCT_IMAGE_SIZE_M = "m_producto_generico.png";
	public final static String FILE_DEFAULT_INSURANCE_IMAGE_SIZE_S = "m_insurances.png";
	public final static String FILE_DEFAULT_PRODUCT_IMAGE_SIZE_S = "s_producto_generico.png";

	/**
	 * Ends in '/', unlike DIRECTORIO_PRODUCTOS_RECINTO, so 'planos/' + 'a' needs no separator
	 * while 'productos' needs URL_PATH_SEPARATOR before 'a'.
	 */
	public final static String DIRECTORIO_PLANOS = "planos/";

	/**
	 * At six decimals, 12.3456789 becomes 12.345679 under half-up rounding or 12.345678 if
	 * truncated.
	 */
	public static final int MONEDA_NUM_DECIMALES_DB = 6;

	// CUENTAS
	public static final Integer COMPANY_TYPE_DEFAULT = 0;
	/**
	 * The company kinds are 1 to 4 and the default is 0. All five values are distinct, so a type
	 * compared with equals matches exactly one of them.
	 */
	public static final Integer COMPANY_TYPE_PROPIETARIO = 1;
	public static final Integer COMPANY_TYPE_CANAL = 2;
	public static final Integer COMPANY_TYPE_PROMOTOR = 3;
	public static final Integer COMPANY_TYPE_ADMINISTRACION = 4;

	// PLANOS
	public static final Integer PLANO_MODO_ZONAS_SALA = 0;
	/**
	 * Map modes 0 to 2, with 0 declared just above.
	 */
	public static final Integer PLANO_MODO_ZONAS_GRUPOS_ZONAS = 1;
	public static final Integer PLANO_MODO_ZONAS_ZONAS = 2;

	/**
	 * Split at this size, 2,500 rows would take three statements of 1,000, 1,000 and 500.
	 */
	public static final int NUMBER_ROWS_PER_STATEMENT = 1000;

	/// GROUPS PROMOTION
	public static final Integer GROUP_PROMOTION_GRATIFICATION_EMAIL = 0;
	/**
	 * Gratification kinds run 0 to 3, with 0 declared just above. The dispense values below reuse
	 * 0 to 2 with other meanings (0 is email here but none there), so a bare number needs its
	 * group to be read.
	 */
	public static final Integer GROUP_PROMOTION_GRATIFICATION_TICKETS = 1;
	public static final Integer GROUP_PROMOTION_GRATIFICATION_PRODUCTS = 2;
	public static final Integer GROUP_PROMOTION_GRATIFICATION_NO = 3;

	public static final Integer GROUP_PROMOTION_DISPENSE_TO_NO = 0;
	public static final Integer GROUP_PROMOTION_DISPENSE_TO_ADMIN = 1;
	public static final Integer GROUP_PROMOTION_DISPENSE_TO_ALL = 2;
	/**
	 * Starts with '/' like PATH_PROMOTION_LOGO_DEFAULT, and is a .jpg while the promotion images
	 * are .png.
	 */
	public static final String PATH_GROUP_PROMOTIONS_DEFAULT_BANNER = "/group_promotion_banner.jpg";

	// PROMOTIONS
	public static final String IMAGE_LOGO_PROMOTION_NAME = "logo.png";
	/**
	 * IMAGE_LOGO_PROMOTION_NAME above has the same text as FICHERO_LOGO_EMPRESA, 'logo.png', so
	 * the file name alone does not show which is meant.
	 */
	public static final String IMAGE_BG_PROMOTION_NAME = "bg.png";
	/**
	 * The leading '/' means it joins a folder name directly, e.g. 'promociones' + '/logo.png'
	 * gives 'promociones/logo.png'.
	 */
	public static final String PATH_PROMOTION_LOGO_DEFAULT = "/logo.png";
	public static final String PATH_PROMOTIONS_DIRECTORY = "promociones";

	/**
	 * English Java names carry Spanish key texts (COMPANY is 'empresa'). No two constants in this
	 * group share a text.
	 */
	public static final String CURRENCY = "currency";
	public static final String COMPANY = "empresa";
	public static final String COMPANYSTR = "litEmpresa";
	public static final String CHANNEL = "canal";
	public static final String CHANNELSTR = "litCanal";
	public static final String CHANNELSGROUP = "grupos_canales";
	public static final String VENUE = "recinto";
	public static final String VENUESTR = "litRecinto";
	public static final String EVENT = "evento";
	public static final String EVENTSTR = "litEvento";
	public static final String SESSION = "sesion";
	public static final String DATE = "fecha";
	public static final String DATES = "fechas";
	/**
	 * fechaDesde and fechaHasta and the two Consulta forms are four separate keys.
	 */
	public static final String DATEFROM = "fechaDesde";
	public static final String DATETO = "fechaHasta";
	public static final String DATEFROMQUERY = "fechaDesdeConsulta";
	public static final String DATETOQUERY = "fechaHastaConsulta";
	public static final String FILTER_TYPE_DATE = "filtroTipoFecha";
	public static final String FILTER_COMPANY = "filtroEmpresa";
	public static final String FILTER_COMPANY_PAYMENT = "filtroEmpresaFormaPago";
	public static final String FILTER_VENUE = "filtroRecinto";
	public static final String FILTER_EVENT = "filtroEvento";
	public static final String FILTER_CHANNEL = "filtroCanal";
	public static final String FILTER_COMPANY_PROMOTOR = "filtroEmpresaPromotor";
	/**
	 * Named for a venue but keyed 'filtroEmpresaPropietario'; lookups use the value, not the name.
	 */
	public static final String FILTER_COMPANY_VENUE = "filtroEmpresaPropietario";
	public static final String RESTRICT_BOXOFFICE_USER = "restringirTaquilleroUsuario";
	public static final String RESTRICT_BOXOFFICE = "restringirTaquillero";
	public static final String RESTRICT_BOXOFFICE_COMPANY = "restringirTaquilleroCompany";
	public static final String RESTRICT_VENUE = "restringirRecintos";
	public static final String RESTRICT_CHANNELS = "restringirCanales";
	public static final String RESTRICT_PERMITTED_CHANNELS = "restringirCanalesPermitidos";
	public static final String AGRUPATE_MINUTES = "minutosAgrupar";
	/**
	 * 'fch_op' differs from the '_fch_op' built from INFORME_PREFIJO_TIPO_FECHA by its missing
	 * leading underscore, so they are different keys.
	 */
	public static final String DATE_OPERATION = "fch_op";
	public static final String TIMEZONE = "zonaHoraria";

	public static final String TYPE = "tipo";
	public static final String SETTLEMENT = "liquidacion";

	public final static String PARAM_CURRENCY_FORMAT = "currencyFormat";
	public final static String LOCALE = "locale";
	public final static String PROMOTER = "promotor";
	public final static String IS_PROMOTER = "esPromotor";

	public static final String USER = "usuario";

	public static final String URL_BASE = "urlBase";

	public static final String AWS_S3_REPORT = "s3Report";

	public static final Pattern REGEX_IPV4 = Pattern.compile("^((25[0-5]|(2[0-4]|1\\d|[1-9]|)\\d)\\.?\\b){4}$");

	/**
	 * An HTTP header name; HTTP treats header names case-insensitively.
	 */
	public final static String CLOUDFLARE_COUNTRY_CODE = "CF-IPCountry";

	public static final String QUEUE_EXIT_URL = "queue_exit_url";

	public static final String INFORME_TIPO_POI = "Excel/POI";

	/**
	 * Page numbers 0 to 2 in the order ticket, product, checkout.
	 */
	public static final int TICKET_PURCHASE_PAGE = 0;
	public static final int PRODUCT_PURCHASE_PAGE = 1;
	public static final int CHECKOUT_PURCHASE_PAGE = 2;

	public static final String PAYMENT_RECONCILIATIONS_FOLDER_NAME = "payment_reconciliations";
	/**
	 * An .xlsx file name, meant to pair with the folder name just above.
	 */
	public static final String PAYMENT_RECONCILIATIONS_REPORT_NAME = "payment_reconciliation_report.xlsx";

	/**
	 * Boxed 0 and 1, so compare with equals, and a null list type matches neither.
	 */
	public static final Integer BLACK_LIST = 0;
	public static final Integer WHITE_LIST = 1;
}
