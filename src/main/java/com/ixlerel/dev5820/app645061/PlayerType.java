package com.ixlerel.dev5820.app645061;

/**
 * How remote tracks are played: streamed from their url as they come.
 */
public enum PlayerType {
    /**
     * The only constant, so every remote track plays this way.
     */
    STREAM
}
