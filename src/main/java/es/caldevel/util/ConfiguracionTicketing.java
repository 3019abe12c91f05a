/*
 * Loads the application's settings into a single shared instance and exposes them as typed values,
 * derived URLs and file-system paths. getInstance builds the instance on first use and rebuilds it
 * once the two-minute expiry has passed. During a rebuild, callers that arrive while
 * cargandoConfiguracion is set get the previous instance from instanciaOld. cargaConfiguracion
 * records the version from a resource bundle, passes the map to
 * ConfiguracionDAO.cargaConfiguracionBaseDatos, then derives every field from that map, falling
 * back to defaults for missing or unparsable values. After a rebuild, logging is reinitialised
 * when the GELF settings changed. Path helpers join directorioBase or localBaseFolder with fixed
 * subfolder names.
 */
package es.caldevel.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import es.caldevel.datos.s3.S3SpaceConfiguration;
import es.caldevel.util.entorno.Entorno;
import es.caldevel.util.thirdparty.eci.EciSettings;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;

/** Singleton de configuración de Ticketing.
 *  Toda la configuración se cargará a partir de la configuración de la BdD.
 *  Cada dos minutos se vuelve a cargar para evitar tener que reiniciar
 *  la aplicación al modificar los valores.*/
public final class ConfiguracionTicketing {
	
	/**
	 * Class label passed to every LogTicketing.log call made here.
	 */
	private static final String LOG_CLASS_NAME = "ConfiguracionTicketing";
	/**
	 * 1000*60*2 = 120000 ms. After each load this is added to the current time to set
	 * caducidadConfiguracion.
	 */
	private static final long TIEMPO_CADUCIDAD_CONFIGURACION = 1000*60*2; //milisegundos. recarga de configuración cada dos minutos

	// Variables necesarias para leer el fichero con la versión de Ticketing
	private static final String ARCHIVO_VERSION = "ticketing_version";
	/**
	 * ARCHIVO_VERSION is the base name given to ResourceBundle.getBundle, and this is the key read
	 * from that bundle.
	 */
	private static final String PROPIEDAD_VERSION = "version";
	
	// Valores por defecto para atributos de configuración
	private static final Integer DEFAULT_ID_EMPRESA_ADMINISTRACION = 1; 
	/**
	 * Used when the matching key is absent or not numeric. Integer.valueOf(null) throws
	 * NumberFormatException, so a missing key also ends in the catch block, is logged and then
	 * falls back to this value.
	 */
	private static final Integer DEFAULT_MINUTOS_RESERVA_COMPRA_INTERNET = 15;
	private static final Integer DEFAULT_MINUTOS_RESERVA_COMPRA_TAQUILLA = 5;
	/**
	 * Kept as a String because the value it replaces is the raw map text. It only applies when
	 * currency_exchange_supplement is absent; an empty value is kept as it is.
	 */
	private static final String DEFAULT_CURRENCY_EXCHANGE_RATE = "5";
	/**
	 * Assigned to timeIncreaseSale on every load; no configuration key is read for it.
	 */
	private static final Integer DEFAULT_TIME_INCREASE_SALE = 15;
	
	/**
	 * Current instance, returned by getInstance. It is replaced only inside the synchronized
	 * block, and only after the new instance has finished loading.
	 */
	private static ConfiguracionTicketing instancia;
	/**
	 * Previous instance, kept so callers can be served while a reload is in progress.
	 */
	private static ConfiguracionTicketing instanciaOld;
	/**
	 * Each instance owns its own map. A reload therefore starts from an empty map, and nothing
	 * from the previous load carries over.
	 */
	private final Map<String, String> parametros = new HashMap<String, String> ();

	/**
	 * Monitor that serialises the creation and replacement of instances in getInstance.
	 */
	private static Object lock = new Object();
	/**
	 * Absolute expiry time in epoch milliseconds. The initial 0 is never reached before the first
	 * load, because that load is triggered by instancia being null.
	 */
	private static long caducidadConfiguracion = 0;
	/**
	 * True only between the start and end of a reload inside the lock. It is read without the lock
	 * at the top of getInstance.
	 */
	private static boolean cargandoConfiguracion = false;
	
