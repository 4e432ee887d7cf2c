/*
 * Wraps a UsbDevice and lists each of its interfaces as a UsbInterfaceInfo tied to the same
 * device. A null device gives a count of zero and so an empty list.
 */
package com.zenlerio.jio.otg.transfer;

import android.hardware.usb.UsbDevice;

import java.util.ArrayList;

public class UsbDeviceInterfaces
{
  private UsbDevice usbDevice;

  public UsbDeviceInterfaces(UsbDevice usbDevice)
  {
    this.usbDevice = usbDevice;
  }

  public int getInterfaceCount()
  {
    return usbDevice == null ? 0 : usbDevice.getInterfaceCount();
  }

  public ArrayList<UsbInterfaceInfo> getInterfaces()
  {
    int count = getInterfaceCount();
    ArrayList<UsbInterfaceInfo> result = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      result.add(new UsbInterfaceInfo(usbDevice, usbDevice.getInterface(i)));
    }
    return result;
  }
}
