package com.obrovio.data.services.users;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * The signed-in user as the server's getUser answers it; rfClient and rfContract are the ids of
 * the user's client and contract.
 */
public class User extends Serializable {

    String mApellido1;
    String mApellido2;
    String mEmail;
    String mLogin;
    String mNombre;
    long mRfClient;
    long mRfContract;

    public User() {
    }

    public String getApellido1() {
        return mApellido1;
    }

    public String getApellido2() {
        return mApellido2;
    }

    public String getEmail() {
        return mEmail;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getNombre() {
        return mNombre;
    }

    public long getrfClient() {
        return mRfClient;
    }

    public long getrfContract() {
        return mRfContract;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "User" : "");
        // String members are written only when non-null; rfClient and rfContract are always
        // written, as 0 when unknown.
        if (mApellido1 != null)
            serializer.addProperty(getProperty("Apellido1"), mApellido1);
        if (mApellido2 != null)
            serializer.addProperty(getProperty("Apellido2"), mApellido2);
        if (mEmail != null)
            serializer.addProperty(getProperty("Email"), mEmail);
        if (mLogin != null)
            serializer.addProperty(getProperty("Login"), mLogin);
        if (mNombre != null)
            serializer.addProperty(getProperty("Nombre"), mNombre);
        serializer.addProperty(getProperty("rfClient"), String.valueOf(mRfClient));
        serializer.addProperty(getProperty("rfContract"), String.valueOf(mRfContract));
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // Fills members in place; absent members keep their values and unknown names are ignored.
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("Apellido1")) {
                    mApellido1 = node.value;
                } else if (property.equals("Apellido2")) {
                    mApellido2 = node.value;
                } else if (property.equals("Email")) {
                    mEmail = node.value;
                } else if (property.equals("Login")) {
                    mLogin = node.value;
                } else if (property.equals("Nombre")) {
                    mNombre = node.value;
                } else if (property.equals("rfClient")) {
                    // A missing or non-numeric id reads as 0.
                    mRfClient = parseLong(node.value);
                } else if (property.equals("rfContract")) {
                    mRfContract = parseLong(node.value);
                }
            }
        }
    }

    /**
     * Package-visible so UserContract reads its ids the same way. Returns 0 for null or
     * non-numeric text rather than throwing.
     */
    static long parseLong(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
