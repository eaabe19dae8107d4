package com.cynerel.cadreo.core.network;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.cynerel.cadreo.R;
import com.cynerel.cadreo.core.model.ResponseDescription;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * Calls the server: each method is a POST of JSON to server_url + method, answered with the
 * envelope ResponseDescription reads. Runs off the UI thread.
 */
public class RequestHandler {
	/**
	 * Whether the stored user's login and password go with a call that does not carry its own.
	 * Calls made for someone who is not logged in, such as forgotUserPassword, set it false.
	 */
	public boolean hadAuthentificationParameters = true;

	public ResponseDescription request(Context context, String method, JSONObject parameters) throws Exception {
		if (hadAuthentificationParameters && !parameters.has("login")) {
			SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
			if (settings.getString("user_login", null) != null) {
				parameters.put("login", settings.getString("user_login", ""));
				parameters.put("pass", settings.getString("user_pass", ""));
			}
		}
		HttpURLConnection connection = open(context, method);
		connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
		return send(connection, parameters.toString().getBytes("UTF-8"));
	}

	/** Sends a file for the stored user; the reply's r.fid names it on the server. */
	public ResponseDescription upload(Context context, File file) throws Exception {
		SharedPreferences settings = context.getSharedPreferences("Preferences", Context.MODE_PRIVATE);
		String query = "?name=" + URLEncoder.encode(file.getName(), "UTF-8")
				+ "&login=" + URLEncoder.encode(settings.getString("user_login", ""), "UTF-8")
				+ "&pass=" + URLEncoder.encode(settings.getString("user_pass", ""), "UTF-8");
		HttpURLConnection connection = open(context, "upload" + query);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		return send(connection, read(new FileInputStream(file)));
	}

	/** The password as the server stores it: Base64 of its SHA-1 digest. */
	public static String encodePassword(String password) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-1").digest(password.getBytes("UTF-8"));
			return Base64.encodeToString(digest, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private HttpURLConnection open(Context context, String path) throws IOException {
		URL url = new URL(context.getString(R.string.server_url) + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(30000);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		return connection;
	}

	private ResponseDescription send(HttpURLConnection connection, byte[] body) throws Exception {
		try {
			OutputStream output = connection.getOutputStream();
			output.write(body);
			output.close();
			InputStream input = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
			return new ResponseDescription(new JSONObject(new String(read(input), "UTF-8")));
		} finally {
			connection.disconnect();
		}
	}

	private static byte[] read(InputStream input) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		while ((length = input.read(buffer)) > 0) {
			bytes.write(buffer, 0, length);
		}
		input.close();
		return bytes.toByteArray();
	}
}
