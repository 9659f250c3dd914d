/*
 * Reassembles incoming sysex into complete messages and keeps them ordered by timestamp. A message
 * that starts with 0xf0 and ends with 0xf7 is stored directly. Fragments are collected in
 * messageBuffer, from a 0xf0 start through 0xf7 continuations, until one ends with 0xf7. The whole
 * message is then stored under the start fragment's timestamp. Elements compare and are equal by
 * timestamp alone, so a second message with an equal timestamp is dropped, and getSysexMessage
 * always removes the earliest.
 */
package com.jaltenex.fs1r.midi;

import com.jaltenex.fs1r.service.PreferencesService;

import java.util.Optional;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.SysexMessage;

/**
 * Three different types of message:
 * - one message alone
 * - one big message cut in blocks with start and end flag.
 * - a sequence of messages
 */
class SysexMessages {
    
    private final PreferencesService preferencesService;
    /**
     * The buffer holds up to 10000 bytes for one reassembled message. A longer dump makes
     * System.arraycopy throw IndexOutOfBoundsException.
     */
    private final byte[] messageBuffer = new byte[10000];
    private int bufferSize;
    private long timestamp;
    private long lastTimestamp;
    /**
     * Sorted by timestamp through SysexElement.compareTo. The TreeSet rejects an element whose
     * timestamp is already present.
     */
    private final SortedSet<SysexElement> sysexMessages = new TreeSet<>();
    
    SysexMessages(PreferencesService aPreferencesService) {
        preferencesService = aPreferencesService;
    }
    
    void add(SysexMessage aSysexMessage, long aTimestamp) {
        if (isComplete(aSysexMessage)) {
            addMessage(aSysexMessage, aTimestamp);
        } else {
            bufferizeMessage(aSysexMessage, aTimestamp);
        }
    }
    
    private void bufferizeMessage(SysexMessage aSysexMessage, long aTimestamp) {
        // A fragment with the same timestamp as the previous fragment is treated as a repeat and
        // skipped. lastTimestamp is updated only on this path.
        if (aTimestamp == lastTimestamp) {
            return;
        }
        lastTimestamp = aTimestamp;
        if (isMessageStart(aSysexMessage)) {
            // A new start overwrites any unfinished message in the buffer.
            System.arraycopy(aSysexMessage.getMessage(), 0, messageBuffer, 0, aSysexMessage.getLength());
            bufferSize = aSysexMessage.getLength();
            timestamp = aTimestamp;
        } else if (isMessagePart(aSysexMessage)) {
            // The first byte of a continuation is its 0xf7 status, which is not part of the data,
            // so copying starts at offset 1. Example: a 5-byte fragment adds 4 bytes.
            System.arraycopy(aSysexMessage.getMessage(), 1, messageBuffer, bufferSize, aSysexMessage.getLength() - 1);
            bufferSize += aSysexMessage.getLength() - 1;
        }
        if (isEnd(aSysexMessage)) {
            try {
                SysexMessage oMessage = new SysexMessage(messageBuffer, bufferSize);
                addMessage(oMessage, timestamp);
            } catch (InvalidMidiDataException ex) {
                Logger.getLogger(SysexMessages.class.getName()).log(Level.SEVERE, null, ex);
            }
            // The buffer is reset even when building the message failed, so the next start begins
            // cleanly.
            bufferSize = 0;
        }
    }
    
    private void addMessage(SysexMessage aSysexMessage, long aTimestamp) {
        boolean oAdded = sysexMessages.add(new SysexElement(aSysexMessage, aTimestamp));
        if (!oAdded && preferencesService.getMidiDebug()) {
            System.out.println("Duplicate message at ts: " + aTimestamp);
        }
    }
    
    void clear() {
        sysexMessages.clear();
    }

    boolean isSysexEmpty() {
        return sysexMessages.isEmpty();
    }

    /**
     * first() is the smallest timestamp, so replies come out oldest first.
     */
    Optional<SysexMessage> getSysexMessage() {
        if (!sysexMessages.isEmpty()) {
            SysexElement oSysexElement = sysexMessages.first();
            sysexMessages.remove(oSysexElement);
            return Optional.of(oSysexElement.sysexMessage);
        }
        return Optional.empty();
    }
    
    private boolean isComplete(SysexMessage aSysexMessage) {
        return isMessageStart(aSysexMessage) && isEnd(aSysexMessage);
    }
    
    private boolean isMessageStart(SysexMessage aSysexMessage) {
        return aSysexMessage.getStatus() == 0xf0;
    }
    
    private boolean isMessagePart(SysexMessage aSysexMessage) {
        return aSysexMessage.getStatus() == 0xf7;
    }
    
    private boolean isEnd(SysexMessage aSysexMessage) {
        byte[] oData = aSysexMessage.getMessage();
        // The last byte is checked against 0xf7, the end-of-sysex byte in the MIDI standard.
        return oData[aSysexMessage.getLength() - 1] == (byte) 0xf7;
    }
    
    /**
     * Pairs a message with its receive timestamp. equals, hashCode and compareTo use the timestamp
     * only, so the message bytes play no part in ordering or duplicate detection.
     */
    private static class SysexElement implements Comparable<SysexElement> {
        
        private final SysexMessage sysexMessage;
        private final long timestamp;
        
        SysexElement(SysexMessage aSysexMessage, long aTimestamp) {
            this.sysexMessage = aSysexMessage;
            this.timestamp = aTimestamp;
        }
        
        @Override
        public boolean equals(Object aObject) {
            if (this == aObject) {
                return true;
            }
            if (null != aObject && aObject instanceof SysexElement) {
                SysexElement oElt = (SysexElement) aObject;
                return oElt.timestamp == this.timestamp;
            }
            return false;
        }
        
        @Override
        public int hashCode() {
            return (int) this.timestamp;
        }
        
        @Override
        public int compareTo(SysexElement t) {
            // The difference is cast to int, which preserves the order while timestamps lie within
            // the int range of each other.
            return (int) (this.timestamp - t.timestamp);
        }
    }
}
