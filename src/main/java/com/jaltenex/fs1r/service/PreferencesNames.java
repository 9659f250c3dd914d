/*
 * String keys under which each setting is stored in the preferences node. PreferencesServiceImpl
 * imports them statically, so changing a value makes any setting saved under the old key
 * unreachable.
 */
package com.jaltenex.fs1r.service;

public final class PreferencesNames {

	public static final String PREF_KEY_MIDIIN = "midiinput";
	public static final String PREF_KEY_MIDIOUT = "midioutput";
	public static final String PREF_KEY_LOAD_BUFFER_AT_STARTUP = "loadBufferAtStartup";
	public static final String PREF_KEY_KNOB_WHEEL = "knobOnMouseWheel";
	public static final String PREF_KEY_MIDI_DEBUG = "midiDebug";
	public static final String PREF_KEY_PATCHES_FOLDER = "patchesFolder";
	public static final String PREF_KEY_MIDI_THROTTLE = "midiThrottle";
	public static final String PREF_KEY_MEMORY_64VOICES = "memory64voices";
	
	/**
	 * Private constructor, so the class only carries constants and cannot be instantiated.
	 */
	private PreferencesNames() {
		
	}
	
}
