package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.SoapParam;

import java.util.ArrayList;

/**
 * Content of the Header element: one element per param, named with the param's own prefix or,
 * without one, with the header's prefix.
 */
public class SoapHeader extends SoapObj {

    final ArrayList<SoapParam> mParams = new ArrayList<>();

    public ArrayList<SoapParam> getParams() {
        return mParams;
    }

    /**
     * Writes into the Header element the envelope opened; isRootElement is not used.
     */
    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // false because the envelope has already opened the Header element.
        super.serialize(serializer, false);
        // Every declaration goes on the Header element before its first child
        for (SoapParam param : mParams) {
            if (param.getNamespace() != null) {
                declareNamespace(serializer, param.getNamespace());
            }
        }
        // This is a second pass, because the first addProperty writes a child element and no
        // declaration can follow it.
        for (SoapParam param : mParams) {
            // Each name takes the param's own prefix, or the header's prefix when the param has
            // none.
            String name = param.getNamespace() != null ? qualify(param.getNamespace(), param.getName())
                    : getProperty(param.getName());
            serializer.addProperty(name, param.getValue());
        }
    }
}
