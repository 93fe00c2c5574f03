// Stand-in for the MSA OAID SDK, which no registry serves here: the permission listener type (the
// project only passes it through, so it has no methods).
package com.bun.miitmdid.interfaces;

public interface IPermissionCallbackListener {
}
