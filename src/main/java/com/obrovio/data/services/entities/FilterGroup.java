package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * A list of {@link Filter filters} that must all be met. Also read from the JSON the web UI sends
 * ({@code {"Filters":[{"Field":..,"Operator":..,"Value":..}]}}), which the Serializer turns into
 * the same nodes as the XML.
 */
public class FilterGroup extends Serializable {

    ArrayList<Filter> mFilters;

    public FilterGroup() {
        mFilters = new ArrayList<>();
    }

    public ArrayList<Filter> getFilters() {
        return mFilters;
    }

    /**
     * The list is stored as given, so later changes to it show in this group.
     */
    public void setFilters(ArrayList<Filter> filters) {
        this.mFilters = filters;
    }

    /**
     * Copies every filter, so values of the copy can be replaced without touching this group.
     */
    @Override
    public FilterGroup clone() {
        // Builds a new group instead of calling super.clone(), so the filter list is never shared
        // with the copy.
        FilterGroup cloned = new FilterGroup();
        if (mFilters != null) {
            for (Filter filter : mFilters) {
                cloned.mFilters.add(new Filter(filter.getField(), filter.getValue(), filter.getOperator()));
            }
        } else {
            // A null list stays null rather than becoming empty, so the copy serializes like the
            // original.
            cloned.mFilters = null;
        }
        return cloned;
    }

    @Override
    public void serialize(Serializer serializer, boolean isRootElement) {
        serializer.initData(isRootElement ? "FilterGroup" : "");
        if (mFilters != null) {
            writeList(serializer, "Filters", mFilters);
        }
        serializer.endData(isRootElement);
    }

    /**
     * The items of "Filters" are read whatever their element name (XML "Filter", JSON array items
     * named after the array).
     */
    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null) {
            for (Serializer.SerializedNode node : nodes) {
                if (clearProperty(node.name).equals("Filters")) {
                    // A second "Filters" node replaces the list read so far instead of adding to
                    // it.
                    mFilters = readList(node, Filter::new);
                }
            }
        }
    }

    @Override
    public String toString() {
        // A null or empty list gives "". Two filters give "A Igual 1 AND B Menor 3".
        StringBuilder text = new StringBuilder();
        if (mFilters != null) {
            for (Filter filter : mFilters) {
                if (text.length() > 0) {
                    text.append(" AND ");
                }
                text.append(filter.toString());
            }
        }
        return text.toString();
    }
}