	private Entorno entorno;
	private String nombreAplicacion;
	private String directorioBase;
	private String localBaseFolder;
	private String directorioEventos;
	private String directorioRecintos;
	private String directorioEmpresas;
	private String directorioDefaultImages;
	private String directorioReplicas;
	private String environmentDirectory;
	private String directorioCsv;
	private String directorioReciboOpenpayPaynet;
	private String directorioTicketsEci;
	private String directorioCms;
	private String temporalFolder;
	private String formatsDirectory;
	private String urlBase;
	private String urlBaseWeb;
	private String urlDomainBackoffice;
	private String urlBaseApi;
	private String urlBaseBackoffice;
	private String pathCookiesBackoffice;
	private String urlBasePlanosBackoffice;
	private String urlBasePlanosWeb;
	private String urlEstaticos;
	private String urlEstaticosHttps;
	private String urlEstaticosBackoffice;
	private String urlEstaticosHttpsBackoffice;
	private String urlExternalStatic;
	private String urlPartner;
	private String defaultCurrencyCode;
	private String currencyExchangeSupplement;
	private String zonaHorariaBase;
	private String[] zonasHorarias;
	/**
	 * The initializers on this and the next field are replaced on every load, either by the parsed
	 * value or by the same default.
	 */
	private Integer minutosReservaCompraInternet = DEFAULT_MINUTOS_RESERVA_COMPRA_INTERNET;
	private Integer minutosReservaCompraTaquilla = DEFAULT_MINUTOS_RESERVA_COMPRA_TAQUILLA;
	/**
	 * cargaConfiguracion never sets this, so each reload resets it to "/". A value stored through
	 * setRutaAplicacionWeb only lasts until the next reload.
	 */
	private String rutaAplicacionWeb = "/";
	private String codigoUaAnalytics = "";
	private String globalAnalyticsTracker = "";
	private String backofficeAnalyticsTracker = "";
	/**
	 * Replaced on every load, either by id_empresa_administracion or by
	 * DEFAULT_ID_EMPRESA_ADMINISTRACION.
	 */
	private Integer idEmpresaAdministracion = DEFAULT_ID_EMPRESA_ADMINISTRACION;
	private String[] datosObligatoriosComprador;
	private String phoneCountryCodeDefault;
	private String hiddenMinutesInTimeToPurchase;
	private String googleRecaptchaApiKey;
	private String version;
	private Boolean esDesarrollo;
	private Boolean isTestEnvironment;
	private Boolean forzarHttps;
	private String hostname;
	private Boolean esServidorPrincipal;
	private String servidorPrincipal;
	/**
	 * Recomputed from redis_host on each load.
	 */
	private Boolean redisActive = false;
	private String redisHost;
	private Boolean countdownReloadEventPage = false;
	private Boolean environmentHasSurveys = false;
	private DateTime tokenTransValidationDate;
	private Integer timeIncreaseSale;
	private Boolean adyenUseInstallments = false;
	private Boolean disableCaptcha = false;
	private String machineType;
	private String licenseKey;
	/**
	 * The true initializers here and on the next field do not survive a load. cargaConfiguracion
	 * sets both to false when their keys are absent.
	 */
	private Boolean logosPerCompany = true;
	private Boolean logoLicensePerCompany = true;
	/**
	 * Keeps 5 when start_day_hour is absent or not a valid integer.
	 */
	private Integer startDayHour=5;
	private Boolean itemizeTransactionTaxesInWeb = false;
	private S3SpaceConfiguration awsS3Report;
	private S3SpaceConfiguration awsS3File;
	/**
	 * Compared with the raw S3 values so that empty strings are skipped before parsing.
	 */
	private static final String EMPTY = "";
	private EciSettings eciSettings;
	private String defaultProtectionSettingsJson;
	private String[] webUrlReservedWords;
	private Boolean newTransactionProcess = false;
	/**
	 * Holds JSON text. When reports_configuration is absent it is filled with a built-in JSON that
	 * sets font, PDF encoding and embedding.
	 */
	private String reportsConfiguration;
	
	/**
	 * Private, so instances are only created inside getInstance.
	 */
	private ConfiguracionTicketing(){
	}
	
    /**
     * Returns the current configuration and reloads it when expired. Loading happens while holding
     * lock, so concurrent callers wait for a first load. During a reload, callers that see
     * cargandoConfiguracion skip the lock and receive instanciaOld. Callers that entered the lock
     * afterwards receive the new instance.
     */
    public static ConfiguracionTicketing getInstance() {    	
    	// Si se está cargando la configuración se devuelve la anterior instancia válida.
    	if(cargandoConfiguracion && instanciaOld != null) {
    		// Fast path without locking. It only applies once an earlier instance exists, so the
    		// very first load is never bypassed.
    		return instanciaOld;
    	}
    	
    	// Only decided inside the lock; the logging reinitialisation it triggers runs after the
    	// lock is released.
    	boolean reloadLogConfiguration = false;
		
    	synchronized (lock) {
    		//Primera carga de la aplicación
    		if(instancia == null) {
    			// The instance is loaded completely before it is published to instancia, so no
    			// caller sees a half-filled object.
    			ConfiguracionTicketing nueva = new ConfiguracionTicketing();
				nueva.cargaConfiguracion();
				instancia = nueva;
				// Next reload is due 120000 ms after this load finishes.
				caducidadConfiguracion = System.currentTimeMillis() + TIEMPO_CADUCIDAD_CONFIGURACION;

    		}  
    		//Caducidad normal
    		else if(caducidadConfiguracion < System.currentTimeMillis()) {
    			//Se mueve la instancia existente para seguir disponiendo de ella.
    			instanciaOld = instancia;
    			// instanciaOld is assigned before the flag is raised, so a caller that sees the
    			// flag finds a valid previous instance.
    			cargandoConfiguracion = true;
    			
    			// The three logging values are captured from the old map so they can be compared
    			// with the new ones after the reload.
    			String oldGelfServer = instanciaOld.parametros.get("log.gelf.server");
    			String oldGelfPort = instanciaOld.parametros.get("log.gelf.port");
    			String oldDisableLog4j = instanciaOld.parametros.get("log.disable_log4j");
    			
    			//Se crea la nueva instancia.
    			ConfiguracionTicketing nueva = new ConfiguracionTicketing();    
    			// Runs the database query and all parsing while lock is held; other callers either
    			// wait or take the fast path.
    			nueva.cargaConfiguracion();
    			instancia = nueva;
				caducidadConfiguracion = System.currentTimeMillis() + TIEMPO_CADUCIDAD_CONFIGURACION;
    			// Cleared after instancia is replaced, so from here on fast-path callers fall
    			// through to the lock and get the new instance.
    			cargandoConfiguracion = false;

    			//Ver si hay que recargar la configuración de los logs.
    			String gelfServer = instancia.parametros.get("log.gelf.server");
    			String gelfPort = instancia.parametros.get("log.gelf.port");
    			String disableLog4j = instancia.parametros.get("log.disable_log4j");

    			// Reload logging if any of server, port or disable flag changed. It also reloads
    			// when the active state disagrees with the server setting. Example: GELF active
    			// but log.gelf.server now empty gives true == true. GELF inactive but a server now
    			// set gives false == false.
    			if(!StringUtils.equals(gelfServer, oldGelfServer) || !StringUtils.equals(gelfPort, oldGelfPort) || !StringUtils.equals(disableLog4j, oldDisableLog4j) 
    					|| LogTicketing.isGelfActive() == (gelfServer==null || gelfServer.isEmpty())) {
    				reloadLogConfiguration = true;
    			}
    		}     		    		    		    		
    	}
    	
    	//La recarga de los logs se hace fuera del bloque sincronizado.
    	if(reloadLogConfiguration) {
			// Called outside the synchronized block so logging reinitialisation does not hold
			// lock.
			LogTicketing.initilize(null);
		}
    		    
    	// Returns instancia, which may be a newer instance if another thread reloaded after the
    	// lock was released.
    	return instancia;
    }
    
