/*
 * Builds unsaved sale payment records and sends card charges and refunds through the Mercado Pago
 * SDK. Both static calls hold a lock on the SDK class while they set the seller's access token
 * from the payment method's second key, build the resource, log it and save it. SDK errors are
 * turned into PagoException with distinct error codes. crearNuevoPago talks to no gateway; it only
 * prepares the local record.
 */
package es.caldevel.util.pago;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.mercadopago.MercadoPago;
import com.mercadopago.exceptions.MPConfException;
import com.mercadopago.exceptions.MPExceptionV1;
import com.mercadopago.resources.Payment;
import com.mercadopago.resources.Refund;
import com.mercadopago.resources.datastructures.payment.Payer;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.datos.Venta;
import es.caldevel.exceptions.ErrorCode;
import es.caldevel.util.Constantes;
import es.caldevel.util.LogTicketing;
import es.caldevel.util.UtilTicketing;

import java.math.BigDecimal;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;

public final class MercadoPagoUtil extends PagoBase implements PagoInterface {

	private static final String LOG_CLASS_NAME = "MercadoPagoUtil";
	public final static String TOPIC_PAYMENT = "payment";
	public final static String TOPIC_AUTHORIZED_PAYMENT = "authorized_payment";
	public final static String TOPIC_MERCHANT_ORDERS = "merchant_orders";
	public final static String TOPIC_PREAPPROVAL = "preapproval";
	public final static String PAYMENT_STATUS_ACCEPTED = "approved";
	public final static String PAYMENT_STATUS_REJECTED = "rejected";
	public final static String PAYMENT_STATUS_PENDING = "pending";

	/**
	 * Fills in a local record in the starting state, copying the merchant data from the payment
	 * method. The card reference and authorization are left null at this stage, and the record is
	 * flagged as modified.
	 */
	@Override
	public PagoVenta crearNuevoPago(final Integer idVenta, final Integer nSeq, final BigDecimal importe, final FormaPagoEmpresa formaPagoMercadoPago, final Integer idUsuario) {

		PagoVenta pv = new PagoVenta();
		pv.setFecha(DateTime.now());
		pv.setImporte(importe);
		pv.setIdEstadoPago(EstadoPago.INICIANDO_PAGO.getIdEstadoPago());
		pv.setIdEmpresaFormaPago(formaPagoMercadoPago.getIdEmpresaFormaPago());
		pv.setIdFormaPago(formaPagoMercadoPago.getIdFormaPago());
		pv.setNumComercio(formaPagoMercadoPago.getNumComercio());
		pv.setRefPagoTarjeta(null);
		pv.setAutorizacion(null);
		pv.setIdUsuario(idUsuario);
		pv.setIdVenta(idVenta);
		pv.setnSeq(nSeq);
		pv.setModificado(true);
		// The string form is printed from the same instant set as the date, so the two fields
		// always agree.
		pv.setFechaStr(Constantes.ISO_DATETIME_FORMAT.print(pv.getFecha()));
		return pv;
	}

	public static Payment realizarPago(final Venta venta, final PagoVenta pago,
			final Comprador comprador, final FormaPagoEmpresa fpe) throws PagoException {
		
		// The access token is global SDK state. Without this lock, a concurrent call could replace
		// the token between setting it and saving, and the charge would go to the other seller's
		// account.
		synchronized (MercadoPago.SDK.class) {
		// Inicializamos el SDK de MercadoPago con el AcccessToken del vendedor
		// Real o de test
		try {
			MercadoPago.SDK.setAccessToken(fpe.getClave2());
		} catch (MPConfException e) {
			throw new PagoException(ErrorCode.ERR_GL_INVALID_PARAMETERS, e);
		}
		
		// Realizamos el pago
		Integer numCuotas = pago.getNumCuotas();

		// NUMERO DE CUOTAS, si no lo establecemos, es una sola cuota
		if (numCuotas == null) {
			// A null instalment count means a single payment.
			numCuotas = 1;
		}
		
		// Obtenemos un external_reference para cada pago, en funcion de idVenta y una cadena aleatoria
		// El idVenta ocupa 9 caracteres, rellenado con ceros a la izquierda
		String sIdVenta = "000000000"+venta.getIdVenta().toString();
		// The last nine characters are kept. For example, an idVenta of 1234 gives "000001234".
		sIdVenta = sIdVenta.substring(sIdVenta.length()-9);

		String randomString = UtilTicketing.getCadenaAlfanumAleatoria("", 5);
		// La letra 'n' se reserva como separador en el externalReference
		randomString = randomString.replaceAll("n", "N");
		// The result is the nine-digit id, then 'n', then five random characters, fifteen in all.
		// Digits never contain 'n', and the suffix has had its lowercase 'n' replaced, so the
		// first 'n' always splits the id from the suffix.
		String externalReference = sIdVenta + 'n' + randomString;
		
		// The amount is passed as a float because the SDK setter takes one. The card token comes
		// from the second card reference field.
		Payment payment = new Payment()
		.setTransactionAmount(pago.getImporte().floatValue())
		.setToken(pago.getRefPagoTarjeta2())
		.setDescription("Tickets " + venta.getLocalizador())
		.setExternalReference(externalReference)
		.setInstallments(numCuotas)
		.setPaymentMethodId(pago.getTipoTarjeta())
		.setPayer(new Payer().setEmail(comprador.getEmail()));
		
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "realizarPago", "External reference: " + externalReference, LogTicketing.ActivityLog.PAYMENT, null, null, null, 
				comprador, venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		
		try {
			// save returns the payment as updated by the gateway, including its status and
			// authorization code, which the next log records.
			payment = payment.save();
		} catch (MPExceptionV1 e) {
			// Every SDK failure during the charge is reported as a denied payment.
			throw new PagoException(ErrorCode.ERR_PAY_DENIED, e);
		}
				
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "realizarPago", "Resultado: " + payment.getStatus() + " / " + payment.getAuthorizationCode(), LogTicketing.ActivityLog.PAYMENT,
				(payment.getLastApiResponse() != null) ? payment.getLastApiResponse().getStringResponse() : null, null, null, 
				comprador, venta, pago, null, Maps.newHashMap(ImmutableMap.of("_order_id", pago.getIdVenta())));
		
		return payment;
		}
	}
	
	public static String devolverPago(final FormaPagoEmpresa fpe, final BigDecimal importe, final String id) throws PagoException {

		synchronized (MercadoPago.SDK.class) {
		// Inicializamos el SDK de MercadoPago con el AcccessToken del vendedor
		// Real o de test
		try {
			// The refund uses the same key as the charge, so it must be the payment method of the
			// original payment.
			MercadoPago.SDK.setAccessToken(fpe.getClave2());
		} catch (MPConfException e) {
			throw new PagoException(ErrorCode.ERR_GL_INVALID_PARAMETERS, e);
		}
		Refund refund = new Refund();
		refund.setPaymentId(id);
		refund.setAmount(importe.floatValue());
		LogTicketing.log(Level.INFO, LOG_CLASS_NAME, "devolverPago", new StringBuilder("ID: ").append(id).append(" - ")
				.append(refund.toString()).toString(), LogTicketing.ActivityLog.PAYMENT, null, null, null,
				null, null);
		try {
			refund.save();
		} catch (MPExceptionV1 e) {
			throw new PagoException(ErrorCode.ERR_PAY_REFUND, e);
		}
		// The id is the one assigned to the refund when it was saved.
		return refund.getId();
		}
	}

	/**
	 * Nothing needs preparing because each call sets its token itself.
	 */
	@Override
	public void inicializa() throws Exception {
	}
}
