/*
 * Draws a Knob as a 280-degree arc around the origin, from -140 degrees at lower left over the top
 * to +140 degrees, with an optional title above and a value label below. Angles run clockwise from
 * straight up, giving x = r·sin and y = -r·cos, since JavaFX Y grows downward. The constructor
 * builds the fixed background arc once in drawFix, and it must stay the first child of knobGroup.
 * Each draw() removes everything after it and adds value paths that sweep either from the top
 * (centered) or to the end of the range.
 */
package com.jaltenex.javafx.control;

import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Skin;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class KnobSkin implements Skin<Knob> {

	private double radius = 50.0;
	private double strokeWidth = 10.0;

	private final Knob control;

	public static final double MIN_ANGLE = -140.0;
	public static final double MAX_ANGLE = 140.0;

	/**
	 * Set by Knob.refreshDisplay through setCurrentAngleAndValue; drawing reads it in degrees.
	 */
	private double currentAngle = MIN_ANGLE;
	private final Group knobGroup;
	private Group root;
	private String title;
	private Label titleLabel;
	private Label valueLabel;
	private boolean centered;

	/**
	 * Start point of the sweep. Its end point is the mirror (-startX, startY) because MAX_ANGLE
	 * equals -MIN_ANGLE.
	 */
	private static final double START_ANGLE = Math.toRadians(MIN_ANGLE);
	private double startX;
	private double startY;

	/**
	 * Without a radius argument the field default of 50 is used.
	 */
	public KnobSkin(Knob aKnob, String aTitle) {
		this.title = aTitle;

		this.control = aKnob;

		this.knobGroup = new Group();

		drawFix();
	}

	public KnobSkin(Knob aKnob, String aTitle, double aRadius) {
		this.title = aTitle;

		this.control = aKnob;

		this.knobGroup = new Group();

		// The radius must be set before drawFix, which sizes the arc, stroke and labels from it;
		// changing it later does not rebuild them.
		setRadius(aRadius);

		drawFix();
	}

	public KnobSkin setup() {
		// Knob.build calls setCentered before this so the first draw uses the right mode.
		draw();

		return this;
	}

	public final KnobSkin setRadius(double aRadius) {
		this.radius = aRadius;
		return this;
	}

	/**
	 * valueLabel is null when a subclass supplies no label, as SimpleKnobSkin does.
	 */
	public void setCurrentAngleAndValue(double aAngle, String aValue) {
		this.currentAngle = aAngle;
		if (valueLabel != null) {
			valueLabel.setText(aValue);
		}
		draw();
	}

	private void drawFix() {
		// For radius 20: startX ≈ -12.86 and startY ≈ 15.32, the lower-left point; the stroke
		// width is 5.
		startX = radius * Math.sin(START_ANGLE);
		startY = -radius * Math.cos(START_ANGLE);
		strokeWidth = radius / 4;

		MoveTo oRadiusFrom = new MoveTo(startX, startY);
		// Large-arc and clockwise flags make this the 280-degree path over the top to the mirrored
		// end point.
		ArcTo arcTo = new ArcTo(radius, radius, 0, -startX, startY, true, true);

		Path oDefaultPath = new Path();
		oDefaultPath.setStrokeWidth(strokeWidth);
		oDefaultPath.getElements().add(oRadiusFrom);
		oDefaultPath.getElements().add(arcTo);

		oDefaultPath.setStroke(Color.CORAL);
		oDefaultPath.setStrokeLineCap(StrokeLineCap.ROUND);

		// Radius 20 gives width 64 and, with a title, height 82, so the title is shifted up 41.
		double oWidth = (2.0 * radius) + 24;
		double oHeight = (2.0 * radius) + (title == null ? 0 : 42);

		knobGroup.getChildren().add(oDefaultPath);

		titleLabel = null;
		if (title != null) {
			titleLabel = new Label(title);
			titleLabel.setAlignment(Pos.CENTER);
			titleLabel.setTranslateX(-oWidth / 2);
			titleLabel.setTranslateY(-oHeight / 2);
			titleLabel.setMinWidth(oWidth);
		}
		// Overridable, so a subclass can return null and no value label is added.
		valueLabel = getValueLabel(oWidth);

		root = new Group();
		if (titleLabel != null)
			root.getChildren().add(titleLabel);
		root.getChildren().add(knobGroup);
		if (valueLabel != null)
			root.getChildren().add(valueLabel);
	}

	public void draw() {
		// keep only the fixed background arc
		if (knobGroup.getChildren().size() > 1) {
			// Index 0 is the background arc added first by drawFix.
			Node oNode = knobGroup.getChildren().get(0);
			knobGroup.getChildren().clear();
			knobGroup.getChildren().add(oNode);
		}

		if (centered)
			drawCentered();
		else
			drawClockwise();
	}

	@Override
	public Knob getSkinnable() {
		return control;
	}

	@Override
	public Node getNode() {
		return root;
	}

	@Override
	public void dispose() {

	}

	/**
	 * Takes effect on the next draw().
	 */
	public KnobSkin setCentered(boolean centered) {
		this.centered = centered;
		return this;
	}

	private void drawCentered() {
		double oCurrentAngle = Math.toRadians(currentAngle);
		double oCurrentX = radius * Math.sin(oCurrentAngle);
		double oCurrentY = -radius * Math.cos(oCurrentAngle);

		Path oCurrentValuePath = new Path();
		oCurrentValuePath.setStrokeWidth(strokeWidth);
		oCurrentValuePath.setStrokeLineCap(StrokeLineCap.ROUND);

		oCurrentValuePath.getElements().add(new MoveTo(oCurrentX, oCurrentY));

		Path oSidePath = new Path();
		oSidePath.setStrokeWidth(strokeWidth);
		oSidePath.setStrokeLineCap(StrokeLineCap.ROUND);
		// Both branches leave the background colour showing only between the top and the current
		// angle. Left of centre, the value path runs counter-clockwise back to the start and the
		// side path covers the right half; otherwise the mirror image.
		if (currentAngle < 0) {
			// Within one degree of the start the arc would be nearly zero length, so it is
			// skipped.
			if (currentAngle - MIN_ANGLE > 1) {
				oCurrentValuePath.getElements().add(new ArcTo(radius, radius, 0, startX, startY, false, false));
			}

			oSidePath.getElements().add(new MoveTo(0, -radius));
			oSidePath.getElements().add(new ArcTo(radius, radius, 0, -startX, startY, false, true));
		} else {
			if (MAX_ANGLE - currentAngle > 1) {
				oCurrentValuePath.getElements().add(new ArcTo(radius, radius, 0, -startX, startY, false, true));
			}

			oSidePath.getElements().add(new MoveTo(0, -radius));
			oSidePath.getElements().add(new ArcTo(radius, radius, 0, startX, startY, false, false));
		}

		Path oLinePath = new Path();
		oLinePath.setStrokeWidth(strokeWidth);
		oLinePath.setStrokeLineCap(StrokeLineCap.ROUND);

		oLinePath.getElements().add(new MoveTo(0, 0));
		oLinePath.getElements().add(new LineTo(oCurrentX, oCurrentY));

		knobGroup.getChildren().add(oLinePath);

		knobGroup.getChildren().add(oCurrentValuePath);
		knobGroup.getChildren().add(oSidePath);
	}

	private void drawClockwise() {
		double oCurrentAngle = Math.toRadians(currentAngle);
		double oCurrentX = radius * Math.sin(oCurrentAngle);
		double oCurrentY = -radius * Math.cos(oCurrentAngle);

		Path currentValuePath = new Path();
		currentValuePath.setStrokeWidth(strokeWidth);
		currentValuePath.setStrokeLineCap(StrokeLineCap.ROUND);

		currentValuePath.getElements().add(new MoveTo(0, 0));
		currentValuePath.getElements().add(new LineTo(oCurrentX, oCurrentY));

		// Draws the pointer line and an arc from the current angle to the end of the sweep.
		// Large-arc is needed past 180 degrees: at -60 the span is 200.
		if (MAX_ANGLE - currentAngle > 1) {
			currentValuePath.getElements().add(new ArcTo(radius, radius, 0, -startX, startY, (MAX_ANGLE - currentAngle) > 180, true));
		}

		// Only this mode greys a disabled knob; drawCentered keeps the default stroke.
		if (getSkinnable().isDisabled()) {
			currentValuePath.setStroke(Color.GRAY);
		}

		knobGroup.getChildren().add(currentValuePath);
	}

	public Label getValueLabel(double aWidth) {
		// Created once and reused; placed at y = radius, below the arc.
		if (valueLabel == null) {
			valueLabel = new Label();
			valueLabel.setAlignment(Pos.CENTER);
			valueLabel.setMinWidth(aWidth);
			valueLabel.setTranslateX(-aWidth / 2);
			valueLabel.setTranslateY(radius);
			valueLabel.setFont(Font.font(null, FontWeight.BOLD, 12));
		}
		return valueLabel;
	}

	public void setTitle(String aTitle) {
		this.title = aTitle;
		// Only a skin built with a title has a label to update, so a skin created without one
		// ignores new titles.
		if ((title != null) && (titleLabel != null))
			titleLabel.setText(title);
	}
}
