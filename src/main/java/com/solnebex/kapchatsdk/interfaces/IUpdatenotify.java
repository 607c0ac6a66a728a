/*
 * Callback that receives one boxed Boolean, which can be null.
 */
package com.solnebex.kapchatsdk.interfaces;

public interface IUpdatenotify {
    void update(Boolean update);
}
