package es.caldevel.util.identitycard;

/**
 * To validate a PL_PESEL identity card we use the validation logic from the
 * parent class.
 * It will return true for any string
 */
public class PlPeselIdentityCard extends IdentityCard
{
}
