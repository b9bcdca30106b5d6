// Stand-in for the analytics custom event (not served here).
package com.b.a.a;

public class k {

    final String name;

    public k(String name) {
        this.name = name;
    }
}
