/*
 * Declares the record-level hooks a subclass supplies: block size, status, handling of inbound and
 * outbound records, and dumping state to a stream.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;

/**
 * Base of SecureChannel: the record-level operations it overrides.
 */
abstract class BaseEngine {

    abstract int getBlockSize();

    public abstract int getStatus();

    public abstract void handleRecord(OutputRecord2 record) throws IOException;

    public abstract void handleRecord(InputRecord2 record) throws IOException;

    public abstract void dump(PrintStream out) throws IOException;
}
