package com.jaltenex.fs1r.model;

import com.jaltenex.fs1r.midi.MIDI;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Optional;

/**
 * A common interface for every kind of patch in the FS1R
 * 
 */
public abstract class AbstractPatch {

    // ------------------------------------------------------------
    // -------------------- CONSTANTS ----------------------------
    // ------------------------------------------------------------

    /** The data start after removing the yamaha header. */
    protected static final int SYSEX_PATCH_OFFSET = 9;

    /** The checksum start index. */
    private static final int CHECKSUM_START = 4;

    /** The data start index. */
    static final int DATA_START = 0x09;

    /** The header size. */
    static final int HEADER_SIZE = 0x0B;

    // ------------------------------------------------------------
    // -------------------- FIELDS ----------------------------
    // ------------------------------------------------------------

    /** The raw data. */
    protected byte[] data;

    /** The dirty flag. */
    protected boolean dirty;

    /** The patch dirty listener. */
    private Optional<PatchDirtyListener> patchDirtyListener = Optional.empty();

    /** The midi connector. */
    protected MIDI midi;

    /** The update event listeners. */
    private final Collection<PatchUpdateListener> updateListeners = new ArrayList<>();

    // ------------------------------------------------------------
    // --------------------- CONSTRUCTORS -------------------
    // ------------------------------------------------------------

    /**
     * Creates a new patch and initialize internal data.
     */
    public AbstractPatch() {
        // This runs before subclass field initializers. initData overrides may therefore only rely
        // on static constants, as the FS1R patches here do.
        initData();
    }

    // ------------------------------------------------------------
    // -------------------- ABSTRACT METHODS ----------------------
    // ------------------------------------------------------------

    /**
     * Initializes internal data with zeros and correct SysEx header.
     */
    protected abstract void initData();

    /**
     * Gets the name size.
     *
     * @return the name size
     */
    public abstract int getNameSize();

    /**
     * Gets the patch size.
     *
     * @return the patch size
     */
    protected abstract int getPatchSize();

    // ------------------------------------------------------------
    // -------------------- PATCH UPDATE LISTENER METHODS ---------
    // ------------------------------------------------------------

    /**
     * Indicates to all update listeners that they must update their
     * corresponding GUI component.
     */
    protected void notifyAllListeners() {
        // Listeners are called in the order they were added, on the caller's thread. A listener
        // that adds another listener during this loop breaks the stream over the ArrayList.
        updateListeners.stream().forEach(oListener -> oListener.mustUpdate());
    }

    /**
     * Adds an update event listener.
     *
     * @param aListener The listener
     */
    public void addPatchUpdateListener(PatchUpdateListener aListener) {
        // Duplicates are not filtered, so the same listener added twice is notified twice.
        updateListeners.add(aListener);
    }

    // ------------------------------------------------------------
    // ------------------- PATCH METHODS -------------------------
    // ------------------------------------------------------------

    /**
     * Sets the internal data from SysEx message and notifies listeners.
     *
     * @param aData the SysEx data
     */
    protected void setDataFromSysex(byte[] aData) {
        // This replaces the buffer with a copy of the whole received message, header and end byte
        // included, so the buffer size becomes the message length. The dirty flag is left
        // unchanged.
        data = new byte[aData.length];
        for (int i = 0; i < aData.length; i++) {
            data[i] = aData[i];
        }
        notifyAllListeners();
    }

    /**
     * Gets the value at index in the internal data.
     *
     * @param aIndex The index
     * @return The value
     */
    public int getValueAtIndex(int aIndex) {
        // Bytes are signed, so a stored value above 0x7F comes back negative. An index past the
        // buffer throws ArrayIndexOutOfBoundsException.
        return data[SYSEX_PATCH_OFFSET + aIndex];
    }

    /**
     * Sets the value at index in the internal data and mark it as dirty.
     *
     * @param aValue the value to set
     * @param aIndex the index
     */
    public void setValueAtIndex(int aValue, int aIndex) {
        // Only the low 8 bits are kept. Every call marks the patch dirty, even when the value is
        // unchanged.
        data[SYSEX_PATCH_OFFSET + aIndex] = (byte) aValue;
        setDirty(true);
    }

