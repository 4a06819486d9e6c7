/*
 * Posts a purchase's signed data, signature, product id and user id as a URL-encoded form to one
 * fixed URL. On HTTP 200 it copies the response body into the caller's stream and returns true.
 * Any other status or any IOException gives false, and the caller's stream is never closed here.
 */
package com.fenvalia.engine;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// Has the signature server check a purchase and send the product's file.
public class SignatureVerifier {
	private final String url;

	public SignatureVerifier(String url) {
		this.url = url;
	}

	public boolean downloadAndVerify(String signedData, String signature, String productId,
			String userId, OutputStream out) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			String body = "signedData=" + encode(signedData) + "&signature=" + encode(signature)
					+ "&productId=" + encode(productId) + "&userId=" + encode(userId);
			connection.getOutputStream().write(body.getBytes("UTF-8"));
			// A status other than 200 returns before anything is written to out.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			in.close();
			return true;
		} catch (IOException e) {
			Log.e("SignatureVerifier", "download failed: " + e);
			return false;
		}
	}

	private static String encode(String value) throws IOException {
		// A null value is sent as an empty field, as in "userId=", not as the text null.
		return value == null ? "" : URLEncoder.encode(value, "UTF-8");
	}
}
