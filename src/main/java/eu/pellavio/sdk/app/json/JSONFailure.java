/*
 * JSONResponse whose isSuccess is always false, wrapping a rejected or fallback reply body.
 */
package eu.pellavio.sdk.app.json;

import org.json.simple.JSONObject;

public class JSONFailure extends JSONResponse {

	public JSONFailure(JSONObject _jsonObject) {
		super(_jsonObject);
	}

	@Override
	public boolean isSuccess() {
		return false;
	}

}