	/**
	 * Raw lookup in the current map. It goes through getInstance, so it can trigger a reload, and
	 * it returns null for an unknown key.
	 */
	public static String getParametroConfig(String parametro){
		return getInstance().parametros.get(parametro);
	}
	
    /**
     * Fills this new instance. The version is written first, then the DAO call, then fields are
     * derived from the map. Directories are created and the Redis host is pushed to JedisFactory
     * as side effects. Each optional value that fails to parse is logged and left at its default
     * or null, so a bad value never aborts the load.
     */
    private void cargaConfiguracion(){
    	final String LOG_METHOD_NAME = "cargaConfiguracion";     
   
    	//Se lee la versión desde el fichero de propiedades.
		setVersionFromFile();
		//Se consulta la base de datos.
		ConfiguracionDAO.cargaConfiguracionBaseDatos(parametros);
    	// Only the exact lowercase "true" enables these three flags. Keys read later use
    	// Boolean.parseBoolean, which ignores case, so "TRUE" is false here but true for
    	// url.use-cdn.
    	String desarrollo=parametros.get("es.desarrollo");
    	esDesarrollo= desarrollo!=null && "true".equals(desarrollo);
    	String isTest=parametros.get("is_test_environment");
    	isTestEnvironment= isTest!=null && "true".equals(isTest);
    	String fHttps=parametros.get("forzar.https");
    	forzarHttps = fHttps!=null && "true".equals(fHttps);
		// May be null. Every getter that joins it uses String.valueOf, so a missing value produces
		// paths starting with "null".
		directorioBase = parametros.get("directorio.archivos");
		localBaseFolder = parametros.get("local.base.folder");
		// Fixed subfolder names. Getters append them to directorioBase for writing and to
		// localBaseFolder for read-only access.
		directorioEventos = "/eventos";
		directorioRecintos = "/recintos";
		directorioEmpresas = "/empresas";
		directorioDefaultImages = "/default_images";
		directorioReplicas = "/replicas";
		directorioCsv = "/csv";
		directorioReciboOpenpayPaynet = "/openpay";
		directorioTicketsEci = "/eci/tickets";
		directorioCms = "/cms";
		temporalFolder = "/tmp";
		formatsDirectory = "/formatos";
		urlBase = parametros.get("url.base");
		urlDomainBackoffice= parametros.get("url.domain.backoffice");
		// Falls back to url.base when url.domain.backoffice is missing or empty.
		if(urlDomainBackoffice==null||urlDomainBackoffice.isEmpty())
			urlDomainBackoffice=urlBase;
		urlBaseWeb = parametros.get("url.base.web");
		urlBaseApi = parametros.get("url.base.api");
		urlBaseBackoffice = parametros.get("url.base.backoffice");
		urlBasePlanosBackoffice = new StringBuilder(String.valueOf(urlBaseBackoffice)).append("planos/").toString();
		urlBasePlanosWeb = new StringBuilder(String.valueOf(urlBaseWeb)).append("planos/").toString();
		if(urlBaseBackoffice!=null)
			pathCookiesBackoffice = urlBaseBackoffice.replaceAll("\\/+$", "");
		phoneCountryCodeDefault=parametros.get("country_code");
		hiddenMinutesInTimeToPurchase = parametros.get("hidden_minutes_in_time_to_purchase");
		googleRecaptchaApiKey = parametros.get("google_recaptcha_api_key");
		String useCdn=parametros.get("url.use-cdn");
		// url.use-cdn chooses between the CDN and the direct set of static URLs. A missing or
		// non-true value uses the direct set.
		if(useCdn!=null&&Boolean.parseBoolean(useCdn)){
			urlEstaticos=parametros.get("url.cdn.estaticos");
			urlEstaticosHttps=parametros.get("url.cdn.estaticos.https");
			urlEstaticosBackoffice=parametros.get("url.cdn.estaticos.backoffice");
			urlEstaticosHttpsBackoffice=parametros.get("url.cdn.estaticos.https.backoffice");
		}else{
			urlEstaticos = parametros.get("url.estaticos");
			urlEstaticosHttps = parametros.get("url.estaticos.https");
			urlEstaticosBackoffice = parametros.get("url.estaticos.backoffice");
			urlEstaticosHttpsBackoffice = parametros.get("url.estaticos.https.backoffice");
		}
		urlExternalStatic = parametros.get("url.external.static.content");
		
		// If either back-office static URL is missing or empty, both are replaced by the general
		// pair, so the HTTP and HTTPS values always come from the same source.
		if(urlEstaticosBackoffice==null||urlEstaticosHttpsBackoffice==null||
				urlEstaticosBackoffice.isEmpty()||urlEstaticosHttpsBackoffice.isEmpty()){
			urlEstaticosBackoffice=urlEstaticos;
			urlEstaticosHttpsBackoffice=urlEstaticosHttps;
		}
		urlPartner = parametros.get("url.partner");
		codigoUaAnalytics = parametros.get("codigo_ua_analytics");
		globalAnalyticsTracker = parametros.get("backoffice_global_analytics_tracker");
		backofficeAnalyticsTracker = parametros.get("backoffice_env_analytics_tracker");		
		reportsConfiguration = parametros.get("reports_configuration");
		// Only an absent key gets the built-in JSON; an empty string is kept as it is.
		if(reportsConfiguration == null) {
			reportsConfiguration =  "{  \"fontName\" : \"Arial\", \"pdfEncoding\" : \"Cp1252\", \"isPdfEmbedded\" : \"true\" }";
		}
		try{
			// Integer.valueOf throws for a missing or non-numeric value. The catch logs the error
			// and restores the default of 15.
			minutosReservaCompraInternet = Integer.valueOf(parametros.get("minutos_reserva_compra_internet"));
		}
		catch(Exception e){
			LogTicketing.log(
					Level.ERROR, 
					LOG_CLASS_NAME, 
					LOG_METHOD_NAME, 
					"Error in obtaining reservation time for internet", 
					LogTicketing.ActivityLog.TICKET_PRINTING, 
					null, 
					null, 
					null, 
					e, 
					null);
			
			minutosReservaCompraInternet = DEFAULT_MINUTOS_RESERVA_COMPRA_INTERNET;			
		}
				
		try{
			// Same pattern as above, with a default of 5.
			minutosReservaCompraTaquilla = Integer.valueOf(parametros.get("minutos_reserva_compra_taquilla"));
		}
		catch(Exception e){

			LogTicketing.log(
					Level.ERROR, 
					LOG_CLASS_NAME, 
					LOG_METHOD_NAME, 
					"Error in obtaining reservation time for boxoffice", 
					LogTicketing.ActivityLog.TICKET_PRINTING, 
					null, 
					null, 
					null, 
					e, 
					null);
			
			minutosReservaCompraTaquilla = DEFAULT_MINUTOS_RESERVA_COMPRA_TAQUILLA;			
		}
		
		try{
			// Same pattern as above, with a default of 1.
			idEmpresaAdministracion = Integer.valueOf(parametros.get("id_empresa_administracion"));
		}
		catch(Exception e){			
			LogTicketing.log(
					Level.ERROR, 
					LOG_CLASS_NAME, 
					LOG_METHOD_NAME, 
					"Error obtaining company administration id", 
					LogTicketing.ActivityLog.TICKET_PRINTING, 
					null, 
					null, 
					null, 
					e, 
					null);
			idEmpresaAdministracion = DEFAULT_ID_EMPRESA_ADMINISTRACION;			
		}
		
		// These three folders are created under directorioBase on every load when absent. The
		// result of mkdirs is not checked.
		File dirEvento=new File(getDirectorioEventos());
		if(!dirEvento.exists()) dirEvento.mkdirs();
		
		File dirRecinto=new File(getDirectorioRecintos());
		if(!dirRecinto.exists()) dirRecinto.mkdirs();
		
		File tmpFolder = new File(getTemporalFolder());
		if(!tmpFolder.exists()) tmpFolder.mkdirs();

		String sEntorno = parametros.get("entorno");
		// Entorno is resolved from the raw id. The same raw text is used for the folder below, so
		// a missing value gives "/entornos/null".
		entorno = Entorno.getEntornoFromId(sEntorno);
		nombreAplicacion = parametros.get("nombre_aplicacion");
		/** Construimos la ruta del entorno */
		environmentDirectory = new StringBuilder("/entornos/").append(sEntorno).toString();
		redisHost = parametros.get("redis_host");
		// A blank host is treated as missing, so whitespace alone leaves Redis inactive.
		if(redisHost != null && redisHost.trim().isEmpty())
			redisHost = null;
		
		
		if(redisHost==null)
			redisActive = false;
		else {
			redisActive= true;
			// Pushed to JedisFactory on each load where a host is set; nothing is pushed when
			// Redis is inactive.
			JedisFactory.setRedisHost(redisHost);
		}
		
		defaultCurrencyCode = parametros.get("default_currency_code");
		currencyExchangeSupplement = parametros.get("currency_exchange_supplement");
		if(currencyExchangeSupplement == null)
			currencyExchangeSupplement = DEFAULT_CURRENCY_EXCHANGE_RATE;
		zonaHorariaBase = parametros.get("zona_horaria_base");
		// Entries are separated by '#'. Example: "Europe/Madrid#America/Mexico_City" gives two
		// zones.
		String sZonasHorarias = parametros.get("zonas_horarias");
		this.zonasHorarias = null;
		if(sZonasHorarias != null && sZonasHorarias.length() > 0){
			zonasHorarias = sZonasHorarias.split("#");			
		}
		// A missing value, an empty value, or one such as "#" that splits into zero entries gives
		// a one-element array holding zonaHorariaBase, which may itself be null.
		if(zonasHorarias == null || zonasHorarias.length == 0){
			zonasHorarias = new String[1];
			zonasHorarias[0] = zonaHorariaBase;
		}
		/** Obtenemos el listado de campos obligatorios  del cliente que realiza la compra */
		datosObligatoriosComprador = MandatoryBuyerFieldsUtil.fromString(parametros.get("datos_comprador"));

		/** Obtenemos el nombre del host */
		try{
			// If the lookup fails, the error is logged and hostname stays null.
			hostname = InetAddress.getLocalHost().getHostName();
		}
		catch(Exception ex){
			LogTicketing.log(
					Level.ERROR, 
					LOG_CLASS_NAME, 
					LOG_METHOD_NAME, 
					"Error in obtaining hostname", 
					LogTicketing.ActivityLog.TICKET_PRINTING, 
					null, 
					null, 
					null, 
					ex, 
					null);
		}
		// servidor_principal is compared below with the local hostname.
		servidorPrincipal = parametros.get("servidor_principal");
		
		// True only when servidor_principal exactly equals the hostname, case-sensitive. A null
		// hostname always leaves it false.
		esServidorPrincipal = false;
		if (servidorPrincipal != null)
			if (servidorPrincipal.equals(hostname))
				esServidorPrincipal = true;
		
		String pCountdownReloadEventPage = parametros.get("countdown_reload_event_page");
		countdownReloadEventPage = pCountdownReloadEventPage != null && Boolean.parseBoolean(pCountdownReloadEventPage);
		
		String pEnvironmentHasSurveys = parametros.get("environment_has_surveys");
		environmentHasSurveys = pEnvironmentHasSurveys != null && Boolean.parseBoolean(pEnvironmentHasSurveys);
		
		String tokenTransValidationDateStr = parametros.get("token_trans_validation_date");
		if(tokenTransValidationDateStr != null){
			try {
				// Parsed with Constantes.ISO_DATETIME_FORMAT. The field stays null when the key is
				// absent or parsing fails; the failing value is included in the log text.
				tokenTransValidationDate = DateTime.parse(tokenTransValidationDateStr, Constantes.ISO_DATETIME_FORMAT);
			} catch (Exception e) {
				LogTicketing.log(
						Level.ERROR, 
						LOG_CLASS_NAME, 
						LOG_METHOD_NAME, 
						new StringBuilder("Can not parse date. Invalid value for parameter token_trans_validation_date: ").append(tokenTransValidationDateStr).toString(), 
						LogTicketing.ActivityLog.TICKET_PRINTING, 
						null, 
						null, 
						null, 
						e, 
						null);
			}
		}
		
		// Always 15; there is no configuration key for it.
		timeIncreaseSale = DEFAULT_TIME_INCREASE_SALE;
		
		// The key read is exactly "adyen_use_installents"; the flag is true only when parseBoolean
		// accepts its value.
		String pAdyenUseInstallments = parametros.get("adyen_use_installents");
		adyenUseInstallments = pAdyenUseInstallments != null && Boolean.parseBoolean(pAdyenUseInstallments);
		
		String pDisableCaptcha = parametros.get("disable_captcha");
		disableCaptcha = pDisableCaptcha != null && Boolean.parseBoolean(pDisableCaptcha);

		machineType = parametros.get("machine_type");

		licenseKey = parametros.get("license_key");
		
		// plogos is reused for the second logo key; each flag is false unless its own key parses
		// as true.
		String plogos = parametros.get("allow_companies_logo_change");
		logosPerCompany = plogos != null && Boolean.parseBoolean(plogos);

		plogos = parametros.get("allow_companies_license_logo_change");
		logoLicensePerCompany = plogos != null && Boolean.parseBoolean(plogos);

		try{
			
			String startDay = parametros.get("start_day_hour");
			
			// Overwritten only when start_day_hour is present and numeric; a parse error keeps the
			// previous value of 5.
			if (startDay!=null)
				startDayHour = Integer.valueOf(startDay);

		}catch(Exception e){
			
			LogTicketing.log(
					Level.ERROR, 
					LOG_CLASS_NAME, 
					LOG_METHOD_NAME, 
					"Error in obtaining start day hour ", 
					LogTicketing.ActivityLog.TICKET_PRINTING, 
					null, 
					null, 
					null, 
					e, 
					null);
		}
		
		String itemizeTransactionTaxes = parametros.get("web.itemize_transaction_taxes");
		itemizeTransactionTaxesInWeb = itemizeTransactionTaxes != null && Boolean.parseBoolean(itemizeTransactionTaxes);

		// One Gson parses both S3 settings. Each value is parsed only when it is non-null and
		// non-empty, and a parse error leaves that setting null.
		Gson json = new Gson();
		String urlFile = parametros.get("aws_s3_file");
		S3SpaceConfiguration spaceParamsFile = null;
		
		//Si encontramos parametro en bd, obtenemos un json y lo registramos en s3SpaceConfiguration
		if(!EMPTY.equals(urlFile) && urlFile!= null) {
			try {
				spaceParamsFile = 
					json.fromJson(parametros.get("aws_s3_file"), S3SpaceConfiguration.class);						
			} catch (Exception e) {
				LogTicketing.log(
						Level.ERROR, 
						LOG_CLASS_NAME, 
						LOG_METHOD_NAME, 
						"Error in obtaining a json of File", 
						LogTicketing.ActivityLog.TICKET_PRINTING, 
						null, 
						null, 
						null, 
						e, 
						null);
			}
		}
		
		String urlReport = parametros.get("aws_s3_report");
		S3SpaceConfiguration spaceParamsReport = null;
		//Si encontramos parametro en bd, obtenemos un json y lo registramos en s3SpaceConfiguration
		if(!EMPTY.equals(urlReport) && urlReport!= null) {
			try {
				spaceParamsReport = 
					json.fromJson(parametros.get("aws_s3_report"), S3SpaceConfiguration.class);						
			} catch (Exception e) {
				LogTicketing.log(
						Level.ERROR, 
						LOG_CLASS_NAME, 
						LOG_METHOD_NAME, 
						"Error in obtaining a json of Report", 
						LogTicketing.ActivityLog.TICKET_PRINTING, 
						null, 
						null, 
						null, 
						e, 
						null);
			}
		}
		
		// Both S3 settings are assigned only after both parse attempts, so each ends up as a
		// parsed object or null.
		awsS3Report = spaceParamsReport;
		awsS3File = spaceParamsFile;
		
		String eciSettingsJson = parametros.get(NombreParametrosConfiguracion.ECI_SETTINGS);
		if(eciSettingsJson != null && !eciSettingsJson.isEmpty()) {
			try{
				Gson gson = new GsonBuilder().create();
				// After parsing, recalculateUrls is called on the result. If parsing or that call
				// throws, the error is logged with the raw JSON and the field keeps whatever was
				// assigned before the throw.
				eciSettings = gson.fromJson(
						eciSettingsJson
						, EciSettings.class);
				eciSettings.recalculateUrls();
				
			}
			catch(Exception e){
				LogTicketing.log(Level.ERROR, LOG_CLASS_NAME,LOG_METHOD_NAME, "Wrong ECI settings", LogTicketing.ActivityLog.GENERIC, eciSettingsJson, null, null, e, null);
			}
		}
		// Stored as raw text; nothing parses it here.
		defaultProtectionSettingsJson = parametros.get("default_protection_settings");
		
		//Se obtiene el array json de palabras reservadas.
		String webUrlReservedWordsJson = parametros.get("web_url_reserved_words");
		if(webUrlReservedWordsJson!= null && !webUrlReservedWordsJson.isEmpty()) {
			try {
				// Parsed as a JSON array of strings through UtilTicketing.fromJson. The field
				// stays null when the key is absent, empty or unparsable.
				webUrlReservedWords = 
					(String[])UtilTicketing.fromJson(webUrlReservedWordsJson, String[].class);	
			} catch (Exception e) {
				LogTicketing.log(
						Level.ERROR, 
						LOG_CLASS_NAME, 
						LOG_METHOD_NAME, 
						"Error in obtaining a json of String about web url reserved words", 
						LogTicketing.ActivityLog.GENERIC, 
						webUrlReservedWordsJson, 
						null, 
						null, 
						e, 
						null);
			}
		}
		String pNewTransactionProcess = parametros.get("new_transaction_process");
		// False unless new_transaction_process parses as true.
		newTransactionProcess = pNewTransactionProcess != null && Boolean.parseBoolean(pNewTransactionProcess);
    }
    
