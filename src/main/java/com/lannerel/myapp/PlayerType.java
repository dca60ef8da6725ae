package com.lannerel.myapp;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    STREAM
}
