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
    /**
     * Rows per package block; 0 by default and still written as "0".
     */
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
            // Written in this order: application entities, block size, filter variables.
            writeList(serializer, "ApplicationsEntities", Arrays.asList(mApplicationsEntities));
        }
        serializer.addProperty(getProperty("BlockSize"), String.valueOf(mBlockSize));
        if (mFilterVariables != null) {
            writeList(serializer, "FilterVariables", Arrays.asList(mFilterVariables));
        }
        serializer.endData(isRootElement);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                String property = clearProperty(node.name);
                if (property.equals("ApplicationsEntities")) {
                    // A repeated node replaces the earlier array rather than extending it.
                    mApplicationsEntities = readList(node, ApplicationEntities::new).toArray(new ApplicationEntities[0]);
                } else if (property.equals("BlockSize")) {
                    try {
                        mBlockSize = Integer.parseInt(node.value);
                    } catch (NumberFormatException e) {
                        // A bad value becomes 0 instead of keeping the previous block size.
                        mBlockSize = 0;
                    }
                } else if (property.equals("FilterVariables")) {
                    mFilterVariables = readList(node, FilterVariable::new).toArray(new FilterVariable[0]);
                }
            }
        }
    }

    /**
     * For example "[5:[12-3(d){}]] [$_AppId=5] 1000".
     */
    @Override
    public String toString() {
        // A null array prints as "null".
        return Arrays.toString(mApplicationsEntities) + " " + Arrays.toString(mFilterVariables) + " " + mBlockSize;
    }
}
