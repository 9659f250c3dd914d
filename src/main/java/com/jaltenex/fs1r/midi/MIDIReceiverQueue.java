/*
 * MIDI Receiver that MIDIDriver attaches to the current transmitter while it waits for a dump
 * reply. It keeps only sysex traffic, starting messages with status 0xf0 and continuation
 * fragments with status 0xf7, filters them and hands them to SysexMessages. There they are
 * reassembled and ordered by timestamp. The driver clears the queue before each request, polls
 * isEmpty and takes the earliest reply.
 */
package com.jaltenex.fs1r.midi;

import com.jaltenex.fs1r.service.PreferencesService;

import java.util.Optional;

import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.SysexMessage;

public class MIDIReceiverQueue implements Receiver {

    private final SysexMessages sysexMessages;
    private final PreferencesService preferencesService;

    public MIDIReceiverQueue(PreferencesService preferencesService) {
        this.preferencesService = preferencesService;
        sysexMessages = new SysexMessages(preferencesService);
    }

    @Override
    public void send(MidiMessage message, long timestamp) {
        int oStatus = message.getStatus();
        // Any other MIDI traffic, such as notes or clock, is ignored without logging.
        if (oStatus == 0xf0 || oStatus == 0xf7) {
            // The cast holds because javax.sound.midi delivers 0xf0 and 0xf7 status messages as
            // SysexMessage.
            SysexMessage oSysexMessage = (SysexMessage) message;
            if (preferencesService.getMidiDebug()) {
                Tools.printSysex("Received (ts: " + timestamp + "): ", oSysexMessage.getMessage());
            }
            if (accept(oSysexMessage)) {
                // Messages that pass accept are stored with the transmitter's timestamp, which
                // SysexMessages uses both for ordering and for detecting duplicates.
                sysexMessages.add(oSysexMessage, timestamp);
            } else {
                if (preferencesService.getMidiDebug()) {
                    System.out.println("Last message dropped");
                }
            }
        }
    }

    boolean isEmpty() {
        return sysexMessages.isSysexEmpty();
    }

    @Override
    public void close() {
        // Do nothing
    }

    // Drops messages whose second byte is 0x7f
    private boolean accept(SysexMessage aSysexMessage) {
        byte[] oData = aSysexMessage.getMessage();
        // Every message reaching this check has at least its status byte. A one-byte message would
        // throw ArrayIndexOutOfBoundsException here.
        return oData[1] != 0x7f;
    }

    public void sysexClear() {
        sysexMessages.clear();
    }

    public Optional<SysexMessage> getSysexMessage() {
        return sysexMessages.getSysexMessage();
    }

}
