package com.obrovio.webservice.objects;

import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * The request element of the body (named after the operation's request, e.g. StringRequest) and
 * its parameters and objects in the order they were added.
 */
public class SoapRequest extends SoapObj {

    String mName;

    final ArrayList<SoapBodyObject> mObjects = new ArrayList<>();

    public void setName(String name) {
        mName = name;
    }

    public ArrayList<SoapBodyObject> getObjects() {
        return mObjects;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        // The namespace is the body's, already declared on the Body element
        serializer.initData(isRootElement ? getProperty(mName) : "");
        // Each member is given the request's namespace each time it is written, so members added
        // before the namespace was set still get it.
        for (SoapBodyObject object : mObjects) {
            if (getNamespace() != null) {
                object.setNamespace(getNamespace().getPrefix(), getNamespace().getUri());
            }
            // true makes every member open its own element.
            object.serialize(serializer, true);
        }
        // Matches the initData above: an element is closed only when one was opened with a name.
        serializer.endData(isRootElement);
    }
}
