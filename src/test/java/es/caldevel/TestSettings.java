package es.caldevel;

import java.lang.reflect.Field;

import es.caldevel.util.ConfiguracionDAO;
import es.caldevel.util.ConfiguracionTicketing;

/** Test helper: writes a `configuracion` row and makes ConfiguracionTicketing reload, as it does when it expires. */
public final class TestSettings {

	private TestSettings() {
	}

	public static void set(String key, String value) {
		ConfiguracionDAO.actualizaParametro(key, value);
		reload();
	}

	public static void remove(String key) {
		ConfiguracionDAO.deleteParametro(key);
		reload();
	}

	private static void reload() {
		try {
			ConfiguracionTicketing.getInstance();
			Field expiry = ConfiguracionTicketing.class.getDeclaredField("caducidadConfiguracion");
			expiry.setAccessible(true);
			expiry.setLong(null, 0L);
			ConfiguracionTicketing.getInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
