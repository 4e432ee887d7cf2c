/*
 * Frames a payload for sending as a type code, a length and the bytes. Each constructor picks the
 * type from its input: JSON text is 2, raw bytes are 3, and a plain string keeps the default 1. A
 * plain string also gets "@" plus a timestamp appended before encoding. describe renders the frame
 * as readable text for logs.
 */
package com.zenlerio.jio.otg.transfer;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import com.zenlerio.jio.otg.DebugLogger;
import com.zenlerio.jio.otg.Utils;
import org.json.JSONObject;

/**
 * Message types: 1 text, 2 JSON, 3 binary.
 */
public class UsbMessage
{
  private final static DebugLogger log = DebugLogger.getInstance();

  private byte[] payload;

  private int type = 1;

  private int length;

  public UsbMessage(JSONObject json)
  {
    type = 2;

    try {
      this.payload = json.toString().getBytes("UTF-8");
      this.length = payload.length;
    } catch (UnsupportedEncodingException e) {
      log.error("UsbMessage", "problem instantiating " + e.toString());
    }
  }

  public UsbMessage(byte[] payload)
  {
    type = 3;
    this.payload = payload;
    this.length = payload.length;
  }

  public UsbMessage(String payload)
  {
    try {
      this.payload = (payload + "@" + Utils.timestamp()).getBytes("UTF-8");
      this.length = this.payload.length;
    } catch (UnsupportedEncodingException e) {
      log.error("UsbMessage", "problem instantiating " + e.toString());
    }
  }

  public byte[] toBytes()
  {
    // The frame is an 8-byte header of two big-endian ints, type then length, followed by the
    // payload; a 5-byte payload gives a 13-byte array.
    ByteBuffer buffer = ByteBuffer.allocate(8 + payload.length);
    buffer.putInt(type);
    buffer.putInt(length);
    buffer.put(payload);
    ((Buffer) buffer).flip();

    return buffer.array();
  }

  public String describe()
  {
    String message;

    switch (type) {
      case 2:
      case 1:
        String textMessage;

        try {
          textMessage = new String(payload, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          textMessage = "unsupported encoding error";
        }

        // For a JSON message whose text is {} this yields "2,2,{}".
        message = String
            .valueOf(type)
            .concat(",")
            .concat(String.valueOf(length))
            .concat(",")
            .concat(textMessage);
        break;
      case 3:
        // Binary payloads are not printed; a 5-byte payload shows as "3,5,5 bytes".
        message = String
            .valueOf(type)
            .concat(",")
            .concat(String.valueOf(length))
            .concat(",")
            .concat(String.valueOf(payload.length))
            .concat(" bytes");
        break;
      default:
        message = toString();
    }

    return message;
  }
}
