package com.obrovio.webservice.responses;

/**
 * Answer of the compatibility check; the app reads nothing from it.
 */
public class CompatibilityResponse {
}
