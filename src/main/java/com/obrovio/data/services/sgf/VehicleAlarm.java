package com.obrovio.data.services.sgf;

/**
 * An alarm of a vehicle: its id and name; Auto marks the alarms the system raises by itself
 * rather than the driver.
 */
public class VehicleAlarm extends VehicleItem {

    public VehicleAlarm() {
    }

    /**
     * Element name written when this alarm is serialized as a root element.
     */
    @Override
    String rootName() {
        return "VehicleAlarm";
    }
}
