package com.obrovio.data.services.resources;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A resource file as the server sends it: name, mime type and the content in Base64 (Fichero).
 * A request for a resource sends one with only the id set.
 */
public class Resource extends Serializable {

    String mFichero;
    Identifier mId;
    String mMime;
    String mNombre;

    public Resource() {
    }

    /**
     * Any argument may be null; null fields are not written.
     */
    public Resource(String fichero, Identifier id, String mime, String nombre) {
        this.mFichero = fichero;
        this.mId = id;
        this.mMime = mime;
        this.mNombre = nombre;
    }

    public String getNombre() {
        return mNombre;
    }

    public void setNombre(String nombre) {
        this.mNombre = nombre;
    }

    public String getFichero() {
        return mFichero;
    }

    public String getMime() {
        return mMime;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "Resource" : "");
        // Null fields are left out, so a request holding only the id writes a single Id element.
        if (mFichero != null)
            serializer.addProperty(getProperty("Fichero"), mFichero);
        if (mId != null)
            serializer.addProperty(getProperty("Id"), mId.getString());
        if (mMime != null)
            serializer.addProperty(getProperty("Mime"), mMime);
        if (mNombre != null)
            serializer.addProperty(getProperty("Nombre"), mNombre);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                // Names not matched below are skipped; a repeated element overwrites the earlier
                // value.
                String property = clearProperty(node.name);
                if (property.equals("Fichero")) {
                    mFichero = node.value;
                } else if (property.equals("Id")) {
                    mId = Identifier.parse(node.value);
                } else if (property.equals("Mime")) {
                    mMime = node.value;
                } else if (property.equals("Nombre")) {
                    mNombre = node.value;
                }
            }
        }
    }
}
