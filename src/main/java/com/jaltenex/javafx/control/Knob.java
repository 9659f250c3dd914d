/*
 * JavaFX control for a bounded integer value, drawn by a KnobSkin that the constructor creates
 * through the overridable getKnobSkin. Fluent setters configure the range, centering, labels and
 * offset, and build() must be called after them: it passes the centered flag to the skin, draws
 * it, applies the default value and computes the drag step. Mouse drag, double click and optional
 * wheel scrolling change the value property, and its listener recomputes the arc angle and label.
 */
package com.jaltenex.javafx.control;

import java.util.List;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Control;

public class Knob extends Control {

	private final IntegerProperty value = new SimpleIntegerProperty();
	private Integer defaultValue;

	/**
	 * Step per pixel of drag or per wheel notch; recomputed by build().
	 */
	private int increment = 1;
	private int minValue = 0;
	private int maxValue = 127;

	private boolean centered;
	private boolean showValue;

	/**
	 * Y of the last drag event; Double.MAX_VALUE means no drag is in progress.
	 */
	private double dragStartY;
	private boolean useMouseWheel;

	private int displayOffset;

	private List<String> labels;

	public Knob(String aTitle) {
		this(aTitle, 20.0);
	}

	public Knob(String aTitle, double aRadius) {
		super();
		setSkin(getKnobSkin(this, aTitle, aRadius));
		setupHandlers();
	}

	/**
	 * Called from the constructor, so an override runs before the subclass's own fields are
	 * initialised.
	 */
	public KnobSkin getKnobSkin(Knob aKnob, String aTitle, double aRadius) {
		return new KnobSkin(this, aTitle, aRadius);
	}

	public Knob build() {
		((KnobSkin) getSkin()).setCentered(centered);
		((KnobSkin) getSkin()).setup();
		// setValue clamps the default, so a range of 1..10 with no default starts at 1.
		if (defaultValue == null)
			defaultValue = 0;
		setValue(defaultValue);
		// Scales the step to the range: 0..127 gives 1, 0..16383 gives 129, and 0..99 gives 0,
		// forced to 1 below.
		increment = (maxValue - minValue) / 127;
		if (increment == 0)
			increment = 1;
		// The property starts at 0, so setting 0 fires no change event; this explicit call draws
		// the initial state anyway.
		refreshDisplay(value.get());
		return this;
	}

	public IntegerProperty valueProperty() {
		return value;
	}

	public Knob labels(List<String> aLabels) {
		labels = aLabels;
		return this;
	}

	/**
	 * Clamps to [min, max]; the property listener redraws only when the stored value actually
	 * changes.
	 */
	public Knob setValue(int aValue) {
		if (aValue > getMaxValue()) {
			value.set(getMaxValue());
		} else if (aValue < getMinValue()) {
			value.set(getMinValue());
		} else {
			value.set(aValue);
		}
		return this;
	}

	public Knob setDefaultValue(int aValue) {
		defaultValue = aValue;
		return this;
	}

	public Knob setCentered(boolean aBool) {
		centered = aBool;
		if (defaultValue == null) {
			// Uses the current bounds, so call this after setMinValue and setMaxValue: 0..127
			// gives 63, and -24..24 gives 0.
			setDefaultValue(centered ? ((getMaxValue() - getMinValue()) / 2 + getMinValue()) : 0);
		}
		return this;
	}

	public Knob setShowValue(boolean aBool) {
		showValue = aBool;
		return this;
	}

	public Knob setTitle(String aTitle) {
		((KnobSkin) getSkin()).setTitle(aTitle);
		return this;
	}

	public Knob displayOffset(int aOffset) {
		displayOffset = aOffset;
		return this;
	}

	private void setupHandlers() {
		setOnMouseClicked(event -> {
			if (event.getClickCount() == 2) // double click
				setValue(defaultValue);
		});

		setOnMousePressed(event -> {
			dragStartY = event.getY();
		});

		setOnMouseReleased(event -> {
			dragStartY = Double.MAX_VALUE;
		});

		setOnMouseDragged(event -> {
			if (dragStartY == Double.MAX_VALUE)
				return;

			// Screen Y grows downward, so dragging up gives a positive delta. The cast drops
			// fractions and the start point resets each event, so a 3.7 px move with step 1 adds
			// 3.
			double oDeltaY = dragStartY - event.getY();
			int oInc = ((int) oDeltaY) * increment;
			int oValue = value.get() + oInc;

			setValue(oValue);

			dragStartY = event.getY();
		});


		value.addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue,
					Number newValue) {
				refreshDisplay(newValue.intValue());
			}
		});
	}

	private void refreshDisplay(int aValue) {
		// Fraction of the range: value 63 in 0..127 gives about 0.496, an angle of about -1.1
		// degrees.
		double oDoubleValue = ((double)(aValue-getMinValue())) / (getMaxValue()-getMinValue());

		// The offset changes only the shown number: value 0 with offset 1 shows "1".
		int oValueDisplayed = (aValue + displayOffset);
		double oAngle = KnobSkin.MIN_ANGLE + oDoubleValue * (KnobSkin.MAX_ANGLE - KnobSkin.MIN_ANGLE);
		String oLabel = String.valueOf(oValueDisplayed);
		// Labels are indexed by the raw value, not value minus minimum, and replace the offset
		// number.
		if ((labels != null) && (value.get() < labels.size()))
			oLabel = labels.get(aValue);
		((KnobSkin) getSkin()).setCurrentAngleAndValue(oAngle, oLabel);
	}

	public Knob setMinValue(int minValue) {
		this.minValue = minValue;
		return this;
	}

	public Knob setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		return this;
	}

	public int getMinValue() {
		return minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public Knob setUseMouseWheel(boolean useMouseWheel) {
		this.useMouseWheel = useMouseWheel;
		if (useMouseWheel) {
			// Each notch moves exactly one step whatever the scroll delta. Consuming the event
			// keeps an enclosing scroll pane from scrolling.
			setOnScroll(event -> {
				int oValue = value.get();

				if (event.getDeltaY() > 0) {
					oValue += increment;
				} else {
					oValue -= increment;
				}

				setValue(oValue);
				event.consume();
			});
		}
		return this;
	}

	public void setDisableAndRedraw(boolean aBool) {
		super.setDisable(aBool);
		// The clockwise skin greys its value path only while drawing, so a redraw is needed to
		// show the new state.
		redraw();
	}

	public void redraw() {
		((KnobSkin) getSkin()).draw();
	}
}
