/*
 * KnobSkin whose getValueLabel returns null, so drawFix adds no label and value text updates are
 * skipped.
 */
package com.jaltenex.javafx.control;

import javafx.scene.control.Label;

public class SimpleKnobSkin extends KnobSkin {

	public SimpleKnobSkin(Knob aKnob, String aTitle, double aRadius) {
		super(aKnob, aTitle, aRadius);
	}

	@Override
	public Label getValueLabel(double aWidth) {
		return null;
	}

}
