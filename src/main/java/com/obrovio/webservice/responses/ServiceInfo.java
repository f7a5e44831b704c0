package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * One SOAP service of the server: its URL, namespace, contract (for the SOAPAction), name and
 * password. Read from a GetServices response ({@code <Contract>, <Name>, <Namespace>,
 * <Password>, <Url>}) and kept in the app state with Gson. Not a Serializable: its getNamespace
 * is the service's namespace URI.
 */
public class ServiceInfo implements ISerializable {

    String mUrl;

    String mNamespace;

    String mContract;

    String mName;

    String mPassword;

    /**
     * The no-argument constructor lets readList build items through ServiceInfo::new; it is
     * package-private.
     */
    ServiceInfo() {
    }

    public ServiceInfo(String url, String namespace, String contract, String name, String password) {
        mUrl = url;
        mNamespace = namespace;
        mContract = contract;
        mName = name;
        mPassword = password;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Returns the namespace URI as a String, not a Namespace object with a prefix.
     */
    public String getNamespace() {
        return mNamespace;
    }

    public String getContract() {
        return mContract;
    }

    public String getName() {
        return mName;
    }

    public String getPassword() {
        return mPassword;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ServiceInfo" : "");
        // Same element names as the GetServices response, with no prefix, and written in the same
        // order.
        serializer.addProperty("Contract", mContract);
        serializer.addProperty("Name", mName);
        serializer.addProperty("Namespace", mNamespace);
        serializer.addProperty("Password", mPassword);
        serializer.addProperty("Url", mUrl);
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                // Strips any prefix by hand. indexOf returns -1 when there is no colon, so +1
                // keeps the whole name; "a:Url" gives "Url" and "Url" stays "Url".
                String property = node.name.substring(node.name.indexOf(':') + 1);
                if (property.equals("Contract")) {
                    mContract = node.value;
                } else if (property.equals("Name")) {
                    mName = node.value;
                } else if (property.equals("Namespace")) {
                    mNamespace = node.value;
                } else if (property.equals("Password")) {
                    mPassword = node.value;
                } else if (property.equals("Url")) {
                    mUrl = node.value;
                }
            }
        }
    }
}