    /**
     * version is null on every fresh instance, so the bundle is read on each load. A failure is
     * logged as a warning and the version becomes "-". The value is then stored in the map under
     * "version", so getListaParametros and getParametroConfig also return it.
     */
    private void setVersionFromFile() {
		if(version == null) {
			//Carga del fichero con la versión de ticketing.
			try{
				
				ResourceBundle rbParametros = ResourceBundle.getBundle(ARCHIVO_VERSION);
				version = rbParametros.getString(PROPIEDAD_VERSION);
				
			}catch(Exception e){
				LogTicketing.log(
						Level.WARN, 
						LOG_CLASS_NAME, 
						"cargaConfiguracionFichero", 
						"Error loading config file.", 
						LogTicketing.ActivityLog.TICKET_PRINTING, 
						null, 
						null, 
						null, 
						e, 
						null);
				
				version = "-";
			}
					
		}
		if(version != null)
			parametros.put("version", version);
    }
    
    //Métodos para el formateo de rutas
    public String getDirectorioFormaPago(Integer idEmpresa, Integer id_EmpresaFormaPago){    	
        // Example: base "/data", idEmpresa 3, id_EmpresaFormaPago 7 gives
        // "/data/empresas/3/empresaFormaPago/7/". The result always ends in '/' so a file name can
        // be appended.
        StringBuilder sB = new StringBuilder(getDirectorioEmpresas()).append('/').append(idEmpresa).append("/empresaFormaPago/");
        sB.append(id_EmpresaFormaPago).append('/');
        return sB.toString();
    }
    public String getImageFormaPago(Integer idEmpresa, Integer id_EmpresaFormaPago){
        // Appends the fixed file name logo_payment.png to the payment-method folder above.
        return new StringBuilder().append(getDirectorioFormaPago(idEmpresa, id_EmpresaFormaPago)).append("logo_payment.png").toString();
    }
    public String getDirectorioEmpresa(Integer idEmpresa){
        // Uses File.separator rather than '/', unlike the other company paths. On a system whose
        // separator is '\\' the result mixes both separators.
        return new StringBuilder(getDirectorioEmpresas()).append(File.separator).append(idEmpresa).append(File.separator).toString();
        
    }
    public String getImageReport(Integer idEmpresa){
        return new StringBuilder().append(getDirectorioEmpresa(idEmpresa)).append("logo_report.svg").toString();
    }
    
