package com.obrovio.core.exceptions;

/**
 * Fleet tracking errors: the vehicle, vehicle state or vehicle alarm asked for is not among the
 * ones downloaded for the client. The exceptions are inner classes, created as
 * {@code new TrackingErrors().new VehicleNotFoundException()}.
 */
public class TrackingErrors {

    /**
     * Inner, not static: each instance needs an enclosing TrackingErrors, hence the outer object
     * in the creation.
     */
    public class VehicleNotFoundException extends Exception {
        public VehicleNotFoundException() {
            // Fixed messages; the id of the missing item is not carried.
            super("Vehicle not found");
        }
    }

    public class VehicleStateNotFoundException extends Exception {
        public VehicleStateNotFoundException() {
            super("Vehicle state not found");
        }
    }

    public class VehicleAlarmNotFoundException extends Exception {
        public VehicleAlarmNotFoundException() {
            super("Vehicle alarm not found");
        }
    }
}
