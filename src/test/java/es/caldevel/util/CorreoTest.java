/*
 * Sends mail through Correo to a GreenMail SMTP server started on the port Correo uses, then reads
 * the received MimeMessage back to check its subject, sender, reply-to, body and attachment. One
 * test builds the HTML from a MailingCampaign by chaining the MailingCampaignsUtil steps in order.
 * Another checks the asynchronous overloads and that an empty recipient list sends nothing. The
 * last checks login on the TLS port. Each test starts and stops its own server in a finally block,
 * so the fixed port is free again for the next one.
 */
package es.caldevel.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

import javax.mail.AuthenticationFailedException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import es.caldevel.datos.Comprador;
import es.caldevel.datos.MailingCampaign;
import es.caldevel.datos.TextoMultiidioma;

/** Correo fixes the SMTP ports (25 plain, 587 with TLS): GreenMail serves them on 127.0.0.1 (needs root). */
class CorreoTest {

	/**
	 * Returns a new ConfiguracionCorreo on every call with only the sender and server set, so
	 * authentication and TLS stay at their defaults. The TLS test can then change its own copy
	 * without affecting the other tests.
	 */
	private static ConfiguracionCorreo configuracion() {
		ConfiguracionCorreo cfg = new ConfiguracionCorreo();
		cfg.setRemitente("taquilla@ticketing.test");
		cfg.setServidor("127.0.0.1");
		return cfg;
	}

