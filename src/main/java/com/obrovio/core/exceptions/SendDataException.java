package com.obrovio.core.exceptions;

/**
 * Pending data of an entity could not be sent (e.g. the entity is not in the schema, or no field
 * of the row may go through the active network channel).
 */
public class SendDataException extends Exception {

    /**
     * Only the message tells the cases apart; there is no error code.
     */
    public SendDataException(String message) {
        super(message);
    }
}
