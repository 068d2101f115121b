/*
 * Defines numeric codes for four OAuth providers and a read-only table from each code to the name
 * of its login link, filled once when the class loads.
 */
package com.mt.app.spaces.oauth;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class OAuthConst
{
    public static class PROVIDER
    {
        public static final Integer VK = 1;
        public static final Integer ODNOKLASSNIKI = 2;
        public static final Integer MY_MIR = 3;
        public static final Integer FACEBOOK = 4;
    }

    /**
     * Keys are the int values 1 to 4 from PROVIDER; a lookup for any other code returns null.
     */
    public static final Map<Integer, String> PROVIDER_TO_LINK_NAME;

    static
    {
        Map<Integer, String> aMap = new HashMap<>();
        aMap.put(PROVIDER.VK.intValue(), "vk_login_URL");
        aMap.put(PROVIDER.ODNOKLASSNIKI.intValue(), "ok_login_URL");
        aMap.put(PROVIDER.MY_MIR.intValue(), "mail_ru_login_URL");
        aMap.put(PROVIDER.FACEBOOK.intValue(), "facebook_login_URL");

        PROVIDER_TO_LINK_NAME = Collections.unmodifiableMap(aMap);
    }

}
