package com.obrovio.webservice.responses

/**
 * A client found by its code; no field of it is read by the app.
 */
class ClientDataResponse
