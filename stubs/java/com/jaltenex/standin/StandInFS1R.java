/*
 * Stand-in, not the real thing: a plain FS1R for machines that have no synthesizer. It holds the
 * edit buffers the editor reads and writes (performance, the voice of each part, the current
 * FSEQ), answers bulk dump requests with bulk dumps, takes bulk dumps into its buffers and prints
 * each parameter change and anything else it receives on standard output. It makes no sound.
 */
package com.jaltenex.standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Receiver;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;

public final class StandInFS1R implements MidiDevice {

    public static final StandInFS1R INSTANCE = new StandInFS1R();

    private static final int PERFORMANCE_SIZE = 400;
    private static final int VOICE_SIZE = 608;
    private static final int FSEQ_SIZE = 32 + 128 * 50;

    private final Info info = new Info("FS1R stand-in", "jaltenex", "Stand-in FS1R (stubs/)", "1.0") {
    };
    private final List<Transmitter> transmitters = new ArrayList<>();
    private final List<Receiver> receivers = new ArrayList<>();
    private boolean open;

    /** Edit buffers by address: performance 10 00 00, voice of part p 4(p-1) 00 00, FSEQ 60 00 00. */
    private byte[] performance = named(PERFORMANCE_SIZE, "STANDIN PERF");
    private final byte[][] voices = {named(VOICE_SIZE, "STANDIN V1"), named(VOICE_SIZE, "STANDIN V2"),
        named(VOICE_SIZE, "STANDIN V3"), named(VOICE_SIZE, "STANDIN V4")};
    private final byte[] fseq = named(FSEQ_SIZE, "STANDIN ");

    private StandInFS1R() {
    }

    private static byte[] named(int aSize, String aName) {
        byte[] oData = new byte[aSize];
        System.arraycopy(aName.getBytes(), 0, oData, 0, aName.length());
        return oData;
    }

    /** The buffer at address H M L, or null for any other address. */
    private synchronized byte[] buffer(int aHigh, int aMid, int aLow) {
        if (aMid != 0 || aLow != 0) {
            return null;
        }
        if (aHigh == 0x10) {
            return performance;
        }
        if (aHigh >= 0x40 && aHigh <= 0x43) {
            return voices[aHigh - 0x40];
        }
        return aHigh == 0x60 ? fseq : null;
    }

    private synchronized void store(int aHigh, byte[] aData) {
        if (aHigh == 0x10) {
            performance = aData;
        } else {
            voices[aHigh - 0x40] = aData;
        }
    }

    /** Handles one message sent to the device. */
    private void receive(byte[] aMessage) {
        boolean oYamaha = aMessage.length >= 8 && (aMessage[0] & 0xff) == 0xf0 && aMessage[1] == 0x43 && aMessage[3] == 0x5e;
        int oKind = oYamaha ? aMessage[2] & 0x70 : -1;
        if (oKind == 0x20 && aMessage.length == 8) {
            byte[] oData = buffer(aMessage[4], aMessage[5], aMessage[6]);
            if (oData != null) {
                System.out.printf("FS1R stand-in: bulk dump sent for %02X %02X %02X%n", aMessage[4], aMessage[5], aMessage[6]);
                sendDump(aMessage[4], aMessage[5], aMessage[6], oData.clone());
                return;
            }
        } else if (oKind == 0x10 && aMessage.length == 10) {
            System.out.printf("FS1R stand-in: parameter change %02X %02X %02X = %d%n",
                    aMessage[4], aMessage[5], aMessage[6], aMessage[7] * 128 + aMessage[8]);
            return;
        } else if (oKind == 0x00 && aMessage.length > 11) {
            byte[] oBuffer = buffer(aMessage[6], aMessage[7], aMessage[8]);
            int oSize = aMessage[4] * 128 + aMessage[5];
            if (oBuffer != null && oBuffer != fseq && oSize == oBuffer.length && aMessage.length == oSize + 11) {
                store(aMessage[6], Arrays.copyOfRange(aMessage, 9, 9 + oSize));
                System.out.printf("FS1R stand-in: bulk dump stored at %02X 00 00%n", aMessage[6]);
                return;
            }
        }
        System.out.println("FS1R stand-in: ignored " + hex(aMessage));
    }

