/*
 * Parameter sender whose send goes out at once through sendParameterNoThrottle instead of waiting
 * for a throttle tick.
 */
package com.jaltenex.fs1r.midi;

public class SelectParameterSender extends ParameterSender {    

    public SelectParameterSender(int param) {
        super(param);
    }

    @Override
    public void send(int aValue) {
        if (isSendEnable()) {
            midi.sendParameterNoThrottle(this, aValue);
        }
    }
}
