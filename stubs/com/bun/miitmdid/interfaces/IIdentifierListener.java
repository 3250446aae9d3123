package com.bun.miitmdid.interfaces;

/**
 * Stand-in for the MSA SDK's id listener.
 */
public interface IIdentifierListener {

    void onSupport(IdSupplier idSupplier);
}
