/*
 * Supplies the key password to WS-Security. It searches the CXF interceptor chain of the message
 * being processed for the signature properties file named by a WSS4J interceptor, loads that file
 * and reads its keystore password. The same password is set on every callback passed in.
 */
package es.caldevel.util.ClienteWebPay;

import java.io.IOException;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.cxf.interceptor.Interceptor;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.cxf.ws.security.wss4j.AbstractWSS4JInterceptor;
import org.apache.wss4j.common.ConfigurationConstants;
import org.apache.wss4j.common.crypto.CryptoFactory;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.apache.wss4j.common.ext.WSSecurityException;

/**
 * Password callback of the WebPay WS-Security interceptors: the password of the commerce's key is the keystore
 * password of the signature properties (<environment>/<numComercio>/signatureOut.properties) of the interceptor
 * that is signing the message.
 */
public class ClientKeystorePasswordCallback implements CallbackHandler {

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		String propFile = null;
		// Requires a current message on this thread. If several WSS4J interceptors are in the
		// chain, the last one's signature file wins; if there are none, propFile stays null.
		for (Interceptor<? extends Message> interceptor : PhaseInterceptorChain.getCurrentMessage().getInterceptorChain()) {
			if (interceptor instanceof AbstractWSS4JInterceptor) {
				propFile = (String) ((AbstractWSS4JInterceptor) interceptor).getOption(ConfigurationConstants.SIG_PROP_FILE);
			}
		}
		Properties properties;
		try {
			// The file is loaded through this class's class loader. A WSS4J error is rethrown as
			// IOException, which handle is allowed to declare.
			properties = CryptoFactory.getProperties(propFile, ClientKeystorePasswordCallback.class.getClassLoader());
		} catch (WSSecurityException e) {
			throw new IOException(e);
		}
		// Reads the password under the current Merlin prefix first and falls back to the old
		// prefix; it is null if neither is set.
		String password = properties.getProperty(Merlin.PREFIX + Merlin.KEYSTORE_PASSWORD,
				properties.getProperty(Merlin.OLD_PREFIX + Merlin.KEYSTORE_PASSWORD));
		for (Callback callback : callbacks) {
			// A callback that is not a WSPasswordCallback stops the loop, and callbacks earlier in
			// the array keep the password already set.
			if (!(callback instanceof WSPasswordCallback)) {
				throw new UnsupportedCallbackException(callback);
			}
			((WSPasswordCallback) callback).setPassword(password);
		}
	}
}
