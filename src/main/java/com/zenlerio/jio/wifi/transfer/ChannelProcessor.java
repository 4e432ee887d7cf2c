/*
 * Contract for components that are started, fed raw channel data with its start offset, direction
 * and ciphers, and then stopped.
 */
package com.zenlerio.jio.wifi.transfer;

import com.zenlerio.jio.wifi.transport.ChannelCiphers;

import java.nio.channels.SocketChannel;

public interface ChannelProcessor {
    void processData(SocketChannel channel, byte[] data,
                     long startByte, int direction, ChannelCiphers ciphers
    );
    void start();
    void stop();
}
