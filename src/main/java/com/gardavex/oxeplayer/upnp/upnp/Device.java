package com.gardavex.oxeplayer.upnp.upnp;

/**
 * A media renderer found by discovery: what its description gave (friendly name, UDN and the
 * absolute control URLs of its AVTransport and RenderingControl services).
 */
public class Device {
    private final String friendlyName;
    private final String uuid;
    private final String avTransportURL;
    private final String renderingControlURL;

    public Device(String friendlyName, String uuid, String avTransportURL, String renderingControlURL) {
        this.friendlyName = friendlyName;
        this.uuid = uuid;
        this.avTransportURL = avTransportURL;
        this.renderingControlURL = renderingControlURL;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    /** The device's UDN, e.g. "uuid:2fac1234-...". */
    public String getUUID() {
        return uuid;
    }

    public String getAVTransportURL() {
        return avTransportURL;
    }

    public String getRenderingControlURL() {
        return renderingControlURL;
    }
}
