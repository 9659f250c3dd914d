/*
 * Callback that receives the 1-based algorithm number chosen in the algorithm picker.
 */
package com.jaltenex.fs1r;

public interface AlgorithmListener {
    
    void selectAlgorithm(int aAlgorithm);
    
}
