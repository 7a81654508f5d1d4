/*
 * Stand-in for the analytics (UBC) SDK's service provider, which no registry serves: it hands
 * out the plain analytics stand-in, UBCManager.
 */
package com.baidu.ubc;

import d.a.service.SingletonService;

public class UbcServiceProvider extends SingletonService<UBCManager> {
    public UbcServiceProvider() {
    }

    @Override
    protected UBCManager createService() {
        return new UBCManager();
    }
}
