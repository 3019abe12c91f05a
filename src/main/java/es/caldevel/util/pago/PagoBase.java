/*
 * Empty base class extended by OpenPayUtil, adding no state or behaviour.
 */
package es.caldevel.util.pago;

public class PagoBase {
}