    /////////
    // LOGOS PER COMPANY
    
    public String getCompanyLogosFolder( Integer idEmpresa ) {
    	// Example: base "/data", idEmpresa 3 gives "/data/empresas/3/logos/". The logo getters
    	// below append fixed file names to it.
    	return new StringBuilder( getDirectorioEmpresas() ).append( '/' ).append( idEmpresa ).append( "/logos/" ).toString();
    }
    
    public String getLogo( Integer idEmpresa ) {
    	return new StringBuilder().append( getCompanyLogosFolder( idEmpresa ) ).append( "logo.svg" ).toString();
    }

    public String getLogoIco( Integer idEmpresa ) {
    	return new StringBuilder().append( getCompanyLogosFolder( idEmpresa ) ).append( "ico.png" ).toString();
    }

    public String getLogoIsotipo( Integer idEmpresa ) {
    	return new StringBuilder().append( getCompanyLogosFolder( idEmpresa ) ).append( "isotipo.svg" ).toString();
    }

    public String getLogoLicense( Integer idEmpresa ) {
    	return new StringBuilder().append( getCompanyLogosFolder( idEmpresa ) ).append( "license.svg" ).toString();
    }

    
    /////////////////
    // CMS
    // Los alimentamos con el directorio base de cms y el nombre de las diferentes carpetas.
    
