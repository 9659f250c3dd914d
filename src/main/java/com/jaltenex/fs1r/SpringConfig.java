package com.jaltenex.fs1r;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;

@Configuration
@ComponentScan(basePackages = {"com.jaltenex.fs1r"})
@Lazy
public class SpringConfig {

    @Bean
    public MainController mainController() {
        return new MainController(this);
    }

    @Bean
    public PreferencesController preferencesController() {
        return new PreferencesController();
    }

    @Bean
    PerformanceController performanceController() {
        return new PerformanceController();
    }

    @Bean
    public VoiceController voiceController() {
        return new VoiceController(this);
    }

    @Bean
    FSEQController fseqController() {
        return new FSEQController();
    }

    @Bean
    public AlgorithmesController algorithmesController() {
        return new AlgorithmesController();
    }
}
