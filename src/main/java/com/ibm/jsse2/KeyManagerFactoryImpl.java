/*
 * Builds one AliasKeyManager from the keystore and password given to engineInit and returns it in
 * a one-element array. Initialization from ManagerFactoryParameters is refused.
 */
package com.ibm.jsse2;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;

/**
 * KeyManagerFactory "X509": makes an AliasKeyManager from a keystore.
 */
public final class KeyManagerFactoryImpl extends KeyManagerFactorySpi {

    private AliasKeyManager keyManager;

    @Override
    protected void engineInit(KeyStore ks, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        // Each call replaces the previously built key manager.
        keyManager = new AliasKeyManager(ks, password);
    }

    @Override
    protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
        throw new InvalidAlgorithmParameterException("ManagerFactoryParameters are not supported");
    }

    @Override
    protected KeyManager[] engineGetKeyManagers() {
        // Asking for key managers before engineInit throws IllegalStateException.
        if (keyManager == null)
            throw new IllegalStateException("KeyManagerFactory is not initialized");
        return new KeyManager[] { keyManager };
    }
}
