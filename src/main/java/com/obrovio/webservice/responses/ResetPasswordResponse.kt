/*
 * Defines an empty class with no properties or behavior.
 */
package com.obrovio.webservice.responses

class ResetPasswordResponse()
