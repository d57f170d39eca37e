package io.evrilor.maven.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class SMAPIWrapper {
	
	public static JSONObject createBot(String apiKey, String botName, String description) {
		return call("POST", "/bots", apiKey, "name=" + encode(botName) +
				(description != null ? "&description=" + encode(description) : ""));
	}
	
	public static JSONObject getBotSpec(String apiKey, String botName) {
		return call("GET", "/bots/" + encode(botName), apiKey, null);
	}
	
	public static JSONObject createGit(String botKey, String apiKey) {
		return call("POST", "/bots/" + encode(botKey) + "/git", apiKey, "");
	}
	
	public static String getUserId(String apiKey) {
		return field(call("GET", "/user", apiKey, null), "userid");
	}
	
	public static String getDevId(String apiKey, String userId, String botName) {
		return field(call("GET", "/users/" + encode(userId) + "/bots/" + encode(botName) + "/dev", apiKey, null), "devid");
	}
	
	public static JSONObject setCallback(String apiKey, String userId, String devId, String botName, String callback) {
		return call("POST", "/users/" + encode(userId) + "/bots/" + encode(botName) + "/callback", apiKey,
				"devid=" + encode(devId) + "&url=" + encode(callback));
	}
	
	private static String field(JSONObject resp, String name) {
		if (resp.getInt("status") != 200) {
			return null;
		}
		return new JSONObject(resp.getString("body")).optString(name, null);
	}
	
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	// returns {"status": HTTP code, "body": the answer's text}; a refused call keeps the platform's answer
	private static JSONObject call(String method, String path, String apiKey, String form) {
		JSONObject resp = new JSONObject();
		try {
			URL url = new URL(Constants.SMAPIConsts.API_URL + path);
			HttpURLConnection con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod(method);
			con.setConnectTimeout(30 * 1000);
			con.setReadTimeout(30 * 1000);
			con.setRequestProperty("apikey", apiKey);
			if (form != null) {
				con.setDoOutput(true);
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				try (OutputStream out = con.getOutputStream()) {
					out.write(form.getBytes("UTF-8"));
				}
			}
			int status = con.getResponseCode();
			InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
			resp.put("status", status);
			resp.put("body", in != null ? HttpUtils.convertStreamToString(in) : "");
		} catch (Exception e) {
			resp.put("status", -1);
			resp.put("body", String.valueOf(e.getMessage()));
		}
		return resp;
	}
}
