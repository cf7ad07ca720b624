package com.cynodex.laguostnarutonew;

/** How the player gets remote tracks. */
public enum PlayerType {
    STREAM
}
