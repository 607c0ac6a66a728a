/*
 * Tick and end callbacks for a countdown, with remaining time in milliseconds.
 */
package com.solnebex.kapchatsdk.timer;

public interface IKapchatTimer {
    void onTimerTick(long millisUntilFinished);

    void onTimerEnd();
}
