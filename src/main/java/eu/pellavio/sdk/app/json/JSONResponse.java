/*
 * Wraps a parsed server reply and reads its success, datas and error fields. fromString is the
 * entry point: it parses the text once and picks the JSONSuccess or JSONFailure subclass, so
 * isSuccess answers from the type without reading the object again.
 */
package eu.pellavio.sdk.app.json;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public abstract class JSONResponse {

    private JSONObject _jsonObject;

    public JSONResponse(JSONObject _jsonObject)
    {
        this._jsonObject = _jsonObject;
    }

    public abstract boolean isSuccess();

    public Object get(String key)
    {
        return _jsonObject.get(key);
    }

    public int success()
    {
        // The value is read through toString, so the number 1 and the text "1" both give 1, while
        // a value such as 1.0 throws NumberFormatException.
        if (_jsonObject.containsKey("success"))
            return Integer.valueOf(_jsonObject.get("success").toString());

        return 0;
    }

    public JSONObject datas()
    {
        return (JSONObject) _jsonObject.get("datas");
    }

    public JSONObject error()
    {
        return (JSONObject) _jsonObject.get("error");
    }

    public String errorMessage()
    {
        return error().get("message").toString();
    }

    public static JSONResponse fromString(String _string)
    {
        Object _parsed = JSONValue.parse(_string);
        JSONObject _jsonObject = _parsed instanceof JSONObject ? (JSONObject) _parsed : null;
        // Any parse result that is not a JSON object, null included, becomes a failure with a
        // built-in body whose success is -1, so error() and errorMessage() still have a message to
        // read.
        if (_jsonObject == null)
            return new JSONFailure((JSONObject) JSONValue.parse("{ \"success\": -1, \"datas\": null, \"error\": { \"code\": -10000, \"message\": \"Une erreur s\'est produite.\" } }"));

        // Example: {"success":2} fails the != 1 test and becomes JSONFailure; a missing key
        // short-circuits before any parse.
        if (_jsonObject.containsKey("success") == false || Integer.valueOf(_jsonObject.get("success").toString()) != 1)
            return new JSONFailure(_jsonObject);

        return new JSONSuccess(_jsonObject);
    }

}