    public String getComponentTypeFolder( String componentType ) {
    	
    	// Example: cms folder "/data/cms" and type "banner" give "/data/cms/banner". There is no
    	// trailing slash.
    	return new StringBuilder( getCmsFolder() ).append( '/' ).append( componentType ).toString();
    }

    
    /////////////////
    // GETTERS
    public TreeMap<String, String> getListaParametros(){
    	// Returns a sorted copy, so changes made by the caller do not reach the configuration map.
    	return new TreeMap<String, String> (parametros);
    }
    
    public Entorno getEntorno() {
    	return entorno;
    }        

    public String getNombreAplicacion() {
    	return nombreAplicacion;
    }    
    
	public String getDirectorioBase() {
		return directorioBase;
	}

	public String getROEventsFolder(){
		// The RO getters join localBaseFolder instead of directorioBase; a missing local base
		// gives paths starting with "null".
		return new StringBuilder(String.valueOf(localBaseFolder)).append(directorioEventos).toString();
	}

	public String getROVenuesFolder(){
		return new StringBuilder(String.valueOf(localBaseFolder)).append(directorioRecintos).toString();
	}

	public String getROEnterpriseFolder(){
		return new StringBuilder(String.valueOf(localBaseFolder)).append(directorioEmpresas).toString();
	}
	
