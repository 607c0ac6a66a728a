package com.solnebex.kapchatsdk.timer;

import android.os.CountDownTimer;

/**
 * A countdown that reports each tick and its end to the given listener.
 */
public class KapchatTimer extends CountDownTimer {
    private final IKapchatTimer listener;

    public KapchatTimer(long millisInFuture, long countDownInterval, IKapchatTimer listener) {
        super(millisInFuture, countDownInterval);
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        listener.onTimerTick(millisUntilFinished);
    }

    @Override
    public void onFinish() {
        listener.onTimerEnd();
    }
}
