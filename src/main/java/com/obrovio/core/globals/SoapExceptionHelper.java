/*
 * Turns a SOAP service exception into a ServiceError that holds a numeric code and a message.
 * getError starts from a generic error carrying the exception's message. When a fault is attached,
 * it uses the platform fault's code and description if present. Otherwise it uses the fault string
 * and a code parsed from the fault code, or inferred from the message text. ServiceErrorCode
 * supplies the known numeric codes.
 */
package com.obrovio.core.globals;

import com.obrovio.webservice.objects.SoapException;

public class SoapExceptionHelper {
    public static boolean isSoapException(Exception ex) {
       // Compares exact classes, so a subclass of SoapException returns false.
       return ex.getClass().equals(SoapException.class);
    }

    public static ServiceError getError(SoapException ex) {
        ServiceError result = new ServiceError( ServiceErrorCode.GenericError.value, ex.getMessage());

        if (ex.getFault() != null) {
            result.setCode(ServiceErrorCode.GenericError.value);
            result.setMessage(ex.getMessage());

            String errorMessage;
            int errorCode;
            if (ex.getFault().getDetail() != null && ex.getFault().getDetail().getPlatformBaseFault() != null) {
                errorMessage = ex.getFault().getDetail().getPlatformBaseFault().getFaultDescription();
                errorCode = ex.getFault().getDetail().getPlatformBaseFault().getFaultCode();
            } else {
                errorMessage = ex.getFault().getFaultString();
                String errorStringCode = ex.getFault().getFaultCode();
                // Strips the "s:" prefix so that a code like "s:30004" parses as 30004.
                if (errorStringCode.startsWith("s:")) {
                    errorStringCode = errorStringCode.replace("s:", "");
                }

                Integer numErrorCode = null;
                try {
                    numErrorCode = Integer.valueOf(errorStringCode);
                } catch (NumberFormatException ignored) {
                    // Non-numeric fault code: resolved from the message below
                }
                // A numeric code wins. A non-numeric one such as "s:Client" falls back to matching
                // the fault string, which defaults to GenericError (1).
                errorCode = numErrorCode != null ? numErrorCode : getErrorCodeByMessage(errorMessage).value;


            }

            result = new ServiceError(errorCode, errorMessage);
        }

        return result;
    }

    /**
     * Tests the phrases in this order with case-sensitive substring matches. The first hit
     * decides, and no hit leaves GenericError.
     */
    private static ServiceErrorCode getErrorCodeByMessage(String faultMessage) {
        ServiceErrorCode result = ServiceErrorCode.GenericError;

        if (faultMessage.contains("Usuario o contraseña")) {
            result = ServiceErrorCode.IncorrectCredentials;
        } else if (faultMessage.contains("No se ha encontrado el cliente")) {
            result = ServiceErrorCode.ClientNotFound;
        } else if (faultMessage.contains("User has reached the maximum")) {
            result = ServiceErrorCode.EnrollingLimitReached;
        } else if (faultMessage.contains("Acceso desde el dispositivo actual")) {
            result = ServiceErrorCode.DeviceNotAuthorized;
        } else if (faultMessage.contains("The password has expired")) {
            result = ServiceErrorCode.PasswordExpired;
        }

        return result;
    }

    /**
     * Plain holder for a code and a message. The no-argument constructor defaults to GenericError
     * with an empty message.
     */
    public static class ServiceError {
        int code;
        String message;

        public ServiceError(){
            code = ServiceErrorCode.GenericError.value;
            message = "";
        }

        public ServiceError(int code, String message) {

            this.code = code;
            this.message = message;
        }

        public int getCode() {

            return code;
        }

        public void setCode(int _code) {
            code = _code;
        }

        public String getMessage() {

            return message;
        }

        public void setMessage(String _message) {
            message = _message;
        }
    }

    public enum ServiceErrorCode {
        GenericError(1),                //Generic Service Error
        TokenError(100101),             //General key authorization error
        TokenExpired(100102),           //Expired key authorization
        TokenNotIndicated(100103),      //SecurityToken Not Indicated
        GenericLoginError(30000),       //Unknown Login error
        ClientNotFound(30001),          //Client not found
        GetDataUser(30002),             //Error getting user data
        DeviceNotAuthorized(30003),     //Device not authorized
        IncorrectCredentials(30004),    //Incorrect credentials (Pass+Login)
        LostCredentials(30005),         //Lost credentials request
        EnrollingLimitReached(41201),   //Enrollment device limit reached
        OperationAlreadyDone(70501),  //The operation has already been applied to the entity
        PasswordExpired(30007);

        /**
         * Numeric code that getError stores in a ServiceError.
         */
        public int value;

        private ServiceErrorCode(int value) {
            this.value = value;
        }
    }
}
