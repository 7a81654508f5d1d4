/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the accounts other apps
 * share with this one (none here).
 */
package com.baidu.sapi2.share;

public class ShareStorage {
    public static class StorageModel {
    }
}
