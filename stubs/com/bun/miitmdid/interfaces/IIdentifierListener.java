// Stand-in for the MSA OAID SDK, which no registry serves here: the id result listener.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier idSupplier);
}