	@Test
	void sendsACampaignFilledFromItsTemplateWithAnAttachment() throws Exception {
		MailingCampaign campaign = new MailingCampaign();
		TextoMultiidioma content = new TextoMultiidioma();
		// No text is set for either language, so the greeting and the "próxima temporada" wording
		// checked later must come from what getProcessedMailTemplate fills in.
		content.setIdiomas(new String[] { "es", "en" });
		campaign.setMailContentMultilanguage(content);
		Comprador buyer = new Comprador();
		buyer.setNombre("Begoña");
		buyer.setApellidos("Ruiz");
		buyer.setEmail("begona@cliente.test");

		// Each step takes the previous result in turn: the template, then the buyer's name and
		// email, then the button URL, then the footer with its placeholders. The footer parameters
		// come last because the footer must already be in place for them to be replaced.
		TextoMultiidioma mail = MailingCampaignsUtil.getProcessedMailTemplate(campaign, buyer);
		mail = MailingCampaignsUtil.replaceMailContentVariables(mail, buyer);
		mail = MailingCampaignsUtil.replaceMailContentUrlButton(mail, "https://ticketing.test/invitacion?id=7");
		mail = MailingCampaignsUtil.replaceMailContentBottom(mail, "<p>$price de $event</p>");
		HashMap<String, String> params = new HashMap<>();
		// The value itself contains "$". With the footer "<p>$price de $event</p>" the expected
		// text is "<p>25 $ USD de Concierto</p>", so the dollar sign must come through as written.
		params.put("price", "25 $ USD");
		params.put("event", "Concierto");
		mail = MailingCampaignsUtil.replaceMailBottomParameters(mail, params);
		// Only the Spanish text is sent as the body.
		String html = mail.getTextoIdioma("es");

		File entrada = File.createTempFile("entrada", ".txt");
		Files.writeString(entrada.toPath(), "Fila 3 Butaca 12");
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			// The reply-to address and the attachment paths are passed as separate arguments,
			// while the sender and server come from the configuration.
			Correo.enviarCorreo("Invitación", html, new String[] { buyer.getEmail() }, "info@ticketing.test",
					new String[] { entrada.getPath() }, configuracion());

			MimeMessage received = smtp.getReceivedMessages()[0];
			assertEquals("Invitación", received.getSubject());
			assertEquals(new InternetAddress("taquilla@ticketing.test"), received.getFrom()[0]);
			assertEquals(new InternetAddress("info@ticketing.test"), received.getReplyTo()[0]);
			// The message is multipart: part 0 holds the HTML body and part 1 the attached file,
			// which keeps the temp file's name.
			Multipart parts = (Multipart) received.getContent();
			String body = (String) parts.getBodyPart(0).getContent();
			assertTrue(body.contains("Hola Begoña Ruiz,"), body);
			assertTrue(body.contains("enviado a begona@cliente.test.") && body.contains("próxima temporada"), body);
			assertTrue(body.contains("href=\"https://ticketing.test/invitacion?id=7\""), body);
			assertTrue(body.contains("<p>25 $ USD de Concierto</p>"), body);
			Part adjunto = parts.getBodyPart(1);
			assertEquals(entrada.getName(), adjunto.getFileName());
			assertEquals("Fila 3 Butaca 12", new String(adjunto.getInputStream().readAllBytes()));
		} finally {
			smtp.stop();
			entrada.delete();
		}
	}

	@Test
	void sendsInTheBackgroundInBothFormsAndNothingWithoutRecipients() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			// With no recipients nothing is sent. Otherwise a "Nada" message would be counted
			// below and the subject check would fail.
			Correo.enviarCorreo("Nada", "<p>-</p>", new String[0], null, null, configuracion());
			Correo.enviarCorreoAsincrono("Uno", "<p>1</p>", new String[] { "a@cliente.test" }, null, null, configuracion());
			// The longer overload takes the sender and server directly instead of a
			// ConfiguracionCorreo.
			Correo.enviarCorreoAsincrono("Dos", "<p>2</p>", new String[] { "b@cliente.test", "c@cliente.test" },
					"taquilla@ticketing.test", null, null, "127.0.0.1", false, null, null, false, false);

			// The asynchronous sends return before delivery, so the test polls every 50 ms for up
			// to 10 seconds until three messages have arrived.
			long limit = System.currentTimeMillis() + 10_000;
			while (smtp.getReceivedMessages().length < 3 && System.currentTimeMillis() < limit) {
				Thread.sleep(50);
			}
			// Three is one message for "Uno" plus one for each of the two "Dos" recipients, since
			// GreenMail keeps a copy per recipient.
			assertEquals(3, smtp.getReceivedMessages().length);
			for (MimeMessage m : smtp.getReceivedMessages()) {
				// Without attachments the message is sent as plain HTML rather than multipart.
				assertTrue(m.getContentType().startsWith("text/html; charset=UTF-8"), m.getContentType());
				assertTrue(m.getSubject().equals("Uno") || m.getSubject().equals("Dos"));
			}
		} finally {
			smtp.stop();
		}
	}

	@Test
	void sendsOnTheTlsPortWithAndWithoutAuthentication() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(587, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		// Registers the account (email, login, password) that the server will accept.
		smtp.setUser("taquilla@ticketing.test", "taquilla", "secreto");
		smtp.start();
		try {
			ConfiguracionCorreo cfg = configuracion();
			cfg.setUsarAutenticacion(true);
			cfg.setUsarTLS(true);
			cfg.setUsuario("taquilla");
			cfg.setPasswd("otra");
			// A wrong password fails the login and throws before anything is delivered.
			assertThrows(AuthenticationFailedException.class,
					() -> Correo.enviarCorreo("Aviso", "<p>x</p>", new String[] { "a@cliente.test" }, null, null, cfg));
			cfg.setPasswd("secreto");
			Correo.enviarCorreo("Aviso", "<p>x</p>", new String[] { "a@cliente.test" }, null, null, cfg);
			// The index is 0 because the failed attempt left nothing in the server.
			assertEquals("Aviso", smtp.getReceivedMessages()[0].getSubject());
			// TLS stays on and only the login is dropped; the server still accepts the message.
			cfg.setUsarAutenticacion(false);
			Correo.enviarCorreo("Sin cuenta", "<p>x</p>", new String[] { "a@cliente.test" }, null, null, cfg);
			assertEquals("Sin cuenta", smtp.getReceivedMessages()[1].getSubject());
		} finally {
			smtp.stop();
		}
	}
}
