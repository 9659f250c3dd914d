/*
 * Spring service that owns the open MIDI devices and all traffic to and from the synthesizer. init
 * must run first: it creates the reply queue, sorts the system devices into receiver and
 * transmitter lists, starts the throttle timer and opens the preferred devices. Throttled sends
 * store a single pending message that the timer thread sends on each tick, and only while
 * midiSentEnabled is true. Unthrottled sends go out at once on the caller's thread. Requests
 * attach sysexQueue to the transmitter, send a throttled request and poll the queue until a reply
 * arrives or the wait runs out.
 */
package com.jaltenex.fs1r.midi;

import com.jaltenex.fs1r.model.FSEQPatch;
import com.jaltenex.fs1r.model.PerformancePatch;
import com.jaltenex.fs1r.model.VoicePatch;
import com.jaltenex.fs1r.service.PreferencesService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.SysexMessage;
import javax.sound.midi.Transmitter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MIDIDriver implements MIDI {

    private static final Logger LOG = Logger.getLogger(MIDIDriver.class.getName());
    private final List<MidiDevice> receiverDevices = new ArrayList<>();
    private final List<MidiDevice> transmitterDevices = new ArrayList<>();
    private MidiDevice currentReceiverDevice;
    private MidiDevice currentTransmitterDevice;
    private Timer throttleTimer;
    /**
     * Single slot shared between callers and the timer thread. A newer message overwrites one not
     * yet sent, so rapid changes collapse to the latest. Example: three slider moves within 20 ms
     * under a 50 ms period send only the last value.
     */
    private final AtomicReference<SysexMessage> messageToSend = new AtomicReference<>();
    private int throttlePeriod = THROTTLE_DEFAULT_PERIOD;
    public static final int THROTTLE_DEFAULT_PERIOD = 50; // 50 milliseconds
    private static final int WAIT_FOR_SYSEX = 300; // 300 milliseconds
    /**
     * Starts false, so the timer sends nothing, including data requests, until
     * setMidiSentEnabled(true) is called.
     */
    private boolean midiSentEnabled;
    private MIDIReceiverQueue sysexQueue;

    @Autowired
    private PreferencesService preferencesService;

    @Override
    public void init() {
        try {
            // The queue is created before the devices are opened because requestData relies on it.
            sysexQueue = new MIDIReceiverQueue(preferencesService);
            initDevices();
            setThrottlePeriod(preferencesService.getMidiThrottle());
            initPreferredDevices();
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "", e);
            throw new RuntimeException("MIDIDriver init failed", e);
        }
    }

    private void initDevices() throws MidiUnavailableException {
        for (MidiDevice.Info oInfo : MidiSystem.getMidiDeviceInfo()) {
            MidiDevice device = MidiSystem.getMidiDevice(oInfo);
            // Java's software sequencers and synthesizers are skipped, so only hardware or port
            // devices are listed.
            if (!(device instanceof Sequencer || device instanceof Synthesizer)) {
                if (preferencesService.getMidiDebug()) {
                    System.out.println(device.getDeviceInfo() + " receivers = " + device.getMaxReceivers() + " transmitters = " + device.getMaxTransmitters());
                }
                // getMaxReceivers returns -1 for an unlimited number, which also passes this test.
                // The same holds for transmitters below.
                if (device.getMaxReceivers() != 0) {
                    receiverDevices.add(device);
                }
                if (device.getMaxTransmitters() != 0) {
                    transmitterDevices.add(device);
                }
            }
        }
    }

    private void initPreferredDevices() throws MidiUnavailableException {
        // Initialize current input device
        String oInputName = preferencesService.getMidiInputName();
        Optional<MidiDevice> oInputDevice = receiverDevices.stream()
                .filter(t -> t.getDeviceInfo().getName().equals(oInputName))
                .findFirst();
        // The preferred name is matched exactly. If it is missing or not found, the first listed
        // device is used, and with no devices the field stays null.
        if (oInputDevice.isPresent()) {
            setCurrentReceiverDevice(oInputDevice.get());
        } else {
            if (!receiverDevices.isEmpty()) {
                setCurrentReceiverDevice(receiverDevices.get(0));
            }
        }

        // Initialize current output device
        String oOutputName = preferencesService.getMidiOutputName();
        Optional<MidiDevice> oOutputDevice = transmitterDevices.stream()
                .filter(t -> t.getDeviceInfo().getName().equals(oOutputName))
                .findFirst();
        if (oOutputDevice.isPresent()) {
            setCurrentTransmitterDevice(oOutputDevice.get());
        } else {
            if (!transmitterDevices.isEmpty()) {
                setCurrentTransmitterDevice(transmitterDevices.get(0));
            }
        }
    }

    @Override
    public final void setThrottlePeriod(int aThrottlePeriod) {
        throttlePeriod = aThrottlePeriod;
        // Each call replaces the timer, so the new period starts at once and the old task stops.
        // The period must be positive, or scheduleAtFixedRate throws IllegalArgumentException.
        if (throttleTimer != null) {
            throttleTimer.cancel();
        }
        throttleTimer = new Timer("MIDI Throttle");
        throttleTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (isMidiSentEnabled() && messageToSend.get() != null) {
                    // The field is taken and cleared in one step before sending, so a message
                    // stored during the send waits for the next tick instead of being lost.
                    SysexMessage oSysexMessage = messageToSend.getAndSet(null);
                    // The receiver is closed after the send. Any failure, such as no receiver
                    // device, is logged, so the timer keeps running.
                    try (Receiver oReceiver = getCurrentReceiverDevice().getReceiver()) {
                        if (preferencesService.getMidiDebug()) {
                            Tools.printSysex("Sent: ", oSysexMessage.getMessage());
                        }
                        oReceiver.send(oSysexMessage, -1);
                    } catch (Exception ex) {
                        LOG.log(Level.SEVERE, null, ex);
                    }
                }
            }
        }, 0, aThrottlePeriod);
    }

    @Override
    public int getThrottlePeriod() {
        return throttlePeriod;
    }

    @Override
    public void fillWithReceiverDevices(Collection<MidiDevice> aColl) {
        aColl.addAll(receiverDevices);
    }

    @Override
    public void fillWithTransmitterDevices(Collection<MidiDevice> aColl) {
        aColl.addAll(transmitterDevices);
    }

    @Override
    public void setCurrentReceiverDevice(MidiDevice aMidiDevice) throws MidiUnavailableException {
        if (currentReceiverDevice != null) {
            // The previous device is closed before the new one opens, so at most one receiver
            // device is open at a time.
            currentReceiverDevice.close();
        }
        aMidiDevice.open();
        currentReceiverDevice = aMidiDevice;
    }

    @Override
    public void setCurrentTransmitterDevice(MidiDevice aMidiDevice) throws MidiUnavailableException {
        if (currentTransmitterDevice != null) {
            currentTransmitterDevice.close();
        }
        aMidiDevice.open();
        currentTransmitterDevice = aMidiDevice;
    }

    /**
     * Sends a parameter change to the device through the throttle.
     *
     * @param aParameterSender
     * @param aValue
     *
     */
    @Override
    public void sendParameter(ParameterSender aParameterSender, int aValue) {
        // With no receiver the change is dropped before generate runs. Exceptions from generate,
        // such as BitParameterSender's check on the bit value, are logged here and not passed to
        // the caller.
        if (this.getCurrentReceiverDevice() == null) {
            System.err.println("No MIDI receiver");
            return;
        }
        try {
            byte[] oSysexBytes = aParameterSender.generate(aValue);
            sendSysexMessage(new SysexMessage(oSysexBytes, oSysexBytes.length));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, null, e);
        }
    }

    /**
     * Sends a parameter change to the device immediately, bypassing the
     * throttle.
     *
     * @param aParameterSender
     * @param aValue
     */
    @Override
    public void sendParameterNoThrottle(ParameterSender aParameterSender, int aValue) {
        // Same checks and logging as sendParameter, but the message is sent on this thread without
        // waiting for a tick.
        if (this.getCurrentReceiverDevice() == null) {
            System.err.println("No MIDI receiver");
            return;
        }
        try {
            byte[] oSysexBytes = aParameterSender.generate(aValue);
            sendSysexMessageNoThrottle(new SysexMessage(oSysexBytes, oSysexBytes.length));
        } catch (Exception e) {
            LOG.log(Level.SEVERE, null, e);
        }
    }

    @Override
    public void sendSysexMessageNoThrottle(SysexMessage aSysexMessage) {
        // A receiver is opened per message and closed afterwards. This path ignores
        // midiSentEnabled and any pending throttled message, and it needs a current receiver
        // device.
        try (Receiver oReceiver = getCurrentReceiverDevice().getReceiver()) {
            if (preferencesService.getMidiDebug()) {
                Tools.printSysex("Sent: ", aSysexMessage.getMessage());
            }
            oReceiver.send(aSysexMessage, -1);
        } catch (MidiUnavailableException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void sendSysexMessage(SysexMessage aSysexMessage) {
        // Returns at once; the timer thread does the actual send.
        messageToSend.set(aSysexMessage);
    }

    @Override
    public Optional<SysexMessage> requestCurrentPerformance() {
        // Like every dump request, this goes through requestData and returns the earliest complete
        // reply.
        return requestData(0x100000, PerformancePatch.PATCH_AND_HEADER_SIZE);
    }

    private Optional<SysexMessage> requestData(int aType, int aSize) {
        // The queue is attached and cleared before the request goes out, so the reply is neither
        // missed nor mixed with earlier data. The transmitter is closed once the request ends.
        try (Transmitter oTransmitter = getCurrentTransmitterDevice().getTransmitter()) {
            oTransmitter.setReceiver(sysexQueue);
            sysexQueue.sysexClear();
            // The address is split into three 7-bit bytes. Example: 0x610003 gives 0x61, 0x00,
            // 0x03.
            byte oHigh = (byte) (0x7f & (aType >> 16));
            byte oMed = (byte) (0x7f & (aType >> 8));
            byte oLow = (byte) (0x7f & (aType));
            byte[] oSysexBytes = {(byte) 0xf0, (byte) 0x43, (byte) 0x20, (byte) 0x5e, oHigh, oMed, oLow, (byte) 0xf7};
            // The request uses the throttled path, so it leaves on the next tick and only while
            // sending is enabled.
            sendSysexMessage(new SysexMessage(oSysexBytes, oSysexBytes.length));

            // Polls for up to 30 × 300 ms = 9 s. An interrupted sleep ends in the catch below with
            // an empty result.
            for (int oCount = 30; sysexQueue.isEmpty() && oCount > 0; oCount--) {
                Thread.sleep(WAIT_FOR_SYSEX);
            }

            if (sysexQueue.isEmpty()) {
                throw new MidiUnavailableException("No data received from the device");
            }
            // Replies are ordered by timestamp, so the earliest one is returned and later ones
            // stay queued until the next clear.
            return sysexQueue.getSysexMessage();
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        return Optional.empty();
    }

    private void setBank(int aBankNumber) {
        try {
            byte[] oSysexBytes = {(byte) 0xf0, 0x10, 0x6, 0x0a, (byte) aBankNumber, (byte) 0xf7};
            sendSysexMessage(new SysexMessage(oSysexBytes, oSysexBytes.length));
            // The sleep blocks the caller after the message is queued, not after it is sent.
            Thread.sleep(50);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void storeEditBuffer(int aBankNumber, int aPatch) {
        try {
            // The patch number comes before the bank number in the message. Both are cast to a
            // byte without a range check.
            byte[] oSysexBytes = {(byte) 0xf0, 0x10, 0x6, 0x0e, (byte) aPatch, (byte) aBankNumber, 0, (byte) 0xf7};
            sendSysexMessage(new SysexMessage(oSysexBytes, oSysexBytes.length));
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public void close() {
        // The timer is cancelled first so that no tick sends on a device that is being closed.
        throttleTimer.cancel();
        if (currentReceiverDevice != null) {
            currentReceiverDevice.close();
        }
        if (currentTransmitterDevice != null) {
            currentTransmitterDevice.close();
        }
    }

    @Override
    public void allNotesOFF() {
        try (Receiver oReceiver = getCurrentReceiverDevice().getReceiver()) {
            // Control change with controller 0x7b and value 0. Status 0xb0 addresses only MIDI
            // channel 1.
            oReceiver.send(new ShortMessage(0xb0, 0x7b, 0), -1);
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    @Override
    public MidiDevice getCurrentReceiverDevice() {
        return currentReceiverDevice;
    }

    @Override
    public MidiDevice getCurrentTransmitterDevice() {
        return currentTransmitterDevice;
    }

    @Override
    public boolean isMidiSentEnabled() {
        return midiSentEnabled;
    }

    @Override
    public void setMidiSentEnabled(boolean midiSentEnabled) {
        this.midiSentEnabled = midiSentEnabled;
    }

    @Override
    public Optional<SysexMessage> requestCurrentFSEQ() {
        return requestData(0x600000, FSEQPatch.PATCH_AND_HEADER_SIZE);
    }

    @Override
    public Optional<SysexMessage> requestFSEQ(int aNumber) {
        // Accepts 0 to 5, which map to addresses 0x610000 to 0x610005.
        if (aNumber < 0 || aNumber > 5) {
            throw new IllegalArgumentException("Bad FSEQ number: " + aNumber);
        }
        return requestData(0x610000 + aNumber, FSEQPatch.PATCH_AND_HEADER_SIZE);
    }

    @Override
    public Optional<SysexMessage> requestCurrentVoice(int aPartNumber) {
        // Example: part 1 gives 0x400000 and part 4 gives 0x430000.
        return requestData(0x400000 + (0x010000 * (aPartNumber - 1)), VoicePatch.PATCH_AND_HEADER_SIZE);
    }
}
