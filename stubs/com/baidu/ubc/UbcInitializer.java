/*
 * Stand-in for the analytics (UBC) SDK's initializer, which no registry serves: events go to the
 * in-memory UBCManager that d.a.service hands out, which needs no set-up.
 */
package com.baidu.ubc;

public class UbcInitializer {
    public static void initialize() {
    }
}
