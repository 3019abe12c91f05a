package es.caldevel.util.identitycard;

/**
 * To validate an ES_CIF identity card we use the validation logic from the
 * parent class.
 * It will return true for any string
 */
public class EsCifIdentityCard extends IdentityCard
{
}
