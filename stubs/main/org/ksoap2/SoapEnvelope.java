// Stand-in for ksoap2 (org.ksoap2), which the registry does not serve: a small SOAP 1.1 client with
// only the members the EyeCloud callers use.
package org.ksoap2;

public class SoapEnvelope {
    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public final String xsd = "http://www.w3.org/2001/XMLSchema";
    public final String xsi = "http://www.w3.org/2001/XMLSchema-instance";
    /** The parsed body of the response: a serialization.SoapObject. */
    public Object bodyIn;
    /** The request's body. */
    public Object bodyOut;
    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
