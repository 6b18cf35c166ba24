/*
 * An empty interface in the network API package; it declares no methods.
 */
package com.dalretro.network.api;

public interface GoogleMapQueryApi {
}