    /**
     * Reads a long value at index in the internal data.
     *
     * @param aIndex the index
     * @return the long value
     */
    public int getLongValueAtIndex(int aIndex) {
        int oHi = getValueAtIndex(aIndex);
        int oLow = getValueAtIndex(aIndex + 1);
        // Two 7-bit bytes, high byte first. For example, bytes 0x01 and 0x05 give 5 + (1 << 7) =
        // 133.
        return oLow + (oHi << 7);
    }

    /**
     * Sets a long value at index in the internal data.
     *
     * @param aValue the value to set
     * @param aIndex the index
     */
    public void setLongValueAtIndex(int aValue, int aIndex) {
        // Only 14 bits survive. For example, 133 splits into high 1 and low 5, and 16384 stores as
        // 0 and 0.
        int oLow = aValue & 0x7F;
        int oHi = (aValue & 0x3F80) >> 7;
        setValueAtIndex(oHi, aIndex);
        setValueAtIndex(oLow, aIndex + 1);
    }

    /**
     * Sets the value of a single bit at index in the internal data.
     *
     * @param aBitOffset the bit offset
     * @param aValue the bit value (0 or 1)
     * @param aIndex the index
     */
    public void setBitValueAtIndex(int aBitOffset, int aValue, int aIndex) {
        // Only the value is checked. As in the getter, offsets 8 to 15 address bits 0 to 7 of the
        // byte after aIndex.
        if (aBitOffset >= 8) {
            aBitOffset -= 8;
            aIndex++;
        }
        if (aValue >= 0 && aValue <= 1) {
            int oVal = getValueAtIndex(aIndex);
            oVal &= ~(1 << aBitOffset); // reset single bit to zero
            oVal |= (aValue << aBitOffset); // put new value at bit offset
            this.setValueAtIndex(oVal, aIndex);
            setDirty(true);
        } else {
            throw new IllegalArgumentException("Bit value must be 0 or 1");
        }
    }

    /**
     * Gets the value of a single bit at index in the internal data.
     *
     * @param aBitOffset The bit offset
     * @param aIndex the index
     * @return the bit value (0 or 1)
     */
    public int getBitValueAtIndex(int aBitOffset, int aIndex) {
        int oVal;
        // Offsets 8 to 15 address bits 0 to 7 of the byte after aIndex. For example, offset 9
        // reads bit 1 of aIndex + 1.
        if (aBitOffset < 8) {
            oVal = getValueAtIndex(aIndex);
        } else {
            oVal = getValueAtIndex(aIndex + 1) << 8;
        }
        oVal = (oVal >> aBitOffset) & 0x01;
        return oVal;
    }

    /**
     * Sets the bit field value at index in the internal data.
     *
     * @param aMask The bit position
     * @param aShift the shift
     * @param aValue the value to set
     * @param aIndex the index
     */
    public void setBitfieldWithMask(int aMask, int aShift, int aValue, int aIndex) {
        // aValue is not clipped, so it must fit in aMask >> aShift. For example, mask 0x30, shift
        // 4 and value 2 give bits 0x20. Other bits of the byte are kept.
        int oValueToSet = aValue << aShift;
        int oVal = getValueAtIndex(aIndex);
        oVal &= ~aMask;
        oVal |= oValueToSet;
        this.setValueAtIndex(oVal, aIndex);
        setDirty(true);
    }

    /**
     * Gets the bit field value at index in the internal data.
     *
     * @param aMask The bit position
     * @param aShift the shift
     * @param aIndex the index
     * @return the bit field value
     */
    public int getBitfieldWithMask(int aMask, int aShift, int aIndex) {
        // The result lies in 0 to aMask >> aShift. For example, byte 0x25 with mask 0x30 and shift
        // 4 gives 2.
        int oVal = getValueAtIndex(aIndex) & aMask;
        return oVal >> aShift;
    }

