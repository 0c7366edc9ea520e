#!/bin/sh
# Makes keys.p12 (password changeit) for KeyManagerTest and CertificateChecksTest.
set -e
cd "$(dirname "$0")"
rm -f keys.p12
k() { keytool -genkeypair -keystore keys.p12 -storepass changeit -validity 7300 "$@"; }
k -alias rsa -dname CN=rsa.test -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -ext bc:c
k -alias rsa1024 -dname CN=rsa1024.test -keyalg RSA -keysize 1024 -sigalg SHA256withRSA
k -alias sha1 -dname CN=sha1.test -keyalg RSA -keysize 2048 -sigalg SHA1withRSA
k -alias ec256 -dname CN=ec256.test -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA
k -alias ec384 -dname CN=ec384.test -keyalg EC -groupname secp384r1 -sigalg SHA384withECDSA
# An EC P-256 key whose certificate the RSA key signs.
k -alias ecrsa -dname CN=ecrsa.test -keyalg EC -groupname secp256r1 -sigalg SHA256withECDSA
keytool -certreq -keystore keys.p12 -storepass changeit -alias ecrsa \
  | keytool -gencert -keystore keys.p12 -storepass changeit -alias rsa -sigalg SHA256withRSA -validity 7300 \
  | keytool -importcert -keystore keys.p12 -storepass changeit -alias ecrsa
