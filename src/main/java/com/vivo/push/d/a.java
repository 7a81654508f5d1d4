/*
 * Single shared instance, created by the nested holder class on the first call to a(), that keeps
 * a string list starting empty. b() hands out a copy of the list, and c() reports whether it has
 * any entries.
 */
package com.vivo.push.d;

import java.util.ArrayList;

public final class a {
    private static String[] a_5 = {"com.vivo.pushservice", "com.vivo.pushdemo.test", "com.vivo.sdk.test", "com.vivo.hybrid"};
    private ArrayList<String> b = null;

    public static a a() {
        return a_2.a;
    }

    private a() {
        this.b = new ArrayList<>();
    }

    a(byte b) {
        this();
    }

    public final ArrayList<String> b() {
        return new ArrayList<>(this.b);
    }

    public final boolean c() {
        ArrayList<String> arrayList = this.b;
        return arrayList != null && arrayList.size() != 0;
    }

    private static final class a_2 {
        private static a a = new a((byte) 0);
    }
}
