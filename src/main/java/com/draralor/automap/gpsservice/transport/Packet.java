/*
 * Builds, serializes and reads framed bodies that carry a protobuf Container. A packet keeps its
 * stored body and a CRC16 of those stored bytes. If compressed, the stored body is the compressed
 * data with its original length prepended. getBytes writes the header fields and then the body in
 * the layout that Header.fromByteBuffer decodes. Packet.read takes a header already read from the
 * channel and reads exactly that many bytes. It throws IOException on a short read or a CRC
 * mismatch.
 */
package com.draralor.automap.gpsservice.transport;

import com.google.protobuf.InvalidProtocolBufferException;
import com.draralor.automap.gpsservice.protobuf.AutomapGS;
import com.draralor.automap.gpsservice.utils.Crc16;
import com.draralor.automap.gpsservice.utils.Utils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;

public class Packet {

    final boolean compressed;
    final short size;
    final int crc;
    final byte format;
    final byte[] body;

    public Packet(byte[] body) throws IOException {
        this(body, false);
    }

    public Packet(byte[] body, boolean compressed) throws IOException {
        this(body, compressed, (byte) 1);
    }

    public Packet(byte[] body, boolean compressed, byte format) throws IOException {
        // size records the length before compression, while getBytes writes the length of the
        // stored body.
        this.size = (short) body.length;
        this.compressed = compressed;
        this.format = format;
        if (compressed) {
            // The compressed layout is 2 bytes of original length followed by the compressed data.
            // The CRC and the header length both cover this whole array.
            this.body = Utils.concatByteArray(Utils.shortToBytes(this.size), Utils.compress(body));
        } else {
            this.body = body;
        }
        // The CRC is taken over the stored bytes, so a receiver can check it before any
        // decompression.
        this.crc = Crc16.go(this.body);
    }

    public byte[] getBody() {
        return body;
    }

    public byte getFormat() {
        return format;
    }

    public short getSize() {
        return size;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public int getCrc() {
        return crc;
    }

    public ByteBuffer getBytes() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(body.length + Header.SIZE)
                .order(ByteOrder.LITTLE_ENDIAN);
        // These two 0x40 bytes and the format are the three bytes Header.isValid checks.
        byteBuffer.put((byte) 0x40);
        byteBuffer.put((byte) 0x40);
        byteBuffer.put(format);
        // Written as a signed short and read back as unsigned. For example, length 40000 becomes
        // short -25536, bytes 0x40 0x9C, which decode again to 40000.
        byteBuffer.putShort((short) body.length);
        byteBuffer.putShort((short) crc);
        byteBuffer.put(body);
        // flip sets the position to 0 and the limit to 7 plus the body length, ready for writing
        // to a channel.
        byteBuffer.flip();
        return byteBuffer;
    }

    public AutomapGS.Container getContainer() throws InvalidProtocolBufferException {
        return AutomapGS.Container.parseFrom(body);
    }

    /**
     * Reads until header.getSize() bytes have arrived. An end of stream before that throws.
     */
    public static Packet read(Header header, SocketChannel socketChannel) throws IOException {

        ByteBuffer byteBuffer = ByteBuffer.allocate(header.getSize());
        while (byteBuffer.hasRemaining() && socketChannel.read(byteBuffer) != -1) {
        }
        int count  = byteBuffer.position();
        if (count != header.getSize()) {
            throw new IOException(String.format("Invalid count of bytes read must be: %d, read: %d",
                    header.getSize(), count
            ));
        }
        byte[] body = new byte[header.getSize()];
        byteBuffer.flip();
        byteBuffer.get(body, 0, header.getSize());
        // Built with compressed false, so the received bytes are kept unchanged and the CRC is
        // computed over exactly what arrived.
        Packet packet = new Packet(body);
        // The header CRC was read as an unsigned short into an int, so the two are compared as
        // ints.
        if (packet.getCrc() != header.getCrc()) {
            throw new IOException(String.format("Invalid CRC must be: %d, read: %d",
                    header.getCrc(),
                    packet.getCrc()
            ));
        }
        return packet;
    }
}
