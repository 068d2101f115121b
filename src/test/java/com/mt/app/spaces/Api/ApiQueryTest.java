/*
 * Checks how ApiQuery.getCodeString turns a server's code into a text, given either the bare code
 * or an answer object with a code field. A known code gives the app's string resource, code 2002
 * gives the answer's own message, and a code the app has no text for gives the empty string.
 */
package com.mt.app.spaces.Api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.mt.app.spaces.R;
import com.mt.app.spaces.SpacesApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiQueryTest {

    @Test
    public void errorCodesMapToTheirMessages() throws Exception {
        SpacesApp app = SpacesApp.getInstance();
        assertEquals(app.getString(R.string.AUTH_ERR_WRONG_LOGIN_OR_PASSWORD),
                ApiQuery.getCodeString(ApiConst.API_CODE.AUTH.ERR_WRONG_LOGIN_OR_PASSWORD));
        // The object holds only the code, so a non-empty result shows that the JSON form also
        // looks the text up by its code.
        assertFalse(ApiQuery.getCodeString(new JSONObject().put("code", ApiConst.API_CODE.AUTH.ERR_WRONG_LOGIN_OR_PASSWORD)).isEmpty());
        // 2002 carries its own text
        assertEquals("Текст", ApiQuery.getCodeString(new JSONObject().put("code", 2002).put("message", "Текст")));
    }

    @Test
    public void aCodeWithoutItsOwnMessageGivesNoText() throws Exception {
        // a code the app has no text for, as a newer server may send
        assertEquals("", ApiQuery.getCodeString(4321));
        assertEquals("", ApiQuery.getCodeString(new JSONObject().put("code", 4321)));
    }
}
