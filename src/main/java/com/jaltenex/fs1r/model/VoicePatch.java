package com.jaltenex.fs1r.model;

import java.util.Optional;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.SysexMessage;

/**
 * A voice in the FS1R.
 * 
 */
public class VoicePatch extends AbstractPatch {

    // ---------------------------------------------------------------------------
    // --------------------------- CONSTANTS -----------------------------
    // ---------------------------------------------------------------------------

    /** The patch name offset. */
    private static final int PATCHNAME_OFFSET = 0x09;

    /** The patch name size. */
    public static final int PATCHNAME_SIZE = 10;

    /** Voice common size. */
    public static final int COMMON_SIZE = 112;

    /** The common offset. */
    private static final int COMMON_OFFSET = 0x09;

    /** The voiced part size. */
    public static final int VOICED_SIZE = 35;

    /** The unvoiced part size. */
    private static final int UNVOICED_SIZE = 27;

    /** The operator size: its voiced and unvoiced parts. */
    public static final int OPERATOR_SIZE = 62;

    /** The voiced part offset. */
    private static final int VOICED_OFFSET = 0x79;

    // ---------------------------------------------------------------------------
    // ---------------------------- CONSTANTS ----------------------------
    // ---------------------------------------------------------------------------

    // patch address: bank number, A/D input and internal patch number
    // internal bank patch
    private static final int INTERNAL_PATCHNUM_OFFSET = 0x08;

    private static final int BANK_NUM_INTERNAL = 0x00;

    private static final int BANK_NUM_PERFORMANCE = 0x01;

    /** The patch size. */
    private static final int PATCH_SIZE = 0x0260;

    /** The patch and header size. */
    public static final int PATCH_AND_HEADER_SIZE = PATCH_SIZE + HEADER_SIZE;

    // ---------------------------------------------------------------------------
    // --------------------- ABSTRACT METHODS OVERIDE --------------------
    // ---------------------------------------------------------------------------

    /**
     * {@inheritDoc} Initializes the internal data with the correct size.
     */
    @Override
    protected void initData() {
        // The buffer is 0x260 + 0x0B = 0x26B bytes (619).
        data = new byte[PATCH_AND_HEADER_SIZE];
        // set up the SYSEX params
        data[0] = (byte) 0xF0;
        data[1] = (byte) 0x43;
        data[2] = (byte) 0x00;
        data[3] = (byte) 0x5E;
        data[4] = (byte) 0x04;
        data[5] = (byte) 0x60;
        // 0x40 is 64, which matches part 1 under the 64 + part - 1 rule used by send.
        data[6] = (byte) 0x40; // Third indication is actually the partnumber,
                               // which is used to select the voice in the rack
        data[7] = (byte) 0x00;
        data[8] = (byte) 0x00;
        data[PATCH_AND_HEADER_SIZE - 1] = (byte) 0xF7;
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
     * Inits the voice from current.
     *
     * @param aPartNumber The part number
     * @throws PatchInitException the exception rise if there is a problem during
     * the patch initialization
     */
    public void initFromCurrent(final int aPartNumber) throws PatchInitException {
        // midi must have been set with setMidi first. The no-argument initFromCurrent is not
        // overridden here and still throws UnsupportedOperationException.
        Optional<SysexMessage> oData = midi.requestCurrentVoice(aPartNumber);
        if (oData.isPresent()) {
            setDataFromSysex(oData.get().getMessage());
        } else {
            throw new PatchInitException();
        }

    }

    /**
     * Send the voice to the voice rack.
     *
     * @param aPart The rack position index
     */
    public void send(int aPart) {
        // set the part number byte to the correct value
        data[6] = (byte) (64 + aPart - 1);
        // The part byte at data[6] lies inside the summed range starting at byte 4, so the
        // checksum must be computed after it is set. For example, part 3 stores 66 (0x42).
        setChecksum(data, PATCH_AND_HEADER_SIZE);
        try {
            // The length is fixed, so the buffer must be at least PATCH_AND_HEADER_SIZE bytes long
            // and still start with 0xF0.
            midi.sendSysexMessageNoThrottle(new SysexMessage(data, PATCH_AND_HEADER_SIZE));
        } catch (InvalidMidiDataException ex) {
            // This is wrapped unchecked so callers need not declare InvalidMidiDataException.
            throw new RuntimeException(ex);
        }
    }
}
