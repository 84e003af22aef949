// Stand-in for Conceal's native library loader (the served one ships Android device binaries
// only); Crypto uses javax.crypto instead, so there is nothing to load.
package com.facebook.crypto.util;

public class SystemNativeCryptoLibrary {

    public SystemNativeCryptoLibrary() {
    }
}
