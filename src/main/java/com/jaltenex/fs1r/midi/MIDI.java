/*
 * Contract for the MIDI link to the synthesizer. It lists and selects input and output devices,
 * sends parameter changes and raw sysex either through a periodic throttle or at once, stores the
 * edit buffer, and requests dumps. In MIDIDriver each request waits for a reply and returns an
 * empty Optional when none arrives or any step fails.
 */
package com.jaltenex.fs1r.midi;

import java.util.Collection;
import java.util.Optional;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.SysexMessage;

public interface MIDI {

    void init();

    void setThrottlePeriod(int aThrottlePeriod);

    int getThrottlePeriod();

    void fillWithReceiverDevices(Collection<MidiDevice> aColl);

    void fillWithTransmitterDevices(Collection<MidiDevice> aColl);

    void setCurrentReceiverDevice(MidiDevice aMidiDevice) throws MidiUnavailableException;

    void setCurrentTransmitterDevice(MidiDevice aMidiDevice) throws MidiUnavailableException;

    /**
     * In MIDIDriver this only queues the message for the next throttle tick, and a later call
     * replaces a message that has not gone out yet.
     */
    void sendParameter(ParameterSender aParameterSender, int aValue);

    void sendParameterNoThrottle(ParameterSender aParameterSender, int aValue);

    void sendSysexMessage(SysexMessage aSysexMessage);

    void sendSysexMessageNoThrottle(SysexMessage aSysexMessage);

    void storeEditBuffer(int aBankNumber, int aPatch);

    void close();

    void allNotesOFF();

    MidiDevice getCurrentReceiverDevice();

    MidiDevice getCurrentTransmitterDevice();

    boolean isMidiSentEnabled();

    void setMidiSentEnabled(boolean midiSentEnabled);
    
    Optional<SysexMessage> requestCurrentPerformance();
    Optional<SysexMessage> requestFSEQ(int aNumber);
    Optional<SysexMessage> requestCurrentFSEQ();
    /**
     * aPartNumber is 1-based in MIDIDriver: part 1 maps to request address 0x400000 and part 2 to
     * 0x410000.
     */
    Optional<SysexMessage> requestCurrentVoice(int aPartNumber);
}
