package com.ibm.jsse2;

/**
 * A record sequence number.
 */
final class SequenceNumber {

    long number;

    void increment() {
        number++;
    }

    /** The number as 8 bytes, big-endian. */
    byte[] toBytes() {
        byte[] bytes = new byte[8];
        for (int i = 0; i < 8; i++)
            bytes[i] = (byte) (number >>> (56 - 8 * i));
        return bytes;
    }
}
