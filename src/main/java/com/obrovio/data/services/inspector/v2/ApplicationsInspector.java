package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Request of an update package for applications: their entities with the local synchronization
 * state, the values of the system variables of their filters and the number of rows per package
 * block.
 */
public class ApplicationsInspector extends Serializable {

    ApplicationEntities[] mApplicationsEntities;
    FilterVariable[] mFilterVariables;
    int mBlockSize;

    public ApplicationsInspector() {
    }

    public ApplicationsInspector(ApplicationEntities[] applicationsEntities,
                                 FilterVariable[] filterVariables, int blockSize) {
        this.mApplicationsEntities = applicationsEntities;
        this.mFilterVariables = filterVariables;
        this.mBlockSize = blockSize;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "ApplicationsInspector" : "");
        if (mApplicationsEntities != null) {
            serializer.initData(getProperty("ApplicationsEntities"));
            for (ApplicationEntities applicationEntities : mApplicationsEntities) {
                applicationEntities.serialize(serializer, true);
            }
            serializer.endData(true);
        }
        serializer.addProperty(getProperty("BlockSize"), String.valueOf(mBlockSize));
        if (mFilterVariables != null) {
            serializer.initData(getProperty("FilterVariables"));
            for (FilterVariable filterVariable : mFilterVariables) {
                filterVariable.serialize(serializer, true);
            }
            serializer.endData(true);
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("ApplicationsEntities")) {
                    ArrayList<ApplicationEntities> applications = new ArrayList<>();
                    for (Serializer.SerializedNode item : node.children) {
                        ApplicationEntities applicationEntities = new ApplicationEntities();
                        applicationEntities.deserialize(item.children);
                        applications.add(applicationEntities);
                    }
                    mApplicationsEntities = applications.toArray(new ApplicationEntities[0]);
                } else if (property.equals("BlockSize")) {
                    try {
                        mBlockSize = Integer.parseInt(node.value);
                    } catch (NumberFormatException e) {
                        mBlockSize = 0;
                    }
                } else if (property.equals("FilterVariables")) {
                    ArrayList<FilterVariable> variables = new ArrayList<>();
                    for (Serializer.SerializedNode item : node.children) {
                        FilterVariable filterVariable = new FilterVariable();
                        filterVariable.deserialize(item.children);
                        variables.add(filterVariable);
                    }
                    mFilterVariables = variables.toArray(new FilterVariable[0]);
                }
            }
        }
    }

    /**
     * For example "[5:[12-3(d){}]] [$_AppId=5] 1000".
     */
    @Override
    public String toString() {
        return Arrays.toString(mApplicationsEntities) + " " + Arrays.toString(mFilterVariables) + " " + mBlockSize;
    }
}
