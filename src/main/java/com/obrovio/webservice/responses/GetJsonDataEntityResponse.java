package com.obrovio.webservice.responses;

/**
 * Answer of an entity data query; the app reads nothing from it.
 */
public class GetJsonDataEntityResponse {
}
