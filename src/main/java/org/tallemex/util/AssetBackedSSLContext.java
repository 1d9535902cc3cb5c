/*
 * Builds a TLS SSLContext whose trust managers come from a BKS keystore read from the app's
 * assets.
 */
package org.tallemex.util;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Build SSLContext trusting the certificates of a BKS keystore which lies in the assets folder
 */
public class AssetBackedSSLContext {

  private AssetBackedSSLContext() {}

  public static SSLContext fromAsset(Context context, String filename, String password) {
    SSLContext sc;
    try {
      InputStream keyAsset = context.getAssets().open(filename);
      KeyStore ks = KeyStore.getInstance("BKS");
      ks.load(keyAsset, password.toCharArray());
      TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
      tmf.init(ks);
      sc = SSLContext.getInstance("TLS");
      // No key managers are given, so no client certificate is offered; a null random source
      // selects the default.
      sc.init(null, tmf.getTrustManagers(), null);
    } catch(Exception e) {
      e.printStackTrace();
      return null;
    }
    return sc;
  }

}
