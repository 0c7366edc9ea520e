// Stand-in for the vendor's GCM parameter class: the JDK's GCM parameters plus additional authenticated data.
package ibm.security.internal.spec;

import java.util.Arrays;

public class GCMParameterSpec extends javax.crypto.spec.GCMParameterSpec {

    private byte[] aad;

    public GCMParameterSpec(int tLen, byte[] iv) {
        super(tLen, iv);
    }

    public void setAAD(byte[] aad, int off, int len) {
        this.aad = Arrays.copyOfRange(aad, off, off + len);
    }

    public byte[] getAAD() {
        return aad == null ? null : aad.clone();
    }
}
