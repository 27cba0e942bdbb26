/*
 * Device registration result; the parser rejects it unless both fields are non-empty.
 */
package wsk.key.p12.entitlement;

public class RegisterDeviceResponse {

    public String deviceId = null;
    public String deviceTicket = null;
}
