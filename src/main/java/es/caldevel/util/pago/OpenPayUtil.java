/*
 * Connects ticketing sales with the Openpay payment service by registering buyers as Openpay
 * customers, creating card and store (Paynet) charges, refunding charges, and fetching Paynet
 * receipt PDFs into a local cache. Instance methods that call the service go through the
 * OpenpayAPI client passed to the constructor, so an object made with the no-argument constructor
 * has no client to call. Each public charge method first creates an Openpay customer from the
 * buyer, then hands it to a private overload that normalises the amount and sends the charge.
 * Openpay service errors are logged and turned into a null result instead of being thrown. The
 * static refund and receipt helpers build their own client or read configuration themselves.
 */
package es.caldevel.util.pago;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.CompradorFacturacion;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.Constantes;
import es.caldevel.util.FilesUtil;
import es.caldevel.util.LogTicketing;

import java.io.File;
import java.math.BigDecimal;
import java.text.DecimalFormat;

import mx.openpay.client.Address;
import mx.openpay.client.Card;
import mx.openpay.client.Charge;
import mx.openpay.client.Customer;
import mx.openpay.client.core.OpenpayAPI;
import mx.openpay.client.core.requests.transactions.CreateCardChargeParams;
import mx.openpay.client.core.requests.transactions.CreateStoreChargeParams;
import mx.openpay.client.core.requests.transactions.RefundParams;
import mx.openpay.client.exceptions.OpenpayServiceException;
import mx.openpay.client.exceptions.ServiceUnavailableException;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;

public class OpenPayUtil extends PagoBase implements PagoInterface {

	/**
	 * Class tag passed as the second argument of every log call in this class.
	 */
	private static final String LOG_CLASS_NAME = "OpenPayUtil";

	/**
	 * Openpay client used by every call to the service; it stays null when the no-argument
	 * constructor is used.
	 */
	private OpenpayAPI api;

	/**
	 * Path segment placed between the configured receipt base URL and the merchant id when
	 * building the receipt download address.
	 */
	private static final String PAYNET_PDF = "paynet-pdf";

	public static final String SEPARADOR_IDVENTA_NSEQ="N";

	public OpenPayUtil(){
	}
	
	public OpenPayUtil (OpenpayAPI sApi) {
		this.api = sApi;
	}

	/* (non-Javadoc)
	 * @see es.caldevel.util.pago.PagoInterface#crearNuevoPago(java.lang.Integer, java.lang.Integer, java.math.BigDecimal, es.caldevel.datos.FormaPagoEmpresa, java.lang.Integer)
	 */
	@Override
	public PagoVenta crearNuevoPago (Integer idVenta, Integer nSeq, BigDecimal importe, FormaPagoEmpresa formaPago, Integer idUsuario) {
		
		PagoVenta pv = new PagoVenta();
		pv.setFecha(DateTime.now());
		pv.setImporte(importe);
		pv.setIdEstadoPago(EstadoPago.INICIANDO_PAGO.getIdEstadoPago());
		pv.setIdEmpresaFormaPago(formaPago.getIdEmpresaFormaPago());
		pv.setIdFormaPago(formaPago.getIdFormaPago());
		pv.setNumComercio(formaPago.getNumComercio());
		pv.setTerminal(formaPago.getTerminal());
		pv.setRefPagoTarjeta(null);  // no hay aún referencia de pago
		pv.setAutorizacion(null);  // no hay autorización aún
		pv.setIdUsuario(idUsuario);
		String sIdVenta = "000000000" + idVenta.toString();
		sIdVenta = sIdVenta.substring(sIdVenta.length() - 9);
		pv.setIdVenta(idVenta);
		pv.setnSeq(null);
		pv.setModificado(Boolean.TRUE);
		pv.setFechaStr(Constantes.ISO_DATETIME_FORMAT.print(pv.getFecha()));
		return pv;
	}
	
