package es.caldevel;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import es.caldevel.util.ConfiguracionDAO;
import es.caldevel.util.ConfiguracionTicketing;

/** Test helper: writes a `configuracion` row and makes ConfiguracionTicketing reload, as it does when it expires. */
public final class TestSettings {

	/**
	 * Keeps the order of the first change, and restore() replays in that order.
	 */
	private static final Map<String, String> CHANGED = new LinkedHashMap<>();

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

	/** Like set, remembering the value the row had before for {@link #restore()}. */
	public static void change(String key, String value) {
		// Only the value before the first change is kept, so restore() goes back to the original
		// and not to an intermediate value.
		if (!CHANGED.containsKey(key)) {
			// Null means the row did not exist, and restore() then deletes it.
			CHANGED.put(key, ConfiguracionTicketing.getParametroConfig(key));
		}
		set(key, value);
	}

	/** Puts back the rows that change() changed (removes those that were not there). */
	public static void restore() {
		CHANGED.forEach((key, value) -> {
			if (value == null) {
				remove(key);
			} else {
				set(key, value);
			}
		});
		// Emptied so that a second restore() does nothing.
		CHANGED.clear();
	}

	private static void reload() {
		try {
			// Makes sure the configuration is loaded before the expiry is reset, so the call after
			// the reset is a reload.
			ConfiguracionTicketing.getInstance();
			Field expiry = ConfiguracionTicketing.class.getDeclaredField("caducidadConfiguracion");
			expiry.setAccessible(true);
			// Static field, hence the null target. An expiry of 0 is already past, so the next
			// getInstance() reads the table again.
			expiry.setLong(null, 0L);
			ConfiguracionTicketing.getInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
