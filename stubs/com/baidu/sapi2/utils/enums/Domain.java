/*
 * Stand-in for the sign-in (passport) SDK, which no registry serves: the service environment.
 * Nothing is contacted here: the online host is the one the app names, and the test environment
 * is this machine.
 */
package com.baidu.sapi2.utils.enums;

public enum Domain {
    DOMAIN_ONLINE("passport.baidu.com"),
    DOMAIN_QA("localhost");

    private final String host;

    Domain(String host) {
        this.host = host;
    }

    public String getURL(boolean https) {
        return (https ? "https://" : "http://") + host;
    }
}
