/*
 * Carries the outcome of a server call: an error flag, an optional message, an optional JSON
 * payload and a numeric error code. Each constructor fills a subset, and errorCode stays 0 unless
 * the four-argument form sets it.
 */
package ro.ixnenia.wuxing.utils;

import org.json.JSONObject;

public class ServerResponse {

	public boolean isError;
	public String message;
	public JSONObject params;
	public int errorCode = 0;

	public ServerResponse() {}
	/**
	 * is_error is unboxed into the primitive field, so passing null throws NullPointerException.
	 */
	public ServerResponse(Boolean is_error, JSONObject params) {
		this.isError = is_error;
		this.params = params;
	}
	public ServerResponse(Boolean is_error, String message) {
		this.isError = is_error;
		this.message = message;
	}
	public ServerResponse(Boolean is_error, String message, JSONObject params) {
		this.isError = is_error;
		this.message = message;
		this.params = params;
	}
	public ServerResponse(Boolean is_error, String message, JSONObject params, int error_code) {
		this.isError = is_error;
		this.message = message;
		this.params = params;
		this.errorCode = error_code;
	}


}
