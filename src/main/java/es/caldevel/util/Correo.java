package es.caldevel.util;

import java.util.Arrays;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Clase auxiliar para el envío de correo
 */
public final class Correo {

    private Correo() {
    }

    private static final String PUERTO_DEFECTO_TLS = "587";
    private static final String PUERTO_DEFECTO_SSL = "465";
    
    private static final String TRUE = "true";
    private static final String FALSE = "false";
    
    /**
     * Envía un email HTML con ficheros adjuntos
     * 
     * @param asunto
     * @param mensaje
     * @param destinatarios
     * @param responderA
     * @param ficherosAdjuntos
     * @param configuracion
     * @throws MessagingException
     */
    public static void enviarCorreo(String asunto, String mensaje, String[] destinatarios, String responderA,
    		String[] ficherosAdjuntos, ConfiguracionCorreo configuracion) throws MessagingException {

    	enviarCorreo(asunto, mensaje, destinatarios,
    			configuracion.getRemitente(), responderA,
    			ficherosAdjuntos, configuracion.getServidor(),
    			configuracion.getUsarAutenticacion(), configuracion.getUsuario(), configuracion.getPasswd(),
    			configuracion.getUsarTLS(), configuracion.getUsarSSL());
    }
    
    /**
     * Envía un email HTML con ficheros adjuntos de forma asíncona
     * 
     * @param asunto
     * @param mensaje
     * @param destinatarios
     * @param responderA
     * @param ficherosAdjuntos
     * @param configuracion
     */
    public static void enviarCorreoAsincrono(final String asunto, final String mensaje, final String[] destinatarios, final String responderA,
    		final String[] ficherosAdjuntos, final ConfiguracionCorreo configuracion) {

    	new Thread(new Runnable() {
    		@Override
    		public void run() {
    			
    			try {

    				enviarCorreo(asunto, mensaje, destinatarios, responderA, ficherosAdjuntos, configuracion);

    			} catch (MessagingException e) {

    				LogTicketing.LOGGER_TICKETING.error("[enviarCorreoAsincrono] Error al enviar el email asincrono a: " +
    						Arrays.toString(destinatarios) + ". Asunto: " + asunto, e);
    			}
    		}
    	}).start();
    }
    
    /**
     * Envía un email HTML de forma asíncona
     * 
     * @param asunto
     * @param mensaje
     * @param destinatarios
     * @param remitente
     * @param responderA
     * @param ficherosAdjuntos
     * @param servidorSmtp
     * @param usarAutenticacion
     * @param usuario
     * @param passwd
     * @param usarTLS
     * @param usarSSL
     */
    public static void enviarCorreoAsincrono(final String asunto, final String mensaje, final String[] destinatarios,
    		final String remitente, final String responderA, final String[] ficherosAdjuntos, 
    		final String servidorSmtp, final boolean usarAutenticacion, final String usuario, final String passwd,
    		final boolean usarTLS, final boolean usarSSL) {

    	new Thread(new Runnable() {
    		@Override
    		public void run() {
    			
    			try {

    				enviarCorreo(asunto, mensaje, destinatarios, remitente, responderA, ficherosAdjuntos, 
    						servidorSmtp, usarAutenticacion, usuario, passwd, usarTLS, usarSSL);

    			} catch (MessagingException e) {

    				LogTicketing.LOGGER_TICKETING.error("[enviarCorreoAsincrono2] Error al enviar el email asincrono a: " +
    						Arrays.toString(destinatarios) + ". Asunto: " + asunto, e);
    			}
    		}
    	}).start();
    }

    /**
     * Clase auxiliar para autenticación del servidor SMTP
     */
    private static class Autenticador extends Authenticator {

        private final String usuario;
        private final String passwd;

        public Autenticador(String usuario, String passwd) {
            this.usuario = usuario;
            this.passwd = passwd;
        }

