/*
 * Wraps the PayPal REST SDK for ticket payments: it creates a "sale" payment with return and
 * cancel URLs, executes it once the buyer has approved it, refunds a sale, gets an OAuth access
 * token and pulls out the approval link. Each remote call builds its own APIContext, using the
 * company payment method's commerce number as client id, its first key as secret, and a mode read
 * from configuration. Amounts are formatted by one shared en-US formatter with exactly two
 * decimals and no grouping. crearNuevoPago only builds a local PagoVenta record in its starting
 * state and makes no remote call.
 */
package es.caldevel.util.pago;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.paypal.api.payments.Amount;
import com.paypal.api.payments.Details;
import com.paypal.api.payments.Links;
import com.paypal.api.payments.Payer;
import com.paypal.api.payments.Payment;
import com.paypal.api.payments.PaymentExecution;
import com.paypal.api.payments.RedirectUrls;
import com.paypal.api.payments.RefundRequest;
import com.paypal.api.payments.Sale;
import com.paypal.api.payments.Transaction;
import com.paypal.base.rest.APIContext;
import com.paypal.base.rest.OAuthTokenCredential;
import com.paypal.base.rest.PayPalRESTException;

import es.caldevel.datos.EstadoPago;
import es.caldevel.datos.FormaPagoEmpresa;
import es.caldevel.datos.PagoVenta;
import es.caldevel.util.ConfiguracionTicketing;
import es.caldevel.util.Constantes;
import es.caldevel.util.LogTicketing;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.logging.log4j.Level;
import org.joda.time.DateTime;

public final class PaypalUtil extends PagoBase implements PagoInterface {
   private static final String LOG_CLASS_NAME = "PaypalUtil";
   /**
    * Compared case-insensitively with modoPago in crearPagoPaypal, so changing it through the
    * setter changes which mode sends a payment to PayPal.
    */
   private static String PAYPAL = "paypal";
   private static String PAYPAL_CREDIT_CARD = "credit_card";
   
   private static String PAYMENT_INTENT_SALE="sale";
   
   
   /**
    * The en-US locale gives a dot decimal separator, and the static block sets two fixed decimals
    * with no grouping, so 1500.5 formats as "1500.50".
    */
   private static NumberFormat FORMATO_MONEDA_PAYPAL = NumberFormat.getInstance(new Locale("en","US"));
   private static String IMPORTE_CERO_PAYPAL;
   
   static {
       FORMATO_MONEDA_PAYPAL.setMaximumFractionDigits(2);
       FORMATO_MONEDA_PAYPAL.setMinimumFractionDigits(2);
       FORMATO_MONEDA_PAYPAL.setMinimumIntegerDigits(1);
       FORMATO_MONEDA_PAYPAL.setGroupingUsed(false);
           
       // Computed after the settings above so it holds "0.00"; it is computed once at class load
       // and keeps that value even if the formatter is later replaced.
       IMPORTE_CERO_PAYPAL = FORMATO_MONEDA_PAYPAL.format((long)0);
   } 
   

   
   
   /**
    * @return the fORMATO_MONEDA_PAYPAL
    */
   public static NumberFormat getFORMATO_MONEDA_PAYPAL() {
       return FORMATO_MONEDA_PAYPAL;
   }

   
   /**
    * @param fORMATO_MONEDA_PAYPAL the fORMATO_MONEDA_PAYPAL to set
    */
   public static void setFORMATO_MONEDA_PAYPAL(NumberFormat fORMATO_MONEDA_PAYPAL) {
       // Replaces the shared formatter for every later amount, but not IMPORTE_CERO_PAYPAL, which
       // was already fixed at class load.
       FORMATO_MONEDA_PAYPAL = fORMATO_MONEDA_PAYPAL;
   }

