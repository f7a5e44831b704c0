package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Namespace;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.SoapParam;

import java.util.ArrayList;

/**
 * One member of the body request: a simple param, an object or a list. Its element is named with
 * the request's prefix; an object's members and a list's items carry their own prefix.
 */
public class SoapBodyObject extends SoapObj {

    SoapParam mParam;

    Serializable mObject;

    ArrayList mList;

    String mName;

    Namespace mListNamespace;

    public SoapBodyObject(SoapParam param) {
        mParam = param;
        mName = param.getName();
    }

    /**
     * @param object written as nil when null
     */
    public SoapBodyObject(Serializable object, String name) {
        mObject = object;
        mName = name;
    }

    public SoapBodyObject(ArrayList list, String name) {
        mList = list;
        mName = name;
    }

    /**
     * @param namespace declared on the list element and set on each item
     */
    public SoapBodyObject(ArrayList list, String name, Namespace namespace) {
        mList = list;
        mName = name;
        mListNamespace = namespace;
    }

    /**
     * Writes the member's element; the namespace is the request's, already declared.
     */
    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // Three shapes: a param writes one text element, a null object or list writes an empty
        // element, and anything else writes an element with children.
        if (mParam != null) {
            serializer.addProperty(getProperty(mName), mParam.getValue());
        } else if (mObject == null && mList == null) {
            // The object constructor given a null object ends here, and so do the list
            // constructors given a null list.
            serializer.addProperty(getProperty(mName), null);
        } else {
            serializer.initData(getProperty(mName));
            if (mObject != null) {
                // The object's members carry its prefix, declared on this element
                if (mObject.getNamespace() != null) {
                    // Declared on this element, so the prefix is in scope only for the object's
                    // own members.
                    declareNamespace(serializer, mObject.getNamespace());
                }
                mObject.serialize(serializer, false);
            } else {
                if (mListNamespace != null) {
                    declareNamespace(serializer, mListNamespace);
                }
                for (Object item : mList) {
                    // Items that are not Serializable keep whatever namespace they already have.
                    if (mListNamespace != null && item instanceof Serializable) {
                        ((Serializable) item).setNamespace(mListNamespace.getPrefix(), mListNamespace.getUri());
                    }
                    ((ISerializable) item).serialize(serializer, true);
                }
            }
            // Always closes the element, so an empty list still writes an empty element.
            serializer.endData(true);
        }
    }
}