        @Override
        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(usuario, passwd);
        }
    }

    /**
     * Envía un email HTML con ficheros adjuntos
     * 
     * @param asunto
     * @param mensaje
     * @param destinatarios
     * @param remitente
     * @param responderA
     * @param ficherosAdjuntos
     * @param servidorSmtp
     * @param usarAutenticacion
     * @param usuario
     * @param passwd
     * @param usarTLS
     * @param usarSSL
     * @throws MessagingException
     */
    public static void enviarCorreo(String asunto, String mensaje, String[] destinatarios, 
    		String remitente, String responderA, 
    		String[] ficherosAdjuntos, String servidorSmtp, 
    		boolean usarAutenticacion, String usuario, String passwd,
            boolean usarTLS, boolean usarSSL) throws MessagingException {

        // Si no hay destinatarios, no se envía nada
        if (destinatarios == null || destinatarios.length == 0) {
            return;
        }
        
        Properties props = new Properties();
        props.setProperty("mail.charset", "UTF-8");
        props.setProperty("mail.from", remitente);

        Autenticador auth = null;
        
        props.setProperty("mail.host", servidorSmtp);
        props.setProperty("mail.smtp.host", servidorSmtp);

        if (usarAutenticacion) {
            props.setProperty("mail.smtp.auth", TRUE);

            auth = new Autenticador(usuario, passwd);
        }

        if (usarSSL) {
            props.setProperty("mail.smtp.starttls.enable", TRUE);
            props.setProperty("mail.smtp.port", PUERTO_DEFECTO_SSL);
            props.setProperty("mail.smtp.socketFactory.port", PUERTO_DEFECTO_SSL);
            props.setProperty("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
            props.setProperty("mail.smtp.socketFactory.fallback", FALSE);
            props.setProperty("mail.smtp.quitwait", FALSE);

        } else if (usarTLS) {
            props.setProperty("mail.smtp.starttls.enable", TRUE);
            props.setProperty("mail.smtp.port", PUERTO_DEFECTO_TLS);
        }

        Session sesionCorreo = Session.getInstance(props, auth);

        // crea el objeto correo (Message)
        MimeMessage correo = new MimeMessage(sesionCorreo);

        // indica el remitente
        correo.setFrom(new InternetAddress(remitente));
        
        // indica si hay que incluir la dirección de la contestación
        if (responderA != null) {
        	
        	InternetAddress[] direccionesRespuesta = new InternetAddress[1];
        	direccionesRespuesta[0] = new InternetAddress(responderA);
        	
        	correo.setReplyTo(direccionesRespuesta);
        }

        // añade todos los destinatarios como destinatarios directos (TO)
        for (String destinatario : destinatarios) {
            correo.addRecipient(Message.RecipientType.TO, new InternetAddress(destinatario));
        }

        // añade los textos al correo
        correo.setSubject(asunto);

        // añade fecha de envío

        correo.setSentDate(new Date());
        
        // añade el mensaje

        if (ficherosAdjuntos == null) {

            // envía el correo con un mensaje HTML, sin adjuntos
            correo.setContent(mensaje, "text/html; charset=UTF-8");

        } else {

             // Crea la parte HTML con el contenido del correo 

            MimeBodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setContent(mensaje, "text/html; charset=UTF-8");

            // Crea el contenido multiparte con la parte HTML

            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);

            // recorre las rutas de los ficheros adjuntos añadiéndolos al correo

            for (String ficherosAdjunto : ficherosAdjuntos) {

                // parte del adjunto

                messageBodyPart = new MimeBodyPart();

                DataSource source = new FileDataSource(ficherosAdjunto);
                messageBodyPart.setDataHandler(new DataHandler(source));
                
                // busca el separador de directorio en el nombre para reducirlo por si se ha especificado la ruta entera
                
                String nombreFichero = ficherosAdjunto;
                
                int posicionUltimaBarra = nombreFichero.lastIndexOf('/');
                
                if ((posicionUltimaBarra > 0) && (posicionUltimaBarra < nombreFichero.length() - 3)) {
                	
                	nombreFichero = nombreFichero.substring(posicionUltimaBarra + 1);                	
                }
                
                messageBodyPart.setFileName(nombreFichero);

                multipart.addBodyPart(messageBodyPart);
            }

            // asigna todo el contenido al correo

            correo.setContent(multipart);
        }

        Transport.send(correo);
    }
}
