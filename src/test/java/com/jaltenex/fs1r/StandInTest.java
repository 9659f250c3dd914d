package com.jaltenex.fs1r;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaltenex.fs1r.midi.MIDI;
import com.jaltenex.fs1r.model.PerformancePatch;

import java.util.Arrays;

import javax.sound.midi.SysexMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class StandInTest {

    private static final AnnotationConfigApplicationContext CONTEXT = Fx.context(true);
    private static final MIDI MIDI_BEAN = CONTEXT.getBean(MIDI.class);

    @AfterAll
    static void close() {
        CONTEXT.close();
    }

    @Test
    void performanceComesBackWholeAndAsSent() throws Exception {
        assertEquals("FS1R stand-in", MIDI_BEAN.getCurrentReceiverDevice().getDeviceInfo().getName());
        assertEquals("FS1R stand-in", MIDI_BEAN.getCurrentTransmitterDevice().getDeviceInfo().getName());

        byte[] oDump = MIDI_BEAN.requestCurrentPerformance().get().getMessage();
        assertEquals(PerformancePatch.PATCH_AND_HEADER_SIZE, oDump.length);
        assertArrayEquals(new byte[] {(byte) 0xf0, 0x43, 0x00, 0x5e, 0x03, 0x10, 0x10, 0x00, 0x00}, Arrays.copyOf(oDump, 9));
        assertEquals("STANDIN PERF", new String(oDump, 9, 12));

        PerformancePatch oPatch = new PerformancePatch();
        oPatch.setMidi(MIDI_BEAN);
        oPatch.initFromCurrent();
        oPatch.setName("ROUND TRIP");
        oPatch.setValueAtIndex(99, 0x50);
        oPatch.sendToEditBuffer();
        byte[] oSent = MIDI_BEAN.requestCurrentPerformance().get().getMessage();
        // The stand-in starts as it was for the other tests.
        MIDI_BEAN.sendSysexMessageNoThrottle(new SysexMessage(oDump, oDump.length));

        assertEquals("ROUND TRIP  ", new String(oSent, 9, 12));
        assertEquals(99, oSent[9 + 0x50]);
    }

    @Test
    void voiceOfPart2IsAskedAt41() {
        byte[] oDump = MIDI_BEAN.requestCurrentVoice(2).get().getMessage();
        assertEquals(0x41, oDump[6]);
        assertEquals("STANDIN V2", new String(oDump, 9, 10));
    }
}
