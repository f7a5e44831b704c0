package com.obrovio.webservice.responses

/**
 * Login configuration of a client; no field of it is read by the app.
 */
class ClientConfigResponse
