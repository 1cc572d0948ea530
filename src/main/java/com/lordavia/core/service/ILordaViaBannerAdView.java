/*
 * Three lifecycle calls with no arguments or results; each implementation decides what they do.
 */
package com.lordavia.core.service;

/**
 * A banner ad view a screen holds; the screen passes its own lifecycle on to it.
 */
public interface ILordaViaBannerAdView {
    void resume();

    void pause();

    void destroy();
}
