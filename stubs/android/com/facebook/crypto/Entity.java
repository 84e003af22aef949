// Stand-in for Conceal's Entity (its native library runs on Android devices only): the name that
// Crypto binds to a cipher text as associated data.
package com.facebook.crypto;

public class Entity {

    final String name;

    public Entity(String name) {
        this.name = name;
    }
}
