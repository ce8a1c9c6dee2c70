#!/bin/sh
# Stand-in PKI for the camera stand-ins (not a real CA): makes, with the JDK's keytool,
#   stubs/host/camera/ca.p12      the stand-in CA (key + certificate), kept to sign more stand-in servers,
#   stubs/host/camera/server.p12  the camera's server key + certificate (SAN 127.0.0.1, localhost) signed by that CA,
#   src/main/res/raw/cacerts      BKS keystore with the CA certificate only, password KEYSTORE_PASSWORD, as
#                                 utils/HttpsRequest and bridge/BridgeSSLSocket read it. BKS needs BouncyCastle:
#                                 org.bouncycastle:bcprov-jdk18on from Maven Central (Robolectric's own dependency).
# Run from the project root:  sh stubs/host/camera/make-certs.sh
set -e
BC=${BC:-$HOME/.m2/repository/org/bouncycastle/bcprov-jdk18on/1.86/bcprov-jdk18on-1.86.jar}
[ -f "$BC" ] || mvn -q dependency:get -Dartifact=org.bouncycastle:bcprov-jdk18on:1.86
D=stubs/host/camera; P=standin; T=$(mktemp -d)
rm -f $D/ca.p12 $D/server.p12 src/main/res/raw/cacerts
keytool -genkeypair -alias ca -dname "CN=Elnotra stand-in CA" -keyalg RSA -keysize 2048 -validity 36500 \
  -ext bc:c -keystore $D/ca.p12 -storepass $P
keytool -exportcert -rfc -alias ca -keystore $D/ca.p12 -storepass $P -file $T/ca.pem
keytool -genkeypair -alias server -dname "CN=127.0.0.1" -keyalg RSA -keysize 2048 -validity 36500 \
  -keystore $D/server.p12 -storepass $P
keytool -certreq -alias server -keystore $D/server.p12 -storepass $P -file $T/server.csr
keytool -gencert -rfc -alias ca -keystore $D/ca.p12 -storepass $P -infile $T/server.csr -outfile $T/server.pem \
  -validity 36500 -ext san=ip:127.0.0.1,dns:localhost -ext eku=serverAuth
keytool -importcert -noprompt -alias ca -file $T/ca.pem -keystore $D/server.p12 -storepass $P
keytool -importcert -alias server -file $T/server.pem -keystore $D/server.p12 -storepass $P
keytool -importcert -noprompt -alias ca -file $T/ca.pem -keystore src/main/res/raw/cacerts -storetype BKS \
  -storepass KEYSTORE_PASSWORD -providerclass org.bouncycastle.jce.provider.BouncyCastleProvider -providerpath "$BC"
rm -r $T