	public String getROReplicationFolder(){
		return new StringBuilder(String.valueOf(localBaseFolder)).append(directorioReplicas).toString();
	}
	public String getROCsvFolder(){
		return new StringBuilder(String.valueOf(localBaseFolder)).append(directorioCsv).toString();
	}
	public String getROFolderReciboOpenpayPaynet(){
		return new StringBuilder(String.valueOf(localBaseFolder)).append(directorioReciboOpenpayPaynet).toString();
	}
	public String getROFolderTicketsEci(){
		return new StringBuilder(String.valueOf(localBaseFolder)).append(directorioTicketsEci).toString();
	}

	public String getDirectorioEventos(){
		// The non-RO getters join directorioBase. cargaConfiguracion uses these to create the
		// event and venue folders.
		return new StringBuilder(String.valueOf(directorioBase)).append(directorioEventos).toString();
	}
	
	public String getDirectorioRecintos(){
		return new StringBuilder(String.valueOf(directorioBase)).append(directorioRecintos).toString();
	}

	public String getDirectorioEmpresas(){
		return new StringBuilder(String.valueOf(directorioBase)).append(directorioEmpresas).toString();
	}

    public String getDirectorioDefaultImages() {
    	return new StringBuilder(String.valueOf(directorioBase)).append(directorioDefaultImages).toString();
    }
    
	public String getDirectorioReplicas() {
		return new StringBuilder(String.valueOf(directorioBase)).append(directorioReplicas).toString();
	}
	public String getDirectorioCsv() {
		return new StringBuilder(String.valueOf(directorioBase)).append(directorioCsv).toString();
	}
	
	/**Gets the directory with the pdf of Openpay's and Pn's barcode configured
	 * 
	 * @return Resources folder of pdf´s openpay 
	 */
	public String getDirectorioReciboOpenpayPaynet(){
		return new StringBuilder(String.valueOf(directorioBase)).append(directorioReciboOpenpayPaynet).toString();
	}
	
	public String getDirectorioTicketsEci(){
		return new StringBuilder(String.valueOf(directorioBase)).append(directorioTicketsEci).toString();
	}
	
	/**
	 * Ruta con enfoque de escritura (hacia local) del entorno.
	 *
	 * @return  {@code String} directory
	 */
    public String getEnvironmentDirectory() {
		// Builds the same string as getROEnvironmentFolder: both use directorioBase and
		// environmentDirectory.
		return new StringBuilder(String.valueOf(directorioBase)).append(environmentDirectory).toString();
	}
    
    /**
	 * Ruta con enfoque de lectura (desde local) del entorno.
	 *
	 * @return  {@code String} directory
	 */
	public String getROEnvironmentFolder(){
		return new StringBuilder(String.valueOf(directorioBase)).append(environmentDirectory).toString();
	}
    
    /**
     * Path (on file system) of directory where all cms entities will be saved. 
     * @return {@code String} directory
     */
    public String getCmsFolder() {
    	return new StringBuilder(String.valueOf(directorioBase)).append(directorioCms).toString();
    }
    
    /**
     * Path (on file system) of temporal directory  
     * @return {@code String} directory
     */
    private String getTemporalFolder() {
    	// Private; only used by cargaConfiguracion to create the temporary folder.
    	return new StringBuilder(String.valueOf(directorioBase)).append(temporalFolder).toString();
    }
    
    /**
     * Path for formats. 
     * 
     * @return {@code String} directory
     */
    public String getFormatsDirectory() {
    	return new StringBuilder(String.valueOf(directorioBase)).append(formatsDirectory).toString();
    }
    
	public String getUrlBase() {
		return urlBase;
	}

	public String getUrlBaseApi() {
		return urlBaseApi;
	}

	public String getUrlBaseWeb() {
		return urlBaseWeb;
	}

	public String getUrlBaseBackoffice() {
		return urlBaseBackoffice;
	}
	
	public String getPathCookiesBackoffice() {
		return pathCookiesBackoffice;
	}

	public String getUrlBasePlanosBackoffice() {
		return urlBasePlanosBackoffice;
	}

	public String getUrlBasePlanosWeb() {
		return urlBasePlanosWeb;
	}

	public String getUrlEstaticos() {
		return urlEstaticos;
	}

	public String getUrlEstaticosHttps() {
		return urlEstaticosHttps;
	}

	public String getUrlPartner() {
		return urlPartner;
	}

	public String getDefaultCurrencyCode(){
		return defaultCurrencyCode;
	}

	public String getCurrencyExchangeSupplement(){
		return currencyExchangeSupplement;
	}
	public String getZonaHorariaBase(){
		return zonaHorariaBase;
	}

	public String[] getZonasHorarias(){
		// Returns the internal array itself, so changes made by the caller affect this instance
		// until the next reload.
		return zonasHorarias;
	}

	public Integer getMinutosReservaCompraInternet(){
		return minutosReservaCompraInternet;
	}

	public Integer getMinutosReservaCompraTaquilla(){
		return minutosReservaCompraTaquilla;
	}
	
	public String getRutaAplicacionWeb(){
		return rutaAplicacionWeb;
	}
	
	public void setRutaAplicacionWeb(String rutaAplicacionWeb){
		// Setters change only the current instance. The next reload creates a new instance from
		// the database, so values stored this way are lost.
		this.rutaAplicacionWeb = rutaAplicacionWeb;
	}

	public String getCodigoUaAnalytics(){
		return codigoUaAnalytics;
	}
	
	public String getGlobalAnalyticsTracker() {
		return globalAnalyticsTracker;
	}
	
