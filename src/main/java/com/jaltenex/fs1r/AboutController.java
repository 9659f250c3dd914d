/*
 * Shows the bundled about page: once FXML has injected the web view, initialize loads the HTML
 * page from the classpath into it.
 */
package com.jaltenex.fs1r;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.web.WebView;

public class AboutController implements Initializable {
    
    @FXML
    private WebView webView;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        webView.getEngine().load(getClass().getResource("/about/index.html").toExternalForm());
    }
}
