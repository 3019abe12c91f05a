package es.caldevel.util.identitycard;

/**
 * Uses the validation logic from the parent class: it accepts any id.
 */
public class DefaultIdentityCard extends IdentityCard
{
}