	public String getBackofficeAnalyticsTracker() {
		return backofficeAnalyticsTracker;
	}
	public Integer getIdEmpresaAdministracion(){
		return idEmpresaAdministracion;
	}	
	
	/**
	 * Returns the version of file ticketing_version
	 * @return {@code String} version
	 */
	public String getVersion(){
		return version;
	}
	
	public Boolean getEsDesarrollo(){
		return esDesarrollo;
	}
	
	public Boolean getIsTestEnvironment() {
		return isTestEnvironment;
	}

	public void setIsTestEnvironment(Boolean isTestEnvironment) {
		this.isTestEnvironment = isTestEnvironment;
	}

	public Boolean getForzarHttps(){
		return forzarHttps;
	}
	
	public void setForzarHttps(Boolean forzarHttps){
		this.forzarHttps = forzarHttps;
	}
	
	public String getHostname(){
		return hostname;
	}
	
	public String[] getDatosObligatoriosComprador(){
		return datosObligatoriosComprador;
	}

	public Boolean getEsServidorPrincipal() {
		return esServidorPrincipal;
	}
	
	public void setEsServidorPrincipal(Boolean esServidorPrincipal){
		this.esServidorPrincipal = esServidorPrincipal;
	}
	
	public String getServidorPrincipal() {
		return servidorPrincipal;
	}
	
	public void setServidorPrincipal(String servidorPrincipal) {
		this.servidorPrincipal = servidorPrincipal;
	}

	public String getPhoneCountryCodeDefault(){
		return phoneCountryCodeDefault;
	}

	public String getHiddenMinutesInTimeToPurchase(){
		return hiddenMinutesInTimeToPurchase;
	}

	public String getGoogleRecaptchaApiKey(){
		return googleRecaptchaApiKey;
	}
	

	public Boolean getRedisActive() {
		return redisActive;
	}
	
	public void setRedisActive(Boolean redisActive){
		// Changes only the flag; it does not touch the host already given to JedisFactory.
		this.redisActive = redisActive;
	}
	
	public String getRedisHost(){
		return redisHost;
	}

	/** Obtiene el directorio base local
	 * 
	 * @return directorio base local
	 */
	public String getLocalBaseFolder() {
		return localBaseFolder;
	}

	public Boolean getCountdownReloadEventPage() {
		return countdownReloadEventPage;
	}

	public String getUrlEstaticosBackoffice() {
		return urlEstaticosBackoffice;
	}

	public String getUrlEstaticosHttpsBackoffice() {
		return urlEstaticosHttpsBackoffice;
	}

	public String getUrlDomainBackoffice() {
		return urlDomainBackoffice;
	}

	public Boolean getEnvironmentHasSurveys() {
		return environmentHasSurveys;
	}
	public DateTime getTokenTransValidationDate() {
		return tokenTransValidationDate;
	}
	
	public Integer getTimeIncreaseSale() {
		// Always DEFAULT_TIME_INCREASE_SALE after a load.
		return timeIncreaseSale;
	}
	
	public Boolean getAdyenUseInstallments() {
		return adyenUseInstallments;
	}
	
	public Boolean getDisableCaptcha() {
		return disableCaptcha;
	}
	
	/**
	 * Get the configuration for generating printouts and reports
	 * @return {@code String} report environment
	 */
	public String getReportsConfiguration() {
		return reportsConfiguration;
	}
	
	/**
	 * Set the configuration for generating printouts and reports
	 * @param  jasperEnviromentParamenters configuration for printouts and reports
	 */
	public void setReportsConfiguration(String jasperEnviromentParamenters) {
		// Replaces the JSON chosen during load until the next reload.
		this.reportsConfiguration= jasperEnviromentParamenters;
		
	}
	
	public String getMachineType(){
		return this.machineType;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public Boolean getLogosPerCompany() {
		return logosPerCompany;
	}

	public Boolean getLogoLicensePerCompany() {
		return logoLicensePerCompany;
	}

	public Integer getStartDayHour() {
		return startDayHour;
	}

	/**
	 * Indica si se desglosan los importes de las transacciones en la web.
	 * @return {@code Boolean} desglose activo
	 */
	public Boolean getItemizeTransactionTaxesInWeb() {
		return itemizeTransactionTaxesInWeb;
	}
	
	public S3SpaceConfiguration getAwsS3Report() {
		return awsS3Report;
	}
	
	public void setAwsS3Report(S3SpaceConfiguration awsS3Report) {
		this.awsS3Report = awsS3Report;
	}
	
	public S3SpaceConfiguration getAwsS3File() {
		return awsS3File;
	}
	
	public void setAwsS3File(S3SpaceConfiguration awsS3File) {
		this.awsS3File = awsS3File;
	}
	
	public EciSettings getEciSettings(){
		// Null when ECI settings are absent or failed to parse.
		return eciSettings;
	}
	
	public String getDefaultProtectionSettingsJson(){
		return defaultProtectionSettingsJson;
	}
	
	public void setDefaulProtectionSettingsJson(String defaultProtectionSettingsJson){
		this.defaultProtectionSettingsJson = defaultProtectionSettingsJson;
	}
	
	public String[] getWebUrlReservedWords() {
		// Returns the internal array; it is null when the reserved words are absent or invalid.
		return webUrlReservedWords;
	}
	
	public void setWebUrlReservedWords(String[] webUrlReservedWords) {
		this.webUrlReservedWords = webUrlReservedWords;
	}
	
	public String getUrlExternalStatic() {
		return urlExternalStatic;
	}
	
	public void setUrlExternalStatic(String urlExternalStatic) {
		this.urlExternalStatic = urlExternalStatic;
	}
	
	public Boolean getNewTransactionProcess(){
		return newTransactionProcess;
	}
	
	public void setNewTransactionProcess(Boolean newTransactionProcess) {
		this.newTransactionProcess = newTransactionProcess;
	}

}
