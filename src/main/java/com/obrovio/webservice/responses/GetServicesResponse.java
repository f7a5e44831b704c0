package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * The server's service list and its backoffice version: {@code <PlatformVersion>} and
 * {@code <Services>} with one {@code <ServiceInfo>} per service. Also the Gson wrapper of the
 * saved service list.
 */
public class GetServicesResponse extends Serializable {

    String mPlatformVersion;

    /**
     * Starts empty, so a response without Services gives an empty list rather than null.
     */
    ArrayList<ServiceInfo> mServices = new ArrayList<>();

    public GetServicesResponse() {
    }

    /**
     * Used for the saved list, so PlatformVersion stays null.
     */
    public GetServicesResponse(ArrayList<ServiceInfo> services) {
        mServices = services;
    }

    public ArrayList<ServiceInfo> getServices() {
        return mServices;
    }

    /**
     * Backoffice version, e.g. "1.14.5.21"; null for a saved list.
     */
    public String getPlatformVersion() {
        return mPlatformVersion;
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("PlatformVersion")) {
                    // Kept as text and not parsed, so any version format passes through unchanged.
                    mPlatformVersion = node.value;
                } else if (property.equals("Services")) {
                    // Replaces the list set up by the constructor.
                    mServices = readList(node, ServiceInfo::new);
                }
            }
        }
    }
}
