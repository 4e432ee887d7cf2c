/*
 * Inspects one interface of a USB device for bulk endpoints, either testing whether any exists or
 * mapping them by direction. A null interface counts as having no endpoints, so both queries then
 * give empty or false results.
 */
package com.zenlerio.jio.otg.transfer;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.HashMap;

public class UsbInterfaceInfo
{
  private UsbDevice usbDevice;
  private UsbInterface usbInterface;

  UsbInterfaceInfo(UsbDevice usbDevice, UsbInterface usbInterface)
  {
    this.usbDevice = usbDevice;
    this.usbInterface = usbInterface;
  }

  /**
   * Bulk endpoints keyed by "reading" or "writing".
   */
  public HashMap<String, UsbEndpoint> getEndpointsByDirection()
  {
    int count = getEndpointCount();
    // Only bulk endpoints are kept and each direction is one key, so the map holds at most two
    // entries. A later endpoint with the same direction replaces an earlier one.
    HashMap<String, UsbEndpoint> result = new HashMap<>(count);
    for (int i = 0; i < count; i++) {
      UsbEndpoint endpoint = usbInterface.getEndpoint(i);
      if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
        result.put(directionName(endpoint), endpoint);
      }
    }
    return result;
  }

  public UsbDevice getDevice()
  {
    return usbDevice;
  }

  public int getEndpointCount()
  {
    return usbInterface == null ? 0 : usbInterface.getEndpointCount();
  }

  public UsbInterface getInterface()
  {
    return usbInterface;
  }

  public boolean hasBulkEndpoint()
  {
    int count = getEndpointCount();
    if (count != 0) {
      for (int i = 0; i < count; i++) {
        if (usbInterface.getEndpoint(i).getType()
            == UsbConstants.USB_ENDPOINT_XFER_BULK) {
          return true;
        }
      }
    }

    return false;
  }

  private String directionName(UsbEndpoint usbEndpoint)
  {
    // USB_DIR_IN is device to host, hence "reading"; every other direction maps to "writing".
    return usbEndpoint.getDirection() == UsbConstants.USB_DIR_IN
        ? "reading"
        : "writing";
  }
}
