package com.obrovio.webservice.objects;

import java.util.ArrayList;

/**
 * The headers of a SOAP response, in document order.
 */
public class WebServiceParamList extends ArrayList<WebServiceParam> {

    /**
     * @param name local name of the header element, without prefix
     * @return the first header with that name, or null when there is none
     */
    public WebServiceParam getParamByName(String name) {
        for (WebServiceParam param : this) {
            // Exact, case-sensitive match; when names repeat, the earliest header wins.
            if (param.getName().equals(name)) {
                return param;
            }
        }
        return null;
    }
}