    /**
     * sets the checksum on byte data.
     * 
     * @param aData
     *            The data
     * @param aSize
     *            The size including checksum
     */
    protected void setChecksum(byte[] aData, int aSize) {
        // The sum runs from byte 4 through aSize - 3, stopping just before the checksum slot at
        // aSize - 2. The final byte, aSize - 1, is the end-of-exclusive marker.
        int checksumEnd = aSize - 3;
        int sum = 0;
        for (int i = CHECKSUM_START; i <= checksumEnd; i++) {
            sum += aData[i];
        }
        // Picks the value that makes the summed range plus checksum a multiple of 128. For
        // example, a sum of 0x85 gives 0x7B, and 0x85 + 0x7B = 0x100.
        aData[aSize - 2] = (byte) ((-sum) & 0x7F);
    }

    // ------------------------------------------------------------
    // ------------------- DIRTY METHODS -------------------------
    // ------------------------------------------------------------

    /**
     * Checks if is dirty.
     *
     * @return true, if is dirty
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * Sets the dirty flag.
     *
     * @param dirty
     *            the new dirty flag
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        // The listener hears every call, including ones that set the same state again.
        patchDirtyListener.ifPresent(aPatchDirtyListener -> aPatchDirtyListener.dirtyChange(dirty));
    }

    /**
     * Sets the patch dirty listener.
     *
     * @param aPatchDirtyListener
     *            the new patch dirty listener
     */
    public void setPatchDirtyListener(PatchDirtyListener aPatchDirtyListener) {
        // Passing null removes the current listener.
        patchDirtyListener = Optional.ofNullable(aPatchDirtyListener);
    }

    // ------------------------------------------------------------
    // ------------------- PRESETS METHODS -----------------------
    // ------------------------------------------------------------

    /**
     * Gets the patch name.
     *
     * @return the patch name
     */
    public String getName() {
        char[] oName = new char[getNameSize()];
        // read in the char values
        for (int i = 0; i < getNameSize(); i++) {
            // Each payload byte from index 0 becomes one char. A negative byte yields a char in
            // the high surrogate range rather than its unsigned value.
            oName[i] = (char) getValueAtIndex(i);
        }
        return new String(oName);
    }

    /**
     * Sets the name.
     *
     * @param aName
     *            the new name
     */
    public void setName(String aName) {
        // Shorter names are padded with spaces (32) and longer ones are cut to getNameSize().
        // Characters above 0xFF lose their high bits in the byte cast.
        for (int i = 0; i < getNameSize(); i++) {
            if (i < aName.length()) {
                setValueAtIndex(aName.charAt(i), i);
            } else {
                setValueAtIndex(32, i);
            }
        }
        setDirty(true);
    }

    /**
     * Sets the midi.
     *
     * @param midi
     *            the new midi
     */
    public void setMidi(MIDI midi) {
        this.midi = midi;
    }

    /**
     * Inits the from file.
     *
     * @param aFile
     *            The file
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void initFromFile(File aFile) throws IOException {

        // open the file
        try (FileInputStream oFIS = new FileInputStream(aFile)) {
            // This reads into the existing buffer. At most data.length bytes are taken, and a
            // shorter read leaves the rest of the buffer as it was. The file length is not
            // checked.
            oFIS.read(data);
        }
        // notify the gui
        notifyAllListeners();
        // set the dirty flag
        setDirty(false);
    }

    /**
     * Save the patch to file.
     *
     * @param aFile
     *            The file
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */
    public void save(File aFile) throws IOException {

        // open the file
        try (FileOutputStream oFOS = new FileOutputStream(aFile)) {
            // The whole buffer is written as is, including whatever checksum byte was last
            // computed.
            oFOS.write(data);
        }
        // set the dirty flag
        setDirty(false);
    }

    /**
     * Inits the from current.
     *
     * @throws PatchInitException the exception risen if there is a problem to
     * initialize the patch
     */
    public void initFromCurrent() throws PatchInitException {
        // Subclasses that can request their data from the synth override this.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Sends the current patch to the edit buffer.
     */
    public void sendToEditBuffer() {
        // Subclasses that can transmit their data override this.
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
