/*
 * Builds a titled panel: a styled label on top and a styled flow pane holding the given children
 * in the center. A width or height of -1 leaves that preferred size unset.
 */
package com.jaltenex.fs1r;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;

public class GUIBuilder {

    public static BorderPane newTitlePane(String aTitle, double aWidth, double aHeight, Node... aChildren) {
        BorderPane oBorderPane = new BorderPane();
        if (aWidth!=-1) oBorderPane.setPrefWidth(aWidth);
        if (aHeight!=-1) oBorderPane.setPrefHeight(aHeight);
        Label oTitleLabel = new Label(aTitle);
        oTitleLabel.getStyleClass().add("title-pane-title");
        oBorderPane.setTop(oTitleLabel);
        FlowPane oCenterPane = new FlowPane(aChildren);
        oCenterPane.getStyleClass().add("pane-default");
        oCenterPane.getStyleClass().add("title-pane-center-pane");
        oBorderPane.setCenter(oCenterPane);
        return oBorderPane;
    }
    
}
