/* Stand-in for JAXM's URLEndpoint (not on any registry): the address a SOAP message goes to. */
package javax.xml.messaging;

public class URLEndpoint {

    private final String mUrl;

    public URLEndpoint(String url) {
        mUrl = url;
    }

    public String getURL() {
        return mUrl;
    }

    @Override
    public String toString() {
        return mUrl;
    }
}
