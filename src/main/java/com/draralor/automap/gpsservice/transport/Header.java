/*
 * Reads and decodes the 7-byte header that precedes each body on the socket: two signature bytes,
 * a format byte, then body length and CRC as little-endian unsigned shorts. read fills a buffer
 * from the channel, and fromByteBuffer decodes it. A read cut short yields a header that isValid
 * rejects. After checking isValid, getSize and getCrc supply what Packet.read needs to fetch and
 * check the body.
 */
package com.draralor.automap.gpsservice.transport;

import com.draralor.automap.gpsservice.utils.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

public class Header {

    public static final int SIZE = 7;
    final byte[] signature = new byte[2];
    byte format;
    int size;
    int crc;

    public Header(){}

    /**
     * Whatever the argument, sets two unequal signature bytes so isValid returns false.
     */
    public Header(boolean notValid) {
        signature[0] = 49;
        signature[1] = 50;
    }

    public int getSize() {
        return size;
    }

    public int getCrc(){
        return crc;
    }

    public boolean isValid() {
        // Passes only when both signature bytes are 64 (0x40, as Packet.getBytes writes them) and
        // the format is 1.
        return signature[0] == signature[1] && signature[0] == 64 && format == 1;
    }

    public static Header fromByteBuffer(ByteBuffer byteBuffer) {
        Header header = new Header();
        header.signature[0] = byteBuffer.get();
        header.signature[1] = byteBuffer.get();
        header.format = byteBuffer.get();
        // The read order must match the wire layout: 2 + 1 + 2 + 2 = 7 bytes, which is SIZE.
        header.size = Utils.readUnsignedShort(byteBuffer);
        header.crc = Utils.readUnsignedShort(byteBuffer);
        return header;
    }

    public static ByteBuffer allocateBuffer() {
        //7 bytes
        ByteBuffer byteBuffer = ByteBuffer.allocate(SIZE);
        // GS in little-endian order
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        return byteBuffer;
    }

    public static Header read(SocketChannel socketChannel) throws IOException {
        Header header;
        ByteBuffer byteBuffer = allocateBuffer();
        // Reads until all 7 bytes have arrived. An end of stream before that is treated as an
        // invalid header.
        while (byteBuffer.hasRemaining() && socketChannel.read(byteBuffer) != -1) {
        }
        // A position below 7 means end of stream came first. For example, 4 bytes and then -1
        // gives an invalid header instead of an exception.
        if (byteBuffer.position() != SIZE) {
            header = new Header(true);
        } else {
            // flip sets the limit to 7 and the position to 0, so decoding starts at the first
            // byte.
            byteBuffer.flip();
            header = fromByteBuffer(byteBuffer);
        }
        return header;
    }
}
