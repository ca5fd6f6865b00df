package com.radiusnetworks.statuskit.api;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * A status code of -1 means no HTTP status was read; then both isSuccessful and isError are false.
 */
public class Response {

	public static final int NULL_STATUS_CODE = -1;

	protected static final String JSON_CONTENT_TYPE = "application/json";

	protected static final String JSON_ERROR_KEY = "error";

	protected String mErrorDetails = null;

	protected Exception mException = null;

	protected int mStatusCode = NULL_STATUS_CODE;

	protected String mStatusMessage = null;

	public static Response exceptionResponse(Exception e) {
		final Response response = new Response();
		response.mException = e;
		return response;
	}

	public static Response httpResponse(final HttpURLConnection connection) {
		final Response response = new Response();

		try {
			// If reading the status throws, the exception is stored and whatever fields were set
			// before it stay set.
			response.mStatusCode = connection.getResponseCode();
			response.mStatusMessage = connection.getResponseMessage();

			final int length = connection.getContentLength();
			final String contentType = connection.getContentType();

			// Details are read only for a JSON body of known positive length; chunked or non-JSON
			// bodies leave them null.
			if (length > 0 && contentType != null
					&& contentType.startsWith(JSON_CONTENT_TYPE)) {

				// The error stream is null for successful responses, so this has no effect on a
				// 2xx response.
				response.setErrorDetails(connection.getErrorStream(), length);
			}
		} catch (final Exception e) {
			response.mException = e;
		}

		return response;
	}

	Response() {
	}

	/**
	 * If present, details for when {@link #isError()} is {@code true}
	 * 
	 * @return error details
	 */
	public String getErrorDetails() {
		return mErrorDetails;
	}

	/**
	 * @return exception
	 */
	public Exception getException() {
		return mException;
	}

	/**
	 * @return the HTTP Status Code where appropriate (for successful and error
	 *         codes).
	 */
	public int getStatusCode() {
		return mStatusCode;
	}

	/**
	 * @return the HTTP Status Message where appropriate (for successful and
	 *         error codes).
	 */
	public String getStatusMessage() {
		return mStatusMessage;
	}

	/**
	 * @return {@code true} if the network request returned an error message.
	 */
	public boolean isError() {
		return mStatusCode >= 400 && mStatusCode < 600;
	}

	/**
	 * 
	 * @return {@code true} if the network request resulted in an exception.
	 */
	public boolean isException() {
		return mException != null;
	}

	/**
	 * @return {@code true} if the network request was successful.
	 */
	public boolean isSuccessful() {
		return mStatusCode >= 200 && mStatusCode < 300;
	}

	/**
	 * Populate the error details from the error stream.
	 * 
	 * @param stream input stream set for an error condition.
	 * @param length content length.
	 */
	protected void setErrorDetails(final InputStream stream, final int length)
			throws Exception {

		if (stream == null) {
			return;
		}

		StringBuilder errorJson = new StringBuilder();
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(stream));
		String line = reader.readLine();
		while (line != null) {
			errorJson.append(line);
			line = reader.readLine();
		}

		// A body that is not a JSON object throws here. httpResponse then keeps the exception
		// while the status code stays set.
		final JSONObject json = new JSONObject(errorJson.toString());

		// Prefers the "error" field; otherwise the whole body is the detail text.
		if (json.has(JSON_ERROR_KEY)) {
			mErrorDetails = json.getString(JSON_ERROR_KEY);
		} else {
			mErrorDetails = errorJson.toString();
		}
	}
}
