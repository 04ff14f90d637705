package co.uk.zalvolia.fastdeliveryroute.core;

import ch.boye.httpclientandroidlib.client.ClientProtocolException;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

/**
 * Web-service calls and the compression of stored JSON.
 */
public class Core {
	/**
	 * Setting that points the Google Maps web-service host elsewhere (e.g. "http://127.0.0.1:8089");
	 * unset, URLs go out as given.
	 */
	public static final String MAPS_HOST_PROPERTY = "fdr.maps.host";
	private static final String MAPS_HOST_PATTERN = "^https?://maps\\.googleapis\\.com";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	/** Gzip of the UTF-8 text. */
	public byte[] compress(String text) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	/** HTTP GET of the URL, parsed as JSON. An answer other than 200 is a ClientProtocolException. */
	public JsonNode getJsonNodeFromURL(String url) throws ClientProtocolException, IOException {
		String mapsHost = System.getProperty(MAPS_HOST_PROPERTY);
		if (mapsHost != null && !mapsHost.equals("")) {
			url = url.replaceFirst(MAPS_HOST_PATTERN, mapsHost);
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new ClientProtocolException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			try (InputStream in = connection.getInputStream()) {
				return MAPPER.readTree(in);
			}
		} finally {
			connection.disconnect();
		}
	}

	/** True for the status "OK" of a Google Maps web-service answer. */
	public boolean mapJSONCheckStatus(String status) {
		return "OK".equals(status);
	}
}
