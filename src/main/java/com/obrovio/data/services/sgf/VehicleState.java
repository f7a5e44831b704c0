package com.obrovio.data.services.sgf;

/**
 * A state a vehicle can be in (e.g. working, resting); Auto marks the states the system sets by
 * itself rather than the driver.
 */
public class VehicleState extends VehicleItem {

    public VehicleState() {
    }

    /**
     * Sets the id, name and Auto flag in one step, without deserializing.
     */
    public VehicleState(int id, String name, boolean auto) {
        super(id, name, auto);
    }

    @Override
    String rootName() {
        return "VehicleState";
    }
}
