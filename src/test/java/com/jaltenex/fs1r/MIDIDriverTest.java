package com.jaltenex.fs1r;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltenex.fs1r.midi.MIDI;
import com.jaltenex.fs1r.midi.ParameterSender;
import com.jaltenex.standin.StandInFS1R;

import java.lang.reflect.Proxy;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.SysexMessage;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class MIDIDriverTest {

    @Test
    void sendsCloseTheirPortsAndAFailedTickLeavesTheThrottleRunning() throws Exception {
        try (AnnotationConfigApplicationContext oContext = Fx.context(true)) {
            MIDI oMidi = oContext.getBean(MIDI.class);
            assertTrue(oMidi.requestCurrentPerformance().isPresent());
            String oNotesOff = Fx.printed(() -> {
                oMidi.allNotesOFF();
                return null;
            });
            assertTrue(oNotesOff.contains("ignored B0 7B 00"), oNotesOff);
            assertEquals(0, StandInFS1R.INSTANCE.getTransmitters().size());
            assertEquals(0, StandInFS1R.INSTANCE.getReceivers().size());

            // A device that fails when the throttle asks it for a receiver.
            oMidi.setCurrentReceiverDevice((MidiDevice) Proxy.newProxyInstance(MidiDevice.class.getClassLoader(),
                    new Class<?>[] {MidiDevice.class}, (aProxy, aMethod, aArgs) -> {
                        if (aMethod.getName().equals("getReceiver")) {
                            throw new IllegalStateException("device closed");
                        }
                        return null;
                    }));
            oMidi.sendSysexMessage(new SysexMessage(new byte[] {(byte) 0xf0, (byte) 0xf7}, 2));
            // The pause lets the throttle attempt the send and meet the exception; the later
            // change, address 0x300001 with value 2, must still be printed.
            Thread.sleep(300);
            oMidi.setCurrentReceiverDevice(StandInFS1R.INSTANCE);
            String oPrinted = Fx.printed(() -> {
                oMidi.sendParameter(new ParameterSender(0x300001), 2);
                return null;
            });
            assertTrue(oPrinted.contains("parameter change 30 00 01 = 2"), oPrinted);
        }
    }
}
