package com.gs.mobilegame.util;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class NetWorkTool {

	// body of an HTTP GET of the url; throws when the server can't be reached
	public static String getContent(String url) throws IOException {
		HttpClient client = new DefaultHttpClient();
		try {
			return EntityUtils.toString(client.execute(new HttpGet(url)).getEntity(), "UTF-8");
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

}
