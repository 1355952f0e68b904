/*
 * Process-wide singleton holding an optional lookup hook; lookupBySDK forwards to the hook when
 * one is set, otherwise returns an empty list.
 */
package com.jalbetec.utils;

import java.util.ArrayList;
import java.util.List;

public class AMSDnsResolver {

    public static AMSDnsResolver INSTANCE = new AMSDnsResolver();
    private ILookupInetAddressSDK lookupInetAddressSDK;

    private AMSDnsResolver() {
    }

    public void setLookupInetAddressSDK(ILookupInetAddressSDK lookupInetAddressSDK) {
        this.lookupInetAddressSDK = lookupInetAddressSDK;
    }

    public List<String> lookupBySDK(String host) {
        List<String> result = new ArrayList();
        // The field is read once into a local, so the null check and the call use the same hook
        // even if the setter runs in between.
        ILookupInetAddressSDK lookupInetAddressSDK = this.lookupInetAddressSDK;
        if (lookupInetAddressSDK != null) {
            return lookupInetAddressSDK.lookup(host);
        }
        return result;
    }

    public interface ILookupInetAddressSDK {
        List<String> lookup(String host);
    }
}
