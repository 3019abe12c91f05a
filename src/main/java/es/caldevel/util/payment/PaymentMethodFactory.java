/*
 * Maps a numeric payment method identifier to a newly built PaymentMethodInterface implementation
 * by comparing it, branch after branch, with the identifiers held by FormaPago constants. The
 * class keeps no state, so each call is independent and returns a new object for the caller to
 * own, or null when no constant matches.
 */
package es.caldevel.util.payment;

import es.caldevel.datos.FormaPago;

/**
 * Only the static getPaymentMethod is usable, because the private constructor blocks instances.
 */
public class PaymentMethodFactory {

    /**
     * Prevent instantiation
     */
    private PaymentMethodFactory() {
    }

    /**
     * Obtain the actual payment method implementation corresponding to the provided method identifier
     *
     * @param idPaymentMethod Payment method identifier
     * @return PaymentMethodInterface implementation
     */
    public static PaymentMethodInterface getPaymentMethod(Integer idPaymentMethod) {

        // The argument's own equals is called, so a null identifier throws NullPointerException
        // here and never reaches the null return. Branches are tested top to bottom and the first
        // match wins: if two FormaPago constants ever shared an identifier, only the earlier
        // branch's class would be returned. Supporting a new method means adding a branch before
        // the final else.
        if (idPaymentMethod.equals(FormaPago.ADYEN_NEW_PROCESS_V49.getIdFormaPago())) {
            return new AdyenPayment();
        } else if (idPaymentMethod.equals(FormaPago.AUTHORIZED_NET.getIdFormaPago())) {
            return new AuthorizeNetPayment();
        } else if (idPaymentMethod.equals(FormaPago.TARJETA_CREDITO_MERCADOPAGO.getIdFormaPago())
                || idPaymentMethod.equals(FormaPago.TIENDA_MERCADOPAGO.getIdFormaPago())) {
            // Two identifiers, the card one and the store one, lead to the same MercadoPagoPayment
            // class, so an identifier equal to either returns it.
            return new MercadoPagoPayment();
        } else if (idPaymentMethod.equals(FormaPago.GIFT_CARD.getIdFormaPago())) {
            return new GiftCardPayment();
        } else if (idPaymentMethod.equals(FormaPago.STRIPE.getIdFormaPago())) {
            return new StripePayment();
        } else if (idPaymentMethod.equals(FormaPago.CARD_CONNECT.getIdFormaPago())) {
            return new CardConnectPayment();
        } else if (idPaymentMethod.equals(FormaPago.BANCOMER.getIdFormaPago())) {
            return new BancomerPayment();
        } else if (idPaymentMethod.equals(FormaPago.PUNTO_PAGO.getIdFormaPago())) {
            return new PuntoPagoPayment();
        } else if (idPaymentMethod.equals(FormaPago.TU_COMPRA.getIdFormaPago())) {
            return new TuCompraPayment();
        } else if (idPaymentMethod.equals(FormaPago.VISANET_WEB.getIdFormaPago())) {
            return new VisaNetWebPayment();
        } else if (idPaymentMethod.equals(FormaPago.PAYPAL.getIdFormaPago())) {
            return new PaypalPayment();
        } else if (idPaymentMethod.equals(FormaPago.TARJETA_CREDITO_REDSYS.getIdFormaPago())) {
            return new RedsysPayment();
        } else if (idPaymentMethod.equals(FormaPago.TARJETA_CREDITO_BANORTE.getIdFormaPago())
                || idPaymentMethod.equals(FormaPago.PINPAD_BANORTE.getIdFormaPago())) {
            // Likewise, both the credit card and the pinpad Banorte identifiers yield
            // BanortePayment.
            return new BanortePayment();
        } else if (idPaymentMethod.equals(FormaPago.OPENPAY_CARD.getIdFormaPago())) {
            return new OpenpayWebPayment();
        } else if (idPaymentMethod.equals(FormaPago.OPENPAY_SHOP.getIdFormaPago())) {
            return new OpenpayStorePayment();
        } else if (idPaymentMethod.equals(FormaPago.PAYPHONE.getIdFormaPago())) {
            return new PayphonePayment();
        } else if (idPaymentMethod.equals(FormaPago.PAYPHONE_EXPRESS.getIdFormaPago())) {
            return new PayphoneExpressPayment();
        } else if (idPaymentMethod.equals(FormaPago.VISANET_BUTTON.getIdFormaPago())) {
            return new VisaNetButtonPayment();
        } else if (idPaymentMethod.equals(FormaPago.PIXEL_PAY.getIdFormaPago())) {
            return new PixelPayPayment();
        } else if (idPaymentMethod.equals(FormaPago.ATHMOVIL_BUTTON.getIdFormaPago())) {
            return new AthMovilPayment();
        } else if (idPaymentMethod.equals(FormaPago.PAGANDO_CHECK.getIdFormaPago())) {
            return new PagandoCheckPayment();
        } else if (idPaymentMethod.equals(FormaPago.MERCADO_PAGO_V2_ONLINE.getIdFormaPago())) {
            // Each of the three V2 identifiers has its own class, separate from the
            // MercadoPagoPayment returned for the card and store identifiers above.
            return new MercadoPagoV2OnlinePayment();
        } else if (idPaymentMethod.equals(FormaPago.MERCADO_PAGO_V2_CONVENIENCE.getIdFormaPago())) {
            return new MercadoPagoV2ConveniencePayment();
        } else if (idPaymentMethod.equals(FormaPago.MERCADO_PAGO_V2_PSE.getIdFormaPago())) {
            return new MercadoPagoV2PSEPayment();
        } else if (idPaymentMethod.equals(FormaPago.PAY_U.getIdFormaPago())) {
            return new PayUPayment();
        } else if (idPaymentMethod.equals(FormaPago.TICKETPAGO_TUENLACE.getIdFormaPago())) {
            return new TicketPagoTuEnlacePayment();
        } else if (idPaymentMethod.equals(FormaPago.CYBERSOURCE.getIdFormaPago())) {
            return new CybersourceGlobalPayment();
        } else if (idPaymentMethod.equals(FormaPago.DATAFAST.getIdFormaPago())) {
            return new DatafastPayment();
        } else if (idPaymentMethod.equals(FormaPago.SERFINSA.getIdFormaPago())) {
            return new SerfinsaPayment();
        } else if (idPaymentMethod.equals(FormaPago.FISERV.getIdFormaPago())) {
            return new FiservPayment();
        } else if (idPaymentMethod.equals(FormaPago.YAPPY.getIdFormaPago())) {
            return new YappyPayment();
        } else if (idPaymentMethod.equals(FormaPago.TRANSBANK.getIdFormaPago())) {
            return new TransBankPayment();
        } else if (idPaymentMethod.equals(FormaPago.APLAZO.getIdFormaPago())) {
            return new AplazoPayment();
        } else {
            // Any identifier not matched above, including one belonging to a FormaPago constant
            // that has no branch here, gets null rather than an exception, so callers must check
            // the result before using it.
            return null;
        }

    }

}