   /**
    * Builds one transaction whose subtotal and total are both the formatted importe, with shipping
    * and tax at zero, so the details add up to the total. Only when modoPago equals PAYPAL,
    * ignoring case, is the payment created remotely; any other mode returns null without a call.
    * nSeq and the company payment id must be non-null, because both are turned into text for the
    * URLs.
    */
   public static Payment crearPagoPaypal(String localizador,Integer idVenta,Integer nSeq,BigDecimal importe,String modoPago,String descripcion,FormaPagoEmpresa formaPagoPaypal,String stringRedirectUrlBase) throws PayPalRESTException {
       
      Payment payment = new Payment();
      
      // NumberFormat is not synchronized, so a clone is formatted instead of the shared static
      // instance; for example 10 becomes "10.00".
      String importeTotal = ((NumberFormat) FORMATO_MONEDA_PAYPAL.clone()).format(importe);
      
      Details amountDetails = new Details();
      amountDetails.setShipping(IMPORTE_CERO_PAYPAL);
      amountDetails.setSubtotal(importeTotal);
      amountDetails.setTax(IMPORTE_CERO_PAYPAL);
      
      Amount amount = new Amount();
      
      amount.setCurrency(formaPagoPaypal.getCurrencyCode());
      amount.setTotal(importeTotal);
      amount.setDetails(amountDetails);
      
      Transaction transaction = new Transaction();
      transaction.setAmount(amount);
      transaction.setDescription(descripcion);
      
      List<Transaction> transactions=new ArrayList<>();
      transactions.add(transaction);
     
      
      Payer payer = new Payer();

      payer.setPaymentMethod(modoPago); //"paypal" o "credit_card"
      
      payment.setIntent(PAYMENT_INTENT_SALE);
      
      if(PAYPAL.equalsIgnoreCase(modoPago)){
          RedirectUrls redirectUrls = new RedirectUrls();  
          // The same query string is added to both URLs, so the return and cancel handlers can
          // find the sale and payment method; with localizador L, nSeq 3 and id 7 the return URL
          // is base + "paypalPagoOk?localizador=L&nSeq=3&idEmpresaFormaPago=7".
          String parametros=  "?"+"localizador"+"="+localizador+"&"+"nSeq"+"="+nSeq.toString()+"&"+"idEmpresaFormaPago"+"="+(formaPagoPaypal.getIdEmpresaFormaPago().toString());
          redirectUrls.setReturnUrl(stringRedirectUrlBase+"paypalPagoOk"+parametros);
          redirectUrls.setCancelUrl(stringRedirectUrlBase+"paypalPagoError"+parametros);
          payment.setRedirectUrls(redirectUrls);
          payment.setPayer(payer);
          payment.setTransactions(transactions);
            
          String clientID = formaPagoPaypal.getNumComercio();
          String clientSecret = formaPagoPaypal.getClave1();
          APIContext apiContext = new APIContext(clientID, clientSecret,getPaypalMode());
        
          // The created payment that comes back holds the links that getApprovalURL searches.
          return payment.create(apiContext);
     
      }else{
          return null;
      }
   }
  
   
   
   
   /**
    * Executes an approved payment by its id with the payer id given back after approval; PayPal
    * errors are thrown to the caller rather than caught here.
    */
   public static Payment confirmarPagoPaypal(String paymentId,String payerId,FormaPagoEmpresa formaPagoPaypal) throws PayPalRESTException
   {
       Payment payment = new Payment();
       payment.setId(paymentId);
       
       PaymentExecution paymentExecute = new PaymentExecution();
       paymentExecute.setPayerId(payerId);
       
       String clientID = formaPagoPaypal.getNumComercio();
       String clientSecret = formaPagoPaypal.getClave1();
       APIContext apiContext = new APIContext(clientID, clientSecret,getPaypalMode());
      
       payment = payment.execute(apiContext, paymentExecute);
       
       return payment;
   }
 
   
   /**
    * Refunds part or all of a sale and returns null after logging if the SDK call or anything else
    * fails.
    */
   public static Sale devolverPago(FormaPagoEmpresa formaPagoPaypal,BigDecimal importe,String idSale)
   {
           
       String clientID = formaPagoPaypal.getNumComercio();
       String clientSecret = formaPagoPaypal.getClave1();
       APIContext apiContext = new APIContext(clientID, clientSecret,getPaypalMode());
       
       // The absolute value lets callers pass a negative refund amount; -25 is sent as "25.00".
       // The value goes through doubleValue before formatting.
       String importeTotal = ((NumberFormat) FORMATO_MONEDA_PAYPAL.clone()).format(Math.abs(importe.doubleValue()));
       
       Sale sale = new Sale();
       sale.setId(idSale);
       
       RefundRequest refund = new RefundRequest();
       
       Amount amount = new Amount();
       amount.setCurrency(formaPagoPaypal.getCurrencyCode()); //"EUR"
       amount.setTotal(importeTotal);
       refund.setAmount(amount);
       
       
       try{
           
       sale.refund(apiContext, refund);
       // The Sale returned is the one built here, carrying only the id; the result of the refund
       // call is not kept.
       return sale;
       }
       catch(PayPalRESTException e)
       {
           LogTicketing.log(Level.ERROR,  LOG_CLASS_NAME, "devolverPago", "PayPalRESTException Error returning the payment: "+idSale+" con importe "+importe, LogTicketing.ActivityLog.PAYMENT, null, null, null, e, Maps.newHashMap(ImmutableMap.of("_order_id", idSale)));
           return null;
       }
        catch(Exception e)
       {
            LogTicketing.log(Level.ERROR,  LOG_CLASS_NAME, "devolverPago", "Exception Error when returning the payment: "+idSale+" con importe "+importe, LogTicketing.ActivityLog.PAYMENT, null, null, null, e,Maps.newHashMap(ImmutableMap.of("_order_id", idSale)));
            return null;
        }
   }

   
   
