/*
 * Stand-in, not the real thing: offers Java Sound the stand-in FS1R of StandInFS1R, for machines
 * that have no FS1R and no MIDI port.
 */
package com.jaltenex.standin;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;

public class StandInProvider extends MidiDeviceProvider {

    @Override
    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] {StandInFS1R.INSTANCE.getDeviceInfo()};
    }

    @Override
    public MidiDevice getDevice(MidiDevice.Info aInfo) {
        if (aInfo != StandInFS1R.INSTANCE.getDeviceInfo()) {
            throw new IllegalArgumentException("Not the stand-in FS1R: " + aInfo);
        }
        return StandInFS1R.INSTANCE;
    }
}
