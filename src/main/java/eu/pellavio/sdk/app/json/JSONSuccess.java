/*
 * JSONResponse whose isSuccess is always true; fromString builds it only when success equals 1.
 */
package eu.pellavio.sdk.app.json;

import org.json.simple.JSONObject;

public class JSONSuccess extends JSONResponse {

	public JSONSuccess(JSONObject _jsonObject) {
		super(_jsonObject);
	}

	@Override
	public boolean isSuccess() {
		return true;
	}

}
