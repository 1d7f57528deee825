/*
 * Checks JSONResponse.fromString. Only "success": 1 gives a JSONSuccess, whose datas() holds the
 * "datas" object. A value of 0 or -1, or no flag at all, gives a JSONFailure. Text that is not a
 * JSON object still yields a failure, with success() -1 and a non-null error message, rather than
 * an exception.
 */
package eu.pellavio.sdk.app.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JSONResponseTest {

    @Test
    public void successOneIsASuccessWithItsDatas() {
        JSONResponse response = JSONResponse.fromString("{\"success\": 1, \"datas\": {\"user_uid\": \"u-1\"}}");
        assertTrue(response instanceof JSONSuccess && response.isSuccess());
        assertEquals("u-1", response.datas().get("user_uid"));
    }

    @Test
    public void anyOtherAnswerIsAFailure() {
        // The last answer has datas but no success key, and it still counts as a failure.
        for (String answer : new String[] { "{\"success\": 0}", "{\"success\": -1, \"error\": {\"message\": \"Unknown API key\"}}", "{\"datas\": {}}" }) {
            JSONResponse response = JSONResponse.fromString(answer);
            assertTrue(answer, response instanceof JSONFailure && !response.isSuccess());
        }
        // HTML, an array and a bare number all parse to something other than an object.
        for (String notAnObject : new String[] { "<html>Server error</html>", "[1, 2]", "42" }) {
            JSONResponse response = JSONResponse.fromString(notAnObject);
            assertFalse(response.isSuccess());
            assertEquals(-1, response.success());
            assertNotNull(response.errorMessage());
        }
    }
}
