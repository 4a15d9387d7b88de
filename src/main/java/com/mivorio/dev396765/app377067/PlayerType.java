package com.mivorio.dev396765.app377067;

/**
 * How the screens play their items; the radio screens stream.
 */
public enum PlayerType {
    STREAM
}
