/*
 * Stores each setting in the java.util.prefs user tree under keys from PreferencesNames. No state
 * is kept in the instance: every accessor looks the node up afresh and reads or writes one key. A
 * getter returns its fallback when the key was never written: an empty string for names and
 * folder, true for the wheel option, false for debug and 64 voices.
 */
package com.jaltenex.fs1r.service;

import static com.jaltenex.fs1r.service.PreferencesNames.*;

import com.jaltenex.fs1r.midi.MIDIDriver;

import java.util.prefs.Preferences;

import org.springframework.stereotype.Service;

@Service
public class PreferencesServiceImpl implements PreferencesService{

	/**
	 * The node path is the runtime class name, so renaming or moving the class, or running it as a
	 * subclass, reads and writes a different node.
	 */
	private Preferences getPreferences() {
		return Preferences.userRoot().node(this.getClass().getName());
	}

	@Override
	public String getMidiInputName() {
		// Returns an empty string, not null, when no input port was saved.
		return getPreferences().get(PREF_KEY_MIDIIN, "");
	}
	
	@Override
	public String getMidiOutputName() {
		return getPreferences().get(PREF_KEY_MIDIOUT, "");
	}
	
	public void setMidiInputName(String aName) {
		// Preferences.put rejects a null value with NullPointerException; storing an empty string
		// reads back the same as never setting one.
		getPreferences().put(PREF_KEY_MIDIIN, aName);
	}
	
	public void setMidiOutputName(String aName) {
		getPreferences().put(PREF_KEY_MIDIOUT, aName);
	}
	
	@Override
	public boolean getKnobOnMouseWheel() {
		// Defaults to true, so wheel control is on until a user turns it off.
		return getPreferences().getBoolean(PREF_KEY_KNOB_WHEEL, true);
	}
	
	public void setKnobOnMouseWheel(boolean aBool) {
		getPreferences().putBoolean(PREF_KEY_KNOB_WHEEL, aBool);
	}
	
	@Override
	public boolean getMidiDebug() {
		return getPreferences().getBoolean(PREF_KEY_MIDI_DEBUG, false);
	}
	
	@Override
	public void setMidiDebug(boolean aBool) {
		getPreferences().putBoolean(PREF_KEY_MIDI_DEBUG, aBool);
	}
	
	@Override
	public String getPatchesFolder() {
		return getPreferences().get(PREF_KEY_PATCHES_FOLDER, "");
	}
	
	@Override
	public void setPatchesFolder(String aFolder) {
		getPreferences().put(PREF_KEY_PATCHES_FOLDER, aFolder);
	}
	
	@Override
	public int getMidiThrottle() {
		// Returns the default period when the setting is unset or the stored text does not parse as
		// an integer.
		return getPreferences().getInt(PREF_KEY_MIDI_THROTTLE, MIDIDriver.THROTTLE_DEFAULT_PERIOD);
	}
	
	@Override
	public void setMidiThrottle(int aValue) {
		getPreferences().putInt(PREF_KEY_MIDI_THROTTLE, aValue);
	}
	
	@Override
	public boolean is64Voices() {
		return getPreferences().getBoolean(PREF_KEY_MEMORY_64VOICES, false);
	}
	
	@Override
	public void set64Voices(boolean aBool) {
		getPreferences().putBoolean(PREF_KEY_MEMORY_64VOICES, aBool);
	}
	
}
