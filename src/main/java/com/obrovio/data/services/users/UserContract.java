package com.obrovio.data.services.users;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A user of the client, as listed by the server and kept in the local user list. Written with the
 * same member names as {@link User}.
 */
public class UserContract extends Serializable {

    String mApellido1;
    String mApellido2;
    String mEmail;
    String mLogin;
    String mNombre;
    /**
     * Held as int here, although they are written under the same rfClient and rfContract names
     * that User keeps as long.
     */
    int mClient;
    int mContract;

    public UserContract() {
    }

    public UserContract(String apellido1, String apellido2, String email, String login, String nombre,
                        int client, int contract) {
        this.mApellido1 = apellido1;
        this.mApellido2 = apellido2;
        this.mEmail = email;
        this.mLogin = login;
        this.mNombre = nombre;
        this.mClient = client;
        this.mContract = contract;
    }

    public String getLogin() {
        return mLogin;
    }

    public int getClient() {
        return mClient;
    }

    public int getContract() {
        return mContract;
    }

    /**
     * The address of the user in messages: "client/contract/login", e.g. "12/34/user1"
     * (the messaging screen strips the "client/contract/" part back off to find the user).
     */
    public String getCompoundUser() {
        // A null login still yields a string, e.g. "12/34/null".
        return mClient + "/" + mContract + "/" + mLogin;
    }

    /**
     * Name and surnames joined by single spaces, leaving out the empty ones; the login when the
     * user has no name at all.
     */
    public String getFullUserName() {
        StringBuilder fullName = new StringBuilder();
        for (String part : new String[]{mNombre, mApellido1, mApellido2}) {
            // Blank parts are skipped and the others trimmed, e.g. " A ", null, "B" gives "A B".
            if (part != null && !part.trim().isEmpty()) {
                if (fullName.length() > 0)
                    fullName.append(' ');
                fullName.append(part.trim());
            }
        }
        // Falls back to the login, which may itself be null.
        return fullName.length() > 0 ? fullName.toString() : mLogin;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "UserContract" : "");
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
        // The ids are always written, so a reader gets 0 for an unset client or contract.
        serializer.addProperty(getProperty("rfClient"), String.valueOf(mClient));
        serializer.addProperty(getProperty("rfContract"), String.valueOf(mContract));
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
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
                    // Read with User's parser, so a missing or bad value becomes 0 before the cast
                    // to int.
                    mClient = (int) User.parseLong(node.value);
                } else if (property.equals("rfContract")) {
                    mContract = (int) User.parseLong(node.value);
                }
            }
        }
    }
}