   /**
    * Returns the OAuth token for the method's credentials, or null after an error log when PayPal
    * rejects the request.
    */
   public static String generaAccessToken(FormaPagoEmpresa formaPagoPaypal) {
    
	  String clientID = formaPagoPaypal.getNumComercio();
      String clientSecret = formaPagoPaypal.getClave1();
      
      try {
          
          String result = null;
        	 

          OAuthTokenCredential oAuthToken = new OAuthTokenCredential(
        		  clientID, clientSecret);
    
          result = oAuthToken.getAccessToken();
          
          LogTicketing.log(Level.DEBUG,  LOG_CLASS_NAME, "generaAccessToken", "Generate the token: clientID"+clientID ,LogTicketing.ActivityLog.PAYMENT, null, null, null, null, null);
          
          return result;
          
      } catch (PayPalRESTException e) {
          LogTicketing.log(Level.ERROR,  LOG_CLASS_NAME, "generaAccessToken", "Failed to generate the Paypal access token:" + clientID,LogTicketing.ActivityLog.PAYMENT, null, null, null, e, null);
          return null;
      }
  }

   
   
   /**
    * Returns the first link whose rel is "approval_url", ignoring case, URL-decoded as UTF-8, or
    * null if there is none. The payment must carry links, like one returned by crearPagoPaypal.
    */
   public static String getApprovalURL(Payment payment) throws UnsupportedEncodingException {
      String redirectUrl = null;
      List<Links> links = payment.getLinks();
      for (Links l : links) {
          if (l.getRel().equalsIgnoreCase("approval_url")) {
              redirectUrl = URLDecoder.decode(l.getHref(), "UTF-8");
              break;
          }
      }
      return redirectUrl;
  }


/**
 * Builds the record without any remote call: state INICIANDO_PAGO, card reference and
 * authorization empty, merchant data copied from formaPago, and the modified flag set so the
 * record counts as changed. fechaStr is the ISO text of the same timestamp held in fecha.
 */
@Override
public PagoVenta crearNuevoPago(Integer idVenta, Integer nSeq,BigDecimal importe, FormaPagoEmpresa formaPago,Integer idUsuario) {
    
    PagoVenta pv = new PagoVenta();
    pv.setFecha(DateTime.now());
    pv.setImporte(importe);
    pv.setIdEstadoPago(EstadoPago.INICIANDO_PAGO.getIdEstadoPago()); 
    pv.setIdEmpresaFormaPago(formaPago.getIdEmpresaFormaPago());
    pv.setIdFormaPago(formaPago.getIdFormaPago());
    pv.setNumComercio(formaPago.getNumComercio());
    pv.setTerminal(formaPago.getTerminal());
    pv.setRefPagoTarjeta(null);
    pv.setAutorizacion(null); 
    pv.setIdUsuario(idUsuario);
    pv.setIdVenta(idVenta);
    pv.setnSeq(nSeq);
    pv.setModificado(Boolean.TRUE);
    pv.setFechaStr(Constantes.ISO_DATETIME_FORMAT.print(pv.getFecha()));  
    return pv;
    
    }






/**
 * Falls back to "live" when paypal_mode is not configured; the value is passed to each APIContext
 * as its mode.
 */
private static String getPaypalMode(){
    
    
    String paypalMode=ConfiguracionTicketing.getParametroConfig("paypal_mode");
    
    if (paypalMode==null)
    {paypalMode = "live";}
    
    return paypalMode;
    
}

    /**
     * No setup is needed, since every call builds its own APIContext.
     */
    @Override
    public void inicializa() throws Exception {
       
    }
    

    /**
     * @return the pAYPAL
     */
    public static String getPAYPAL() {
        return PAYPAL;
    }

    
    /**
     * @param pAYPAL the pAYPAL to set
     */
    public static void setPAYPAL(String pAYPAL) {
        PAYPAL = pAYPAL;
    }

    
    /**
     * @return the pAYPAL_CREDIT_CARD
     */
    public static String getPAYPAL_CREDIT_CARD() {
        return PAYPAL_CREDIT_CARD;
    }

    
    /**
     * @param pAYPAL_CREDIT_CARD the pAYPAL_CREDIT_CARD to set
     */
    public static void setPAYPAL_CREDIT_CARD(String pAYPAL_CREDIT_CARD) {
        PAYPAL_CREDIT_CARD = pAYPAL_CREDIT_CARD;
    }
}
