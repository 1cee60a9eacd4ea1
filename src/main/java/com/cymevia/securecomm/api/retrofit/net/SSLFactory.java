/*
 * Supplies a HostnameVerifier that passes each hostname and session to the platform's default
 * HTTPS hostname verifier, fetching that verifier anew on every verify call.
 */
package com.cymevia.securecomm.api.retrofit.net;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class SSLFactory {

  public static HostnameVerifier getHostnameVerifier(String[] domainname) {
    HostnameVerifier hostnameVerifier = (String hostname, SSLSession session) -> {
      return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    };
    return hostnameVerifier;
  }
}
