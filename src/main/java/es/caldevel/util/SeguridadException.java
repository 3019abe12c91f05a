package es.caldevel.util;

/**
 * Excepción específica para los problemas de seguridad. Se incluirá un mensaje de error a mostrar al
 * usuario y opcionalmente la causa.
 */
public class SeguridadException extends Exception {

    /**
     * Constante para la serialización de la clase.
     */
    private static final long serialVersionUID = -1505173304620232565L;

    /**
     * Constructor por defecto.
     */
    public SeguridadException() {
        // Mensaje genérico.
        super("No dispone de permisos para ejecutar la acción seleccionada.");
    }

    /**
     * Constructor a partir de un {@code String} con el mensaje de error.
     * @param message {@code String} con el mensaje de error que se quiere mostrar al usuario.
     */
    public SeguridadException(String message) {
        super(message);
    }

    /**
     * Constructor a partir de un {@code String} con el mensaje de error y de la causa.
     * @param message {@code String} con el mensaje de error que se quiere mostrar al usuario.
     * @param cause {@code Throwable} con la causa que ha provocado el error.
     */
    public SeguridadException(String message, Throwable cause) {
        super(message, cause);
    }
    
    /**
     * Constructor a partir de la causa.
     * @param cause {@code Throwable} con la causa que ha provocado el error.
     */
    public SeguridadException(Throwable cause) {
        super(cause);
    }
}
