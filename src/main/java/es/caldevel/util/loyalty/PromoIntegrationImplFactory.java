/*
 * Picks and caches the code validation implementation for a FidePromoIntegration. Its integration
 * id chooses one of three classes, and the new object is set up from the same
 * FidePromoIntegration. Only when setup succeeds is the object stored in the secondary cache,
 * under a key built from the promo integration id, so later calls with that id reuse it.
 */
package es.caldevel.util.loyalty;

import es.caldevel.CacheTicketing;
import es.caldevel.datos.fidelizacion.FidePromoIntegration;
import es.caldevel.util.loyalty.eyca.PromoIntegrationEyca;
import es.caldevel.util.loyalty.palco4.PromoIntegrationPalco4;
import es.caldevel.util.loyalty.puntoticket.PromoIntegrationPTBinesMicroservice;

public class PromoIntegrationImplFactory {
	private static final String CACHE_KEY_PROMO_INTEGRATION_IMPL = "pr_integr_impl_";
	public static final Integer ID_INTEGRATION_EYCA = 1;
	public static final Integer ID_INTEGRATION_P4 = 2;
	public static final Integer ID_INTEGRATION_PT_MICROSERVICE = 3;
	
	private PromoIntegrationImplFactory()
	{
		// static class
	}

	/**
	 * Metodo tipo factoria que devuelve la implmentación de la validación de códigos para la {@link FidePromoIntegration}
	 * @param fpi
	 * @return
	 */
	public static PromoIntegrationImplInterface getPromoIntegrationImplementation(FidePromoIntegration fpi)
	{
		if (fpi == null || fpi.getIdPromoIntegration() == null || fpi.getIdIntegration() == null)
		{
			return null;	
		}
		
		// For example, promo integration id 7 gives the key pr_integr_impl_7.
		String cacheKey = CACHE_KEY_PROMO_INTEGRATION_IMPL + fpi.getIdPromoIntegration();

		PromoIntegrationImplInterface impl = (PromoIntegrationImplInterface) CacheTicketing.get(CacheTicketing.TipoCache.SECUNDARIA,
				cacheKey);
		// On a cache miss, an integration id other than 1, 2 or 3 leaves impl null. A failed setup
		// also returns null and is not cached, so setup is tried again on the next call.
		if (impl == null) {

			// No está el objeto instanciado en la caché, toca buscar la implementación
			if (fpi.getIdIntegration().equals(ID_INTEGRATION_EYCA)) {
				impl = new PromoIntegrationEyca();
				if (!impl.setup(fpi)) {
					impl = null;
				}

			} 
			else if  (fpi.getIdIntegration().equals(ID_INTEGRATION_P4)){
				impl = new PromoIntegrationPalco4();
				if (!impl.setup(fpi)) {
					impl = null;
				}
			}
			else if  (fpi.getIdIntegration().equals(ID_INTEGRATION_PT_MICROSERVICE)){
				impl = new PromoIntegrationPTBinesMicroservice();
				if (!impl.setup(fpi)) {
					impl = null;
				}
			}
			
			if (impl != null) {
				CacheTicketing.put(CacheTicketing.TipoCache.SECUNDARIA, cacheKey, impl);
			}
		}

		return impl;

	}
}
