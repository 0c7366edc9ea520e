// Stand-in for the vendor's PKCS#11 key class: a secret key held on a token, removed from it by rm().
package com.ibm.pkcs11;

import javax.crypto.SecretKey;

public abstract class P11Key implements SecretKey {

    public abstract void rm();
}
