package com.jaltenex.fs1r.model;

import java.util.Optional;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.SysexMessage;

/**
 * The FS1R performance represent the global state of a luthier's creation.
 * 
 */
public class PerformancePatch extends AbstractPatch {

    // ---------------------------------------------------------------------------
    // ---------------------------- CONSTANTS ----------------------------
    // ---------------------------------------------------------------------------

    /** The patch size. */
    static final int PATCH_SIZE = 0x0190;

    /** The common size. */
    public static final int COMMON_SIZE = 0x50;

    /** The effects size. */
    public static final int EFFECTS_SIZE = 0x70;

    /** The part size. */
    public static final int PART_SIZE = 0x34;

    /** The patch name offset. */
    static final int PATCHNAME_OFFSET = 9;

    /** The patch name size. */
    public static final int PATCHNAME_SIZE = 12;

    /** The patch and header size. */
    public static final int PATCH_AND_HEADER_SIZE = PATCH_SIZE + HEADER_SIZE;

    // ---------------------------------------------------------------------------
    // --------------------- ABSTRACT METHODS OVERRIDE --------------------
    // ---------------------------------------------------------------------------

    /**
     * {@inheritDoc} Initializes the internal data with the correct size.
     */
    @Override
    protected void initData() {
        // The buffer is 0x190 + 0x0B = 0x19B bytes (411).
        data = new byte[PATCH_AND_HEADER_SIZE];
        data[0] = (byte) 0xF0; // Yamaha System Exclusive
        data[1] = (byte) 0x43; // Yamaha ID
        data[2] = (byte) 0x00; // device channel
        data[3] = (byte) 0x5E; // Model ID for FS1R
        data[4] = (byte) 0x03; // Performance dump
        data[5] = (byte) 0x10; // PERF high
        data[6] = (byte) 0x10; // PERF low
        data[7] = (byte) 0x00; // High byte-count
        data[8] = (byte) 0x00; // Low byte-count
        // The slot before this byte holds the checksum and is filled by sendToEditBuffer.
        data[PATCH_AND_HEADER_SIZE - 1] = (byte) 0xF7; // end of sysex
    }

    /**
     * {@inheritDoc} Calculates the check sum and sends the performance to the
     * edit buffer.
     */
    @Override
    public void sendToEditBuffer() {
        // The checksum is recomputed on every send so that edits since the last send are covered.
        // The message length is fixed, so the buffer must be at least PATCH_AND_HEADER_SIZE bytes
        // long and data[0] must still be 0xF0.
        setChecksum(data, PATCH_AND_HEADER_SIZE);
        try {
            midi.sendSysexMessageNoThrottle(new SysexMessage(data, PATCH_AND_HEADER_SIZE));
        } catch (InvalidMidiDataException ex) {
            // This is wrapped unchecked so callers need not declare InvalidMidiDataException.
            throw new RuntimeException(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getNameSize() {
        return PATCHNAME_SIZE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getPatchSize() {
        return PATCH_SIZE;
    }

    /**
     * {@inheritDoc} Inits the performance from current.
     *
     * @throws PatchInitException {@inheritDoc}
     */
    @Override
    public void initFromCurrent() throws PatchInitException {
        // midi must have been set with setMidi first, or this throws NullPointerException.
        Optional<SysexMessage> oData = midi.requestCurrentPerformance();
        if (oData.isPresent()) {
            setDataFromSysex(oData.get().getMessage());
        } else {
            throw new PatchInitException();
        }
    }
}
