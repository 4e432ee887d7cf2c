package com.zenlerio.jio.otg.accessory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.zenlerio.jio.otg.ProgressListener;
import com.zenlerio.jio.otg.StatsListener;
import com.zenlerio.jio.otg.UsbService;
import com.zenlerio.jio.otg.transfer.UsbMessage;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * The USB cable transfer, accessory phone to host phone, with a loopback socket pair in place of
 * the cable: the host reads and writes it through its bulk endpoints, the accessory through the
 * socket's file descriptor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbCableTransferTest.CableUsbManager.class)
public class UsbCableTransferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final BlockingQueue<Object> hostEvents = new LinkedBlockingQueue<>();
    private final BlockingQueue<Object> accessoryEvents = new LinkedBlockingQueue<>();
    private ServiceController<UsbService> host;
    private UsbAccessoryController accessory;
    private Socket hostEnd;
    private SocketChannel accessoryEnd;

    /** The system's UsbManager hands out the cable as the opened device. */
    @Implements(UsbManager.class)
    public static class CableUsbManager extends ShadowUsbManager {
        static UsbDeviceConnection cable;

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            return cable;
        }
    }

    /**
     * The host's end of the cable, to a phone already in accessory mode: bulk IN reads the
     * socket, bulk OUT writes it.
     */
    private static class Cable extends UsbDeviceConnection {
        private final Socket socket;

        Cable(UsbDevice device, Socket socket) {
            super(device);
            this.socket = socket;
        }

        @Override
        public int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            // the accessory protocol version asked for by request 51
            buffer[0] = 2;
            return length;
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            try {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    socket.setSoTimeout(Math.min(timeout, 100));
                    return socket.getInputStream().read(buffer, 0, length);
                }
                socket.getOutputStream().write(buffer, 0, length);
                return length;
            } catch (IOException e) {
                // a read timeout too, as a bulk transfer that times out
                return -1;
            }
        }
    }

    @After
    public void tearDown() throws IOException {
        host.unbind().destroy();
        hostEnd.close();
        if (accessory != null) {
            accessory.cleanup();
        }
        accessoryEnd.close();
    }

    /** The phone in accessory mode is attached; the app binds UsbService and sets its listeners. */
    private void startHost() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        accessoryEnd = SocketChannel.open(server.getLocalSocketAddress());
        hostEnd = server.accept();
        server.close();

        UsbInterface usbInterface = new UsbInterface(0, 0, "accessory", 255, 255, 0);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "aoa", 0, 0);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x18D1, 0x2D01, 0, 0, 0,
                null, null, "1.0", new UsbConfiguration[]{configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override public String getSerial(String packageName) { return "42"; }
                });
        CableUsbManager.cable = new Cable(device, hostEnd);

        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(device, true);
        Intent intent = new Intent().putExtra("com.zenlerio.jio.otg.default_storage", tmp.newFolder("received").getPath());
        host = Robolectric.buildService(UsbService.class, intent).create().bind();
        host.get().setListeners(new Stats(hostEvents), new Progress(hostEvents));
    }

    @Test
    public void filesOfOneChunkAndMoreArriveIntact() throws Exception {
        startHost();
        accessory = new UsbAccessoryController();
        accessory.setDataListener(new Stats(accessoryEvents));
        accessory.setConnectionListener(new Progress(accessoryEvents));
        accessory.setAccessPoint(fileDescriptorOf(accessoryEnd));
        accessory.setDigestEnabled(true);
        accessory.startPeerSession();

        // handshake done on both sides
        assertEquals("1,1", next(hostEvents, String.class));
        assertEquals("2,1", next(accessoryEvents, String.class));

        transfer(163832);
        transfer(500000);

        // a message sent after the digests: each digest has been checked once it arrives
        accessory.trySendJson(new JSONObject().put("methodName", "endTransfer"));
        assertEquals("endTransfer", next(hostEvents, JSONObject.class).getString("methodName"));
        assertEquals("[][]", hostEvents.toString() + accessoryEvents);
    }

    @Test
    public void hostRefusesPathOutsideStorageAndReportsDigestMismatch() throws Exception {
        startHost();
        // the test plays the accessory, frame by frame
        write(new UsbMessage("com.zenlerio.jio.otg.START.HOST"));
        write(new UsbMessage("com.zenlerio.jio.otg.START.ACCESSORY"));
        assertEquals("1,1", next(hostEvents, String.class));

        write(new UsbMessage(new JSONObject("{FILE:{ID:'1',START:0,SIZE:4,PATH:'../outside'}}")));
        assertTrue(next(hostEvents, String.class).startsWith("90 Problem transferring file #1"));
        assertFalse(new File(UsbService.storageDirectory.getParentFile(), "outside").exists());

        // header, data and a wrong digest, back to back
        write(new UsbMessage(new JSONObject("{FILE:{ID:'2',START:0,SIZE:4,PATH:'inside'}}")));
        write(new UsbMessage(new byte[]{1, 2, 3, 4}));
        write(new UsbMessage(new JSONObject("{DIGEST:{FILEID:'2',VALUE:'00',ALGORITHM:'MD5'}}")));
        // the digest check and the completion report come from two threads, in either order
        String seen = "";
        while (!(seen.contains("MD5 MISMATCH") && seen.contains("complete null 4"))) {
            seen += next(hostEvents, String.class);
        }
    }

    @Test
    public void hostReadsAMessageWhoseHeaderArrivesInTwoParts() throws Exception {
        startHost();
        write(new UsbMessage("com.zenlerio.jio.otg.START.HOST"));
        write(new UsbMessage("com.zenlerio.jio.otg.START.ACCESSORY"));
        assertEquals("1,1", next(hostEvents, String.class));

        // one message with the first 4 bytes of the next one's header, then the rest of it
        byte[] first = new UsbMessage(new JSONObject().put("methodName", "first")).toBytes();
        byte[] second = new UsbMessage(new JSONObject().put("methodName", "second")).toBytes();
        byte[] firstAndPart = Arrays.copyOf(first, first.length + 4);
        System.arraycopy(second, 0, firstAndPart, first.length, 4);
        accessoryEnd.write(ByteBuffer.wrap(firstAndPart));
        assertEquals("first", next(hostEvents, JSONObject.class).getString("methodName"));
        accessoryEnd.write(ByteBuffer.wrap(second, 4, second.length - 4));
        assertEquals("second", next(hostEvents, JSONObject.class).getString("methodName"));
    }

    @Test
    public void hostResumesAFileFromItsStartByte() throws Exception {
        startHost();
        write(new UsbMessage("com.zenlerio.jio.otg.START.HOST"));
        write(new UsbMessage("com.zenlerio.jio.otg.START.ACCESSORY"));
        assertEquals("1,1", next(hostEvents, String.class));

        // the first 2 of 4 bytes came in an earlier session; the rest is sent from byte 2
        File partial = new File(UsbService.storageDirectory, "resumed");
        Files.write(partial.toPath(), new byte[]{1, 2});
        write(new UsbMessage(new JSONObject("{FILE:{ID:'3',START:2,SIZE:4,PATH:'resumed'}}")));
        write(new UsbMessage(new byte[]{3, 4}));
        assertEquals("complete null 4", next(hostEvents, String.class));
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Files.readAllBytes(partial.toPath()));
    }

    private void write(UsbMessage message) throws IOException {
        accessoryEnd.write(ByteBuffer.wrap(message.toBytes()));
    }

    private void transfer(int size) throws Exception {
        byte[] content = new byte[size];
        new Random(size).nextBytes(content);
        File source = tmp.newFile("file" + size);
        Files.write(source.toPath(), content);
        File target = new File(UsbService.storageDirectory, source.getPath());

        // the host asks for the file, the accessory's app answers by sending it
        host.get().requestFile("accessory", "id" + size, target.getAbsolutePath(), size,
                new JSONObject().put("methodName", "requestFile").put("path", source.getPath()));
        JSONObject request = next(accessoryEvents, JSONObject.class);
        accessory.sendFile(request.getString("path"), 0);

        assertEquals("complete id" + size + " " + size, next(hostEvents, String.class));
        assertArrayEquals(content, Files.readAllBytes(target.toPath()));
    }

    private static <T> T next(BlockingQueue<Object> events, Class<T> type) throws InterruptedException {
        Object event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull("timed out", event);
        assertTrue(event.toString(), type.isInstance(event));
        return type.cast(event);
    }

    /** The accessory's cable end is the socket's descriptor, as openAccessory gives one. */
    private static FileDescriptor fileDescriptorOf(SocketChannel channel) throws Exception {
        Field theUnsafe = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        sun.misc.Unsafe unsafe = (sun.misc.Unsafe) theUnsafe.get(null);
        Field fd = channel.getClass().getDeclaredField("fd");
        return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(fd));
    }

    private static class Progress implements ProgressListener {
        private final BlockingQueue<Object> events;

        Progress(BlockingQueue<Object> events) {
            this.events = events;
        }

        @Override public void onPermissionGranted(int mode) { }
        @Override public void onConnectionUpdate(int side, int state) {
            if (state == 1) {
                events.add(side + "," + state);
            }
        }
    }

    /** Records what the app is told: requests, completed files (onFileComplete) and errors. */
    private static class Stats implements StatsListener {
        private final BlockingQueue<Object> events;

        Stats(BlockingQueue<Object> events) {
            this.events = events;
        }

        @Override public void onJsonMessage(JSONObject json) { events.add(json); }
        @Override public void onFileComplete(String fileName, long size) { events.add("complete " + fileName + " " + size); }
        @Override public void onError(int errorCode, String message) { events.add(errorCode + " " + message); }
        @Override public void onFileProgress(String fileName, long sent, long total) { }
        @Override public void onFileStart(String fileName, long sent, long total) { }
        @Override public void onFileChunk(String fileName, long sent, long total) { }
        @Override public void onRates(double mbps, double sys, double avg, double avg10) { }
    }
}
