/*
 * Declares the Spring beans for the application's controllers, next to the components scanned in
 * the com.jaltenex.fs1r package; @Lazy defers creating them until they are first requested.
 */
package com.jaltenex.fs1r;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.context.annotation.Scope;

@Configuration
@ComponentScan(basePackages = {"com.jaltenex.fs1r"})
@Lazy
public class SpringConfig {

    // Default singleton scope, so one MainController is shared; it and VoiceController receive
    // this configuration.
    @Bean
    public MainController mainController() {
        return new MainController(this);
    }

    // Prototype scope gives a fresh controller, with freshly injected fields, on every lookup.
    @Bean
    @Scope("prototype")
    public PreferencesController preferencesController() {
        return new PreferencesController();
    }

    @Bean
    @Scope("prototype")
    PerformanceController performanceController() {
        return new PerformanceController();
    }

    @Bean
    @Scope("prototype")
    public VoiceController voiceController() {
        return new VoiceController(this);
    }

    @Bean
    @Scope("prototype")
    FSEQController fseqController() {
        return new FSEQController();
    }

    @Bean
    @Scope("prototype")
    public AlgorithmesController algorithmesController() {
        return new AlgorithmesController();
    }
}
