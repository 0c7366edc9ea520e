// Stand-in for the vendor's hex dump utility: 16 bytes a line, offset, hex bytes, then printable ASCII.
package com.ibm.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public void encodeBuffer(byte[] data, OutputStream out) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int off = 0; off < data.length; off += 16) {
            int n = Math.min(16, data.length - off);
            sb.append(String.format("%04X: ", off & 0xFFFF));
            for (int i = 0; i < n; i++)
                sb.append(String.format(i == 0 ? "%02X" : " %02X", data[off + i] & 0xFF));
            sb.append("  ");
            for (int i = 0; i < n; i++) {
                int c = data[off + i] & 0xFF;
                sb.append(c >= 0x20 && c < 0x7F ? (char) c : '.');
            }
            sb.append('\n');
        }
        out.write(sb.toString().getBytes(StandardCharsets.US_ASCII));
    }

    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        encodeBuffer(data, out);
    }
}
