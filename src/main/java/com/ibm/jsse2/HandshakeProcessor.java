package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The engine's output record: handshake messages become queued records, and
 * application data is protected straight into the wrap's net buffer.
 */
final class HandshakeProcessor extends OutputRecord {

    private final SSLEngineImpl engine;

    HandshakeProcessor(SSLEngineImpl engine) {
        super((byte) 22);
        this.engine = engine;
    }

    @Override
    void flush() throws IOException {
        if (!isEmpty())
            engine.queue.process(this, engine.writeSpec, engine.writeCipher);
    }

    /** Protects this record, queues it and empties this record. */
    void advance(CipherSpec cs, RecordCipher cipher) throws IOException {
        engine.enqueue(seal(this, cs, cipher), false);
    }

    /** True once the handshake is done: the record just queued held the last Finished. */
    boolean isFinished() {
        return engine.handshaker != null && engine.handshaker.isDone();
    }

    /** One application data record from the wrap's sources into the net buffer. */
    void processPacket(PacketBuffer pb, CipherSpec cs, RecordCipher cr) {
        byte[] data = pb.take(MAX_DATA);
        if (data.length == 0)
            return;
        byte[] mac = cs.size() == 0 ? new byte[0] : cs.compute((byte) 23, data, 0, data.length);
        ByteBuffer net = pb.buffer;
        int start = net.position();
        ByteBuffer b = net.duplicate();
        b.position(start + HEADER);
        b.put(data).put(mac);
        b.limit(b.position()).position(start + HEADER);
        cr.encrypt(b, (byte) 23);
        int length = b.position() - start - HEADER;
        ProtocolVersion v = engine.protocolVersion;
        net.put(start, (byte) 23).put(start + 1, v.majorByte).put(start + 2, v.minorByte);
        net.putShort(start + 3, (short) length);
        net.position(start + HEADER + length);
    }

    /** MAC, encryption and header of a record, as a buffer of its own. */
    static ByteBuffer seal(OutputRecord r, CipherSpec cs, RecordCipher cipher) throws IOException {
        r.addMac(cs);
        r.encrypt(cipher);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        r.send(out);
        return ByteBuffer.wrap(out.toByteArray());
    }
}
