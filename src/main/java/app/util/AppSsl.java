/*
 * Installs a process-wide HTTPS setup for HttpsURLConnection: a TLSv1.2 socket factory whose trust
 * decisions go to the platform's default X509 trust manager, plus a hostname verifier layered on
 * the previous default verifier. The system trust manager is looked up once when the class
 * initializes and is shared by every connection made through the factory. install() replaces the
 * defaults used by connections created after it runs. If the lookup found no trust manager, every
 * server certificate is rejected.
 */
package app.util;

import norretix.exception.NorretixException;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class AppSsl {
	/**
	 * Filled once during class initialization and read by DelegatingTrustManager on every
	 * handshake; it stays null if no X509 manager was found.
	 */
	private static final X509TrustManager systemTrustManager = loadSystemTrustManager();
	
	private static SSLSocketFactory createSocketFactory(){
        try {
            // A single delegating trust manager; key managers are left null so the provider's
            // defaults apply.
            TrustManager[] trustManagers = new TrustManager[]{ new DelegatingTrustManager() };
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, trustManagers, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Exception exception) {
        	// Any failure to create or initialize the context falls through to the null return
        	// below, which install() checks.
        	new NorretixException(exception);
        }
        return null;
    }

    private static X509TrustManager loadSystemTrustManager(){
    	X509TrustManager systemTrustManager = null;
        try {
        	TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default set of trusted CAs.
            trustManagerFactory.init((KeyStore) null);
    		
    		// The first X509TrustManager returned is used; any others are ignored.
    		for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
                if (trustManager instanceof X509TrustManager) {
                	systemTrustManager = (X509TrustManager) trustManager;
                	break;
                }
    		}
    		
        } catch (Exception e) {
        	e.printStackTrace();
        }
        
        if(systemTrustManager != null)
        	AppLogger.info("NORRETIX", "X509TrustManager: initialized; " + systemTrustManager);
        else AppLogger.warn("NORRETIX", "X509TrustManager: NULL, not initialized!!");
        
        return systemTrustManager;
    }
    
    // Server checks are delegated to the platform's default trust manager.
    private static class DelegatingTrustManager implements X509TrustManager {
        @Override public void checkClientTrusted(X509Certificate[] x509Certificates, String s) { }
        
        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException{
            // Without a system manager no chain is accepted, so every TLS handshake through this
            // factory is refused.
            if (systemTrustManager == null) 
                throw new CertificateException();
            
            systemTrustManager.checkServerTrusted(chain, authType);            
        }
        
        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Returns an empty array rather than null when there is no system manager.
            if(systemTrustManager != null)
            	return systemTrustManager.getAcceptedIssuers();
            else return new X509Certificate[0];
        }
    }
    
    public static void install() {
    	SSLSocketFactory appSocketFactory = createSocketFactory();
    	if (appSocketFactory != null) {
    		AppLogger.info("NORRETIX", "AppSSLSocketFactory: initialized; " + appSocketFactory);
    		// The verifier is constructed before the default is replaced, so it captures the
    		// previous default; calling install() again would wrap the earlier HostnameChecker
    		// instead.
    		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameChecker()); 
    		HttpsURLConnection.setDefaultSSLSocketFactory(appSocketFactory);
    	} else new NorretixException("AppSSLSocketFactory: NULL");
    }
    
    private static class HostnameChecker implements HostnameVerifier {
        // verifier that was the default before this one is installed
        private final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // Both checks must pass: the requested host must equal the session's peer host,
            // ignoring case, and the previous default verifier must also accept it.
            return hostname.equalsIgnoreCase(session.getPeerHost()) && defaultVerifier.verify(hostname, session);
        }
    }
}