    private static String hex(byte[] aMessage) {
        StringBuilder oText = new StringBuilder();
        for (int i = 0; i < Math.min(aMessage.length, 16); i++) {
            oText.append(String.format("%02X ", aMessage[i]));
        }
        return oText.append(aMessage.length > 16 ? "... (" + aMessage.length + " bytes)" : "").toString().trim();
    }

    /** Sends a bulk dump of aData to the receiver of each transmitter, all with one time stamp. */
    private void sendDump(int aHigh, int aMid, int aLow, byte[] aData) {
        byte[] oMessage = new byte[aData.length + 11];
        byte[] oHeader = {(byte) 0xf0, 0x43, 0x00, 0x5e, (byte) (aData.length >> 7), (byte) (aData.length & 0x7f),
            (byte) aHigh, (byte) aMid, (byte) aLow};
        System.arraycopy(oHeader, 0, oMessage, 0, 9);
        System.arraycopy(aData, 0, oMessage, 9, aData.length);
        int oSum = 0;
        for (int i = 4; i < oMessage.length - 2; i++) {
            oSum += oMessage[i];
        }
        oMessage[oMessage.length - 2] = (byte) (-oSum & 0x7f);
        oMessage[oMessage.length - 1] = (byte) 0xf7;
        try {
            SysexMessage oSysex = new SysexMessage(oMessage, oMessage.length);
            long oTimeStamp = getMicrosecondPosition();
            List<Transmitter> oTransmitters;
            synchronized (this) {
                oTransmitters = new ArrayList<>(transmitters);
            }
            for (Transmitter oTransmitter : oTransmitters) {
                Receiver oReceiver = oTransmitter.getReceiver();
                if (oReceiver != null) {
                    oReceiver.send(oSysex, oTimeStamp);
                }
            }
        } catch (InvalidMidiDataException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @Override
    public Info getDeviceInfo() {
        return info;
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        // Only the open flag is cleared; the receivers and transmitters handed out stay listed and
        // working, whereas the MidiDevice contract closes all of them when the device closes.
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }

    @Override
    public long getMicrosecondPosition() {
        // Counts from the arbitrary origin of System.nanoTime and keeps running while closed,
        // whereas the MidiDevice contract has a time-stamping device start at 0 when opened.
        return System.nanoTime() / 1000;
    }

    @Override
    public int getMaxReceivers() {
        return -1;
    }

    @Override
    public int getMaxTransmitters() {
        return -1;
    }

    @Override
    public synchronized Receiver getReceiver() {
        Receiver oReceiver = new Receiver() {
            @Override
            public void send(MidiMessage aMessage, long aTimeStamp) {
                // Messages are handled whether the device is open or this receiver was closed, and
                // the time stamp is ignored; the Receiver contract throws IllegalStateException on
                // a closed receiver.
                receive(aMessage.getMessage());
            }

            @Override
            public void close() {
                synchronized (StandInFS1R.this) {
                    receivers.remove(this);
                }
            }
        };
        receivers.add(oReceiver);
        return oReceiver;
    }

    @Override
    public synchronized List<Receiver> getReceivers() {
        return new ArrayList<>(receivers);
    }

    @Override
    public synchronized Transmitter getTransmitter() {
        Transmitter oTransmitter = new Transmitter() {
            private Receiver receiver;

            @Override
            public void setReceiver(Receiver aReceiver) {
                receiver = aReceiver;
            }

            @Override
            public Receiver getReceiver() {
                return receiver;
            }

            @Override
            public void close() {
                synchronized (StandInFS1R.this) {
                    transmitters.remove(this);
                }
            }
        };
        transmitters.add(oTransmitter);
        return oTransmitter;
    }

    @Override
    public synchronized List<Transmitter> getTransmitters() {
        return new ArrayList<>(transmitters);
    }
}
