package com.solnebex.kapchatsdk.interfaces;

/**
 * Receives what KapchatHelper.initialise has to report, such as a failed sign-in.
 */
public interface IKapchatListener {
    void onResponse(String message);
}
