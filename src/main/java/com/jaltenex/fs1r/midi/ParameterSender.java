/*
 * Encodes one parameter change as a fixed 10-byte sysex message. The constructor writes the header
 * and splits the parameter address into three 7-bit bytes. generate fills in the value, and
 * subclasses override it to merge the value into stored patch data first. send passes the sender
 * to the MIDI instance set through setMidi, through the throttle unless the subclass overrides it.
 */
package com.jaltenex.fs1r.midi;

public class ParameterSender {
    /**
     * One array per sender. Each generate overwrites bytes 7 and 8 and returns this same array.
     */
    protected final byte[] byteArray = new byte[10];
    private boolean sendEnable = true;
    protected MIDI midi;
    private int param;

    public ParameterSender(int aParam) {
        param = aParam;
        byteArray[0] = (byte) 0xf0;
        byteArray[1] = (byte) 0x43;
        byteArray[2] = (byte) 0x10;
        byteArray[3] = (byte) 0x5e;
        // Example: address 0x301234 gives bytes 0x30, 0x24, 0x34; each part keeps only its low 7
        // bits.
        byteArray[4] = (byte) (0x7f & (aParam >> 16));
        byteArray[5] = (byte) (0x7f & (aParam >> 8));
        byteArray[6] = (byte) (0x7f & aParam);
        byteArray[9] = (byte) 0xf7;
    }
    
    public ParameterSender sendEnable(boolean aBool) {
        sendEnable = aBool;
        return this;
    }
    
    public int getParam() {
        return param;
    }

    public byte[] generate(int value) {
        // The value is sent as two 7-bit bytes, so 0 to 16383 survive. Example: 200 gives 0x01 and
        // 0x48.
        byteArray[7] = (byte) (0x7f & (value >> 7));
        byteArray[8] = (byte) (0x7f & (value));
        return byteArray;
    }

    public boolean isSendEnable() {
        return sendEnable;
    }

    public void send(int aValue) {
        if (isSendEnable()) {
            // setMidi must have been called first, because midi is null until then.
            midi.sendParameter(this, aValue);
        }
    }

    public ParameterSender setMidi(MIDI midi) {
        this.midi = midi;
        return this;
    }

}
