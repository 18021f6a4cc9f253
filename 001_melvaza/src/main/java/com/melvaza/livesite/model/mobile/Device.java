package com.melvaza.livesite.model.mobile;

import com.melvaza.livesite.common.xml.XmlEmittable;
import com.melvaza.livesite.common.xml.XmlParseable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The Device class represents a device type for which rendering is wanted.
 * 
 * In XML it will be rendered in the following manner
 *      <Devices>
 *         <Device>phone</Device>
 *       </Devices>
 */

public class Device implements Serializable, XmlEmittable, XmlParseable {

    private static final long serialVersionUID = 1L;

    /**
     * Wrapper element name; getDevices reads only <Device> children nested inside it.
     */
    public static final String ELEMENT_DEVICES = "Devices";
    /**
     * Name of the element holding a single supported device string.
     */
    public static final String ELEMENT_DEVICE = "Device";

    /**
     * desktop, phone or tablet; null if the device string was not recognised.
     */
    private DeviceType deviceType;

    /**
     * Constructs a new <code>Device</code> from the specified <code>&lt;Device&gt;</code> element in a XML document.
     *
     * @param device a <code>&lt;Device&gt;</code> element.
     */
    public Device(final Element device) {
        // Unrecognised text leaves the device type null rather than throwing.
        this.parse(device);
    }

    public Device() {
    }

    /**
     * Gets a list of devices for the specified LiveSite element.
     *
     * @param livesiteElement element that may contain a <code>&lt;Devices&gt;</code> element
     * @return list of <code>Device</code>s, empty if there is no <code>&lt;Devices&gt;</code> element
     */
    public static List<Device> getDevices(final Element livesiteElement) {
        final List<Device> list = new ArrayList<>();
        // A missing <Devices> element gives an empty list, never null.
        if (null != livesiteElement.element(ELEMENT_DEVICES)) {
            for (final Iterator<Element> xi = livesiteElement.element(ELEMENT_DEVICES).elementIterator(ELEMENT_DEVICE);
                    xi.hasNext();) {
                // Each <Device> child is kept in document order, duplicates included, even when
                // its text matches no type.
                final Device device = new Device(xi.next());
                list.add(device);
            }
        }
        return list;
    }

    /**
     * @see com.melvaza.livesite.common.xml.XmlParseable#parse(org.dom4j.Element)
     */
    @Override
    public void parse(final Element deviceEle) {
        deviceType = DeviceType.fromString(deviceEle.getText());
    }

    /**
     * Converts a list of <code>Device</code>s to an XML element. Each device in the list is a
     * <code>&lt;Device&gt;</code> sub element of the element created.
     *
     * @param devices list of <code>Device</code>s.
     * @return a <code>&lt;Devices&gt;</code> element.
     */
    public static Element toElement(final List<Device> devices) {
        final Element devicesEle = DocumentHelper.createElement(ELEMENT_DEVICES);
        // A null list gives an empty <Devices> element rather than null.
        if (null != devices) {
            for (final Iterator<Device> i = devices.iterator(); i.hasNext();) {
                final Device device = i.next();
                devicesEle.add(device.toElement());
            }
        }
        return devicesEle;
    }

    /**
     * Builds the list of devices of all device types supported.
     *
     * @see DeviceType
     *
     * @return the list of devices built.
     */
    public static List<Device> buildForAllDeviceTypes() {
        final List<Device> devices = new ArrayList<Device>();
        // One device per constant, in declaration order: desktop, phone, tablet.
        for (final DeviceType deviceType : DeviceType.values()) {
            final Device device = new Device();
            device.setDeviceValue(deviceType);
            devices.add(device);
        }
        return devices;
    }

    /**
     * Equality method.
     *
     * the lists not(!) need to exactly match - the order is ignored. When both devices are null, they are regarded as
     * equal.
     *
     * @param devicesA
     *            list of devices to compare.
     * @param devicesB
     *            list of devices to compare.
     * @return true if lists equivalent in any order.
     */
    public static boolean equals(final List<Device> devicesA, final List<Device> devicesB) {
        // Lists match when sizes are equal and every type in A occurs somewhere in B; order is
        // ignored.
        if ((null != devicesA) && (null != devicesB) && (devicesA.size()  == devicesB.size())) {
            for (final Device deviceA : devicesA) {
                boolean deviceAFound = false;
                for (final Device deviceB : devicesB) {
                    if (deviceB.getDeviceValue() == deviceA.getDeviceValue()) {
                        deviceAFound = true;
                        break;
                    }
                }
                if (!deviceAFound) {
                    return false;
                }
            }
            return true;
        } else if ((null == devicesA) && (null == devicesB)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement()
     */
    @Override
    public Element toElement() {
        return this.toElement(ELEMENT_DEVICE);
    }

    /**
     * @see com.melvaza.livesite.common.xml.XmlEmittable#toElement(java.lang.String)
     */
    @Override
    public Element toElement(final String name) {
        final Element element = DocumentHelper.createElement(name);
        // The device type must be non-null here, so a device parsed from unrecognised text cannot
        // be emitted.
        element.addText(deviceType.toString());
        return element;
    }

    public DeviceType getDeviceValue() {
        return deviceType;
    }

    public void setDeviceValue(final DeviceType device) {
        this.deviceType = device;
    }
}
