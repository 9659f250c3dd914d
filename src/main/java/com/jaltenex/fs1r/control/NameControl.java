/*
 * A text field that edits a patch's name in upper case and refuses any edit that would make it
 * longer than the patch's name size. Each text change is written to the patch, and a patch update
 * reloads the text.
 */
package com.jaltenex.fs1r.control;

import com.jaltenex.fs1r.model.AbstractPatch;

import javafx.scene.control.TextField;

public class NameControl extends TextField {

    private final AbstractPatch patch;
    private final int size;

    public NameControl(AbstractPatch aPatch) {
        patch = aPatch;
        size = patch.getNameSize();

        patch.addPatchUpdateListener(() -> setText(patch.getName()));

        textProperty().addListener((observable, oldValue, newValue) -> patch.setName(newValue));

        setText(patch.getName());
    }

    @Override
    public void replaceText(int start, int end, String text) {
        // Deletions always pass.
        if (text.isEmpty()) {
            super.replaceText(start, end, text.toUpperCase());
        } else {
            String oText = getText();
            // With size 10 and 8 chars of text, typing 3 at the end gives 11 and is refused;
            // replacing chars 2 to 5 with one char gives 6 and is accepted.
            if (start >= oText.length()) {
                if ((oText.length() + text.length()) <= size) {
                    super.replaceText(start, end, text.toUpperCase());
                }
            } else {
                oText = oText.substring(0, start) + text + oText.substring(end, oText.length());
                if (oText.length() <= size) {
                    super.replaceText(start, end, text.toUpperCase());
                }
            }
        }
    }
}
