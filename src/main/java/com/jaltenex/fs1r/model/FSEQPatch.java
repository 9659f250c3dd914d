package com.jaltenex.fs1r.model;

import java.util.Optional;

import javax.sound.midi.SysexMessage;

/**
 * An FSEQ (Formant Sequence) patch. Each FSEQ contains formant frequency,
 * formant level and pitch data. It has 50 bytes for 1 frame.
 * 
 */
public class FSEQPatch extends AbstractPatch {

    /** The patch size. */
    private static final int PATCH_SIZE = 6432;

    /** The FSEQ header size. */
    private static final int FSEQHEADER_SIZE = 32;

    /** The frame size. */
    private static final int FRAME_SIZE = 50;

    /** The patch name offset. */
    private static final int PATCHNAME_OFFSET = 9;

    /** The patch name size. */
    public static final int PATCHNAME_SIZE = 8;

    /** The patch and header size. */
    public static final int PATCH_AND_HEADER_SIZE = PATCH_SIZE + HEADER_SIZE;

    // ---------------------------------------------------------------------------
    // --------------------- ABSTRACT METHODS OVERRIDE ---------------------
    // ---------------------------------------------------------------------------

    /**
     * Gets the name size.
     *
     * @return the name size
     */
    @Override
    public int getNameSize() {
        return PATCHNAME_SIZE;
    }

    /**
     * Gets the patch size.
     *
     * @return the patch size
     */
    @Override
    protected int getPatchSize() {
        return PATCH_SIZE;
    }

    /**
     * Initializes internal data with zeros and correct SysEx header.
     */
    @Override
    protected void initData() {
        // The buffer is 6432 + 11 = 6443 bytes, payload plus SysEx header and trailer: a 32-byte
        // header and 128 frames of 50 bytes.
        data = new byte[PATCH_AND_HEADER_SIZE];
        data[0] = (byte) 0xF0; // Yamaha System Exclusive
        data[1] = (byte) 0x43; // Yamaha ID
        data[2] = (byte) 0x00; // device channel
        data[3] = (byte) 0x5E; // Model ID for FS1R
        data[4] = (byte) 0x32; // FSEQ Data
        data[5] = (byte) 0x20; // FSEQ number high
        data[6] = (byte) 0x10; // FSEQ number low
        data[7] = (byte) 0x00; // High byte-count
        data[8] = (byte) 0x00; // Low byte-count
        // The slot before this byte is the checksum position and stays zero here.
        data[PATCH_AND_HEADER_SIZE - 1] = (byte) 0xF7; // end of sysex
    }

    // ---------------------------------------------------------------------------
    // ------------------------------ FSEQ FUNCTIONS ----------------------------
    // ---------------------------------------------------------------------------    

    /**
     * Gets the number of frames available.
     *
     * @return the number of frames
     */
    public int getFrameCount() {
        int oCount = getValueAtIndex(0x1B);
        // Payload byte 0x1B gives 128 * (value + 1) frames. For example, 3 gives 512. The frame
        // readers index data directly, so the count is capped at the frames the buffer holds.
        return Math.min(128 + (128 * oCount), (data.length - HEADER_SIZE - FSEQHEADER_SIZE) / FRAME_SIZE);
    }

    /**
     * Inits the from current.
     * 
     * @throws PatchInitException
     *             the exception risen if there is a problem to initialize the
     *             patch
     */
    @Override
    public void initFromCurrent() throws PatchInitException {
        // midi must have been set with setMidi first, or this throws NullPointerException.
        Optional<SysexMessage> oData = midi.requestCurrentFSEQ();
        if (oData.isPresent()) {
            setDataFromSysex(oData.get().getMessage());
        } else {
            throw new PatchInitException();
        }
    }

    public int[] getPitches() {
        int oNbFrames = getFrameCount();
        int[] oPitch = new int[oNbFrames];
        for (int i = 0; i < oNbFrames; i++) {
            int off = DATA_START + FSEQHEADER_SIZE + i * FRAME_SIZE;
            // Frames start after the 9-byte header and the 32-byte FSEQ header, 50 bytes each. For
            // example, frame 2 starts at 9 + 32 + 100 = 141. Pitch is the high 7 bits at off and
            // the low bits at off + 1.
            oPitch[i] = data[off + 1] + ((data[off]) << 7);
        }
        return oPitch;
    }

    public int[] getFrequencies(int aOp, boolean aVoiced) {
        int oNbFrames = getFrameCount();
        int[] oRet = new int[oNbFrames];
        int offset = 0x1A;
        if (aVoiced) {
            offset = 0x02;
        }
        for (int i = 0; i < oNbFrames; i++) {
            int off = DATA_START + FSEQHEADER_SIZE + i * FRAME_SIZE + offset + aOp;
            // Voiced frequencies start at frame byte 0x02 and unvoiced at 0x1A, offset by aOp. The
            // high byte is at off and the low byte 8 bytes later.
            oRet[i] = data[off + 8] + ((data[off]) << 7);
        }
        return oRet;
    }

    public int[] getLevels(int aOp, boolean aVoiced) {
        int oNbFrames = getFrameCount();
        int[] oRet = new int[oNbFrames];
        int offset = 0x2A;
        if (aVoiced) {
            offset = 0x12;
        }
        for (int i = 0; i < oNbFrames; i++) {
            int off = DATA_START + FSEQHEADER_SIZE + i * FRAME_SIZE + offset + aOp;
            // The level is one raw signed byte. Voiced levels start at frame byte 0x12 and
            // unvoiced at 0x2A, plus aOp.
            oRet[i] = data[off];
        }
        return oRet;
    }
}