	/**
	 * Registers a customer with fixed sample name, contact and Mexican address data, returning the
	 * created customer, or null after logging if the service rejects the request or is
	 * unavailable.
	 */
	public Customer testCreacionCliente() {
		Address address = new Address()
		        .line1("Calle Morelos #12 - 11")
		        .line2("Colonia Centro")
		        .line3("Cuauht\u00e9moc")
		        .city("Distrito Federal")
		        .postalCode("12345")
		        .state("Queretaro")
		        .countryCode("MX");
		
		try {
		    Customer customer = api.customers().create(new Customer()
		            .name("John")
		            .lastName("Doe")
		            .email("johndoe@example.com")
		            .phoneNumber("554-170-3567")
		            .address(address));
		    return customer;
		} catch (OpenpayServiceException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "testCreacionCliente",
					"OpenpayServiceException. Error creating a test client.", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, e, null);
		} catch (ServiceUnavailableException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "testCreacionCliente",
					"ServiceUnavailableException. Error creating a test client.", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, e, null);
		}
		return null;
	}
	
	/**
	 * Sends a fixed 200.0 card charge for the given customer id using a sample card and order id,
	 * returning null after logging on service errors.
	 */
	public Charge testCargoTarjeta(String customer) {
		Card card = new Card()
				.cardNumber("5555555555554444")
				.holderName("Juan P\u00e9rez Nu\u00f1ez")
				.cvv2("422")
				.expirationMonth(9)
				.expirationYear(20);
		// A card built locally has no token unless one was set on it, so the fixed fallback token
		// keeps cardId from being null.
		String token = card.getTokenId();
		if (token == null) {
			token = "456";
		}
		
		try {
			Charge charge = api.charges().create(customer, new CreateCardChargeParams()
					.description("Service charge")
					.amount(BigDecimal.valueOf(200.0))
					.orderId("Charge0001")
					.card(card)
					.deviceSessionId("123")
					.cardId(token));
			return charge;
		} catch(OpenpayServiceException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "testCargoTarjeta",
					"OpenpayServiceException. Error creating a test charge", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, e, null);
		} catch(ServiceUnavailableException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "testCargoTarjeta",
					"ServiceUnavailableException. Error creating a test charge.", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, e, null);
		}
		return null;
	}
	
	/**
	 * Sends a fixed 100.0 store charge for the given customer and returns the charge, or null if a
	 * service error was logged.
	 */
	public Charge testCargoEnTienda(Customer customer) {
		Charge charge = null;
		try {
			charge = api.charges().create(new CreateStoreChargeParams()
					.customer(customer)
					.description("Cargo a tienda")
					.amount(BigDecimal.valueOf(100.0)));
		} catch (OpenpayServiceException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "testCargoEnTienda",
					"OpenpayServiceException. Error creating a charge in test store.", LogTicketing.ActivityLog.PAYMENT,
					customer.toString(), null, null, e, null);
		} catch (ServiceUnavailableException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "testCargoEnTienda",
					"ServiceUnavailableException. Error creating a charge in test store.", LogTicketing.ActivityLog.PAYMENT,
					customer.toString(), null, null, e, null);
		}
		return charge;
	}
	
	/**
	 * Creates an Openpay customer from a buyer and returns it; a null buyer gives null without
	 * calling the service, and a service error is logged with the buyer id and also gives null.
	 */
	public Customer creacionCliente(Comprador comprador) {
		if (comprador == null) {
			return null;
		} 
		Address address = null;
		// Only the first billing record is used; with no billing data the customer is sent with a
		// null address.
		if ((comprador.getDatosFacturacion() != null) && (comprador.getDatosFacturacion().length >0)) {
			CompradorFacturacion datosFacturacion = comprador.getDatosFacturacion()[0];
			address = new Address()
						.line1(datosFacturacion.getDireccion())
			            .line2(datosFacturacion.getPoblacion())
			            .line3(datosFacturacion.getProvincia())
			            .city(datosFacturacion.getProvincia())
			            .postalCode(datosFacturacion.getCp())
			            .state(datosFacturacion.getDistrito())
			            .countryCode("MX");
		}
		try {
			Customer customer = api.customers().create(new Customer()
												     .name(comprador.getNombre())
												     .lastName(comprador.getApellidos())
												     .email(comprador.getEmail())
												     .phoneNumber(comprador.getTelefono())
												     .address(address)
												     .requiresAccount(Boolean.FALSE));
			
			return customer;
		    
		} catch (OpenpayServiceException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "creacionCliente",
					"OpenpayServiceException. Error creating a client.", LogTicketing.ActivityLog.PAYMENT, null, null, null, comprador,null, null, e,
				    Maps.newHashMap(ImmutableMap.of("_buyer_id", comprador.getIdComprador())));
			
		} catch (ServiceUnavailableException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "creacionCliente",
					"[ServiceUnavailableException. Error creating a client.", LogTicketing.ActivityLog.PAYMENT, null, null, null, comprador,null, null, e,
				    Maps.newHashMap(ImmutableMap.of("_buyer_id", comprador.getIdComprador())));
			
		} 
		return null;
	}
	
	/**
	 * Same customer creation as creacionCliente, without the account flag, but returns only the
	 * new customer's id. Besides the two service exceptions it also logs and swallows any other
	 * exception, so every failure path ends in null.
	 */
	public String creaIdentificadorCliente(Comprador comprador) {
		if (comprador == null) {
			return null;
		}
		Address address = null;
		if ((comprador.getDatosFacturacion() != null) && (comprador.getDatosFacturacion().length > 0)) {
			CompradorFacturacion datosFacturacion = comprador.getDatosFacturacion()[0];
			address = new Address()
						.line1(datosFacturacion.getDireccion())
			            .line2(datosFacturacion.getPoblacion())
			            .line3(datosFacturacion.getProvincia())
			            .city(datosFacturacion.getProvincia())
			            .postalCode(datosFacturacion.getCp())
			            .state(datosFacturacion.getDistrito())
			            .countryCode("MX");
		}
		try {
			Customer customer= api.customers().create(new Customer()
											     .name(comprador.getNombre())
											     .lastName(comprador.getApellidos())
											     .email(comprador.getEmail())
											     .phoneNumber(comprador.getTelefono())
											     .address(address));
			if (customer == null) {
				return null;
			}
			return customer.getId();
					
		} catch (OpenpayServiceException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "creaIdentificadorCliente",
					"OpenpayServiceException. Error creating the identifier of a client.", LogTicketing.ActivityLog.PAYMENT, null, null, null, comprador,null, null, e,
				    Maps.newHashMap(ImmutableMap.of("_buyer_id", comprador.getIdComprador())));
		} catch (ServiceUnavailableException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "creaIdentificadorCliente",
					"ServiceUnavailableException. Error creating the identifier of a client.", LogTicketing.ActivityLog.PAYMENT, null, null, null, comprador,null, null, e,
				    Maps.newHashMap(ImmutableMap.of("_buyer_id", comprador.getIdComprador())));
		
		} catch (Exception e){
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "creaIdentificadorCliente",
					"Exception Error creating the identifier of a client.", LogTicketing.ActivityLog.PAYMENT, null, null, null, comprador,null, null, e,
				    Maps.newHashMap(ImmutableMap.of("_buyer_id", comprador.getIdComprador())));
		}
		return null;
	}
	
	/**
	 * Registers the buyer as a customer and then creates a store charge for it, so each call
	 * creates a new Openpay customer.
	 */
	public Charge cargoATienda(String descripcion, BigDecimal importe, String order, Comprador comprador, DateTime tiempoLiberacionReserva) {
		Customer cliente = creacionCliente(comprador);
		return cargoATienda(descripcion, importe, order, cliente, tiempoLiberacionReserva);
		
	}
	
	/**
	 * The due date comes from tiempoLiberacionReserva, which must not be null: toDate() on null
	 * throws a NullPointerException that none of these catch blocks handle.
	 */
	private Charge cargoATienda(String descripcion, BigDecimal importe, String order, Customer cliente, DateTime tiempoLiberacionReserva) {
		// Rounds the amount to two decimals with DecimalFormat's default half-even mode and
		// replaces a locale comma with a dot so Double.valueOf can parse it. For example 12.345
		// becomes "12.34", and 0.5 becomes ".50", which parses to 0.5 because the pattern has no
		// required integer digit.
		DecimalFormat df = new DecimalFormat("#.00");
		Double importeFormateado = Double.valueOf(df.format(importe).replace(",", "."));
		Charge charge = null;
		try { 
			charge = api.charges().create(new CreateStoreChargeParams()
										.customer(cliente)
										.description(descripcion)
										.amount(BigDecimal.valueOf(importeFormateado))
										.orderId(order)
										.dueDate(tiempoLiberacionReserva.toDate()));
			return charge;
		} catch (OpenpayServiceException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "cargoATienda",
					"OpenpayServiceException. Error generating a store charge.", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, e, null);
		} catch (ServiceUnavailableException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "cargoATienda",
					"ServiceUnavailableException. Error generating a store charge.", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, e, null);
		}
		return charge;
	}
	
	/**
	 * Registers the buyer as a customer and then charges a card for it, so each call creates a new
	 * Openpay customer.
	 */
	public Charge cargeOnCard(String descripcion, BigDecimal importe, String order, Comprador comprador, String token, String deviceDataId) {
		Customer cliente = creacionCliente(comprador);
		return cargeOnCard(descripcion, importe, order, cliente, token, deviceDataId);		
	}
	
	
	/**
	 * Card charge whose card is named by the token and whose anti-fraud device session is
	 * deviceDataId; the amount goes through the same two-decimal normalisation as the store
	 * charge.
	 */
	private Charge cargeOnCard(String descripcion, BigDecimal importe, String order, Customer cliente, String token, String deviceDataId) {
		DecimalFormat df = new DecimalFormat("#.00");
		Double importeFormateado = Double.valueOf(df.format(importe).replace(",", "."));
		Charge charge = null;
		try { 
			charge = api.charges().create(new CreateCardChargeParams()
											.customer(cliente)
											.cardId(token)
											.deviceSessionId(deviceDataId)
											.description(descripcion)
											.amount(BigDecimal.valueOf(importeFormateado))
											.orderId(order));
			return charge;
		} catch (OpenpayServiceException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "cargeOnCard",
					"OpenpayServiceException. Error generating a card charge.", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, e, null);
		} catch (ServiceUnavailableException e) {
			LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "cargeOnCard",
					"ServiceUnavailableException. Error generating a card charge.", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, e, null);

		}
		return charge;
	}
	
	/**
	 * Builds a client from the configured Openpay URL with the payment form's key and commerce
	 * number, refunds the charge stored in refPagoTarjeta2 for the full payment amount, and
	 * records the outcome on the same payment object it returns.
	 */
	public static PagoVenta refundOpenPayPayment(Venta venta, PagoVenta pago, FormaPagoEmpresa empresaFormaPago) {
		
		OpenpayAPI api =  new OpenpayAPI(ConfiguracionTicketing.getParametroConfig("openpay_url"), empresaFormaPago.getClave1(), empresaFormaPago.getNumComercio());
		OpenPayUtil openPay = new OpenPayUtil(api);
		String description = "Cancel locator " + venta.getLocalizador();
		Charge refund = openPay.refund(pago.getRefPagoTarjeta2(), pago.getImporte(), description);
		// The payment is marked as a failed cancellation first and moved to a successful one only
		// when a refund came back with status "completed". A null refund or any other status keeps
		// the failure state.
		pago.setIdEstadoPago(EstadoPago.ANULACION_KO.getIdEstadoPago());
		if ( (refund != null) && (refund.getStatus().equals("completed")) ) {
			pago.setAutorizacion(refund.getAuthorization());
			// On success the refund's own id replaces the original charge reference.
			pago.setRefPagoTarjeta2(refund.getId());
			pago.setIdEstadoPago(EstadoPago.ANULACION_OK.getIdEstadoPago());
		}
		return pago;
	}
	
	/**
	 * Asks Openpay to refund the charge with the given id, returning the refund charge or null
	 * when a service error was logged. The amount must not be null, because it is negated before
	 * any request is made.
	 */
	public Charge refund(String id, BigDecimal amount, String description) {
	   RefundParams request = new RefundParams();
	   request.chargeId(id);
	   request.description(description);
	   request.amount(amount.negate());
	   Charge charge =  null;
	   try {
		   charge = api.charges().refund(request);
	   } catch ( OpenpayServiceException e ) {
		   LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "refund",
					"OpenpayServiceException. Error generating a refund payment.", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, e, null);
	   } catch (ServiceUnavailableException  e ) {
		   LogTicketing.log(Level.ERROR, LOG_CLASS_NAME, "refund",
					"ServiceUnavailableException. Error generating a refund payment.", LogTicketing.ActivityLog.PAYMENT,
					null, null, null, e, null);
	   }
	   return charge;
	}
	
	/**
	 * Returns the public URL of a Paynet receipt PDF stored under the company's folder,
	 * downloading it from Openpay only when no file with that name exists yet. For example,
	 * company 7, merchant "m1" and reference "r9" give "m1_r9.pdf" in "<receipt dir>/7". The
	 * returned URL is built the same way whether or not the download produced the file.
	 */
	public static String getUrlRecibo(String reference, String mechandId, Integer idEmpresa) {
		ConfiguracionTicketing config = ConfiguracionTicketing.getInstance();
		String strDirectorio = config.getDirectorioReciboOpenpayPaynet() + "/" + idEmpresa.intValue();
		String nombreFichero = mechandId + "_" + reference + ".pdf";
		File directorio = new File(strDirectorio);		
		// Creates the company folder on first use so the download has somewhere to write.
		if (!directorio.exists()) {
			directorio.mkdirs();
		}
		File file = new File(directorio, nombreFichero);
		if (!file.exists()) {
			String urlArchivo = getUrlDescargaRecibo(reference, mechandId);
			FilesUtil.descargaArchivo(urlArchivo, strDirectorio, nombreFichero);
			
		}
		String url = null;
		// Joins the static base URL, the web base path, "openpay" and the company id, mirroring
		// the local folder layout under the receipt directory.
		url = config.getUrlEstaticos() + config.getUrlBaseWeb() + "openpay" + "/"+ idEmpresa.intValue() + "/" + nombreFichero;
		return url;	
	}

	/**
	 * Builds the download address as configured receipt base, then "/paynet-pdf/", merchant id and
	 * reference.
	 */
	private static String getUrlDescargaRecibo(String reference, String mechandId) {
		String url = ConfiguracionTicketing.getParametroConfig("openpay_url_recibo")
							  + "/" + PAYNET_PDF + "/" + mechandId + "/" + reference;
		return url;
	}

	/**
	 * Does nothing, because the Openpay client is supplied through the constructor.
	 */
	@Override
	public void inicializa() throws Exception {
	}
}
