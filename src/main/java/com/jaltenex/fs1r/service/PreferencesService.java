/*
 * Contract for reading and writing persisted user settings as typed values, with one getter and
 * one setter per setting, backed in PreferencesServiceImpl by java.util.prefs.
 */
package com.jaltenex.fs1r.service;

public interface PreferencesService {

	String getMidiInputName();
	String getMidiOutputName();
	
	void setMidiInputName(String aName);
	void setMidiOutputName(String aName);
	
	boolean getKnobOnMouseWheel();
	void setKnobOnMouseWheel(boolean aBool);
	
	boolean getMidiDebug();
	void setMidiDebug(boolean aBool);
	
	String getPatchesFolder();
	void setPatchesFolder(String aFolder);
	
	int getMidiThrottle();
	void setMidiThrottle(int aValue);
	
	boolean is64Voices();
	void set64Voices(boolean aBool);
}
