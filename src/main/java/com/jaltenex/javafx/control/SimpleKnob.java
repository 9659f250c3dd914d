/*
 * Knob variant whose skin is a SimpleKnobSkin, so it shows no value text.
 */
package com.jaltenex.javafx.control;

public class SimpleKnob extends Knob {

	public SimpleKnob(String aTitle, double aRadius) {
		super(aTitle, aRadius);
	}

	@Override
	public KnobSkin getKnobSkin(Knob aKnob, String aTitle, double aRadius) {
		return new SimpleKnobSkin(this, aTitle, aRadius);
	}

}
