/*
 * An enum with one constant, so every check against it sees STREAM.
 */
package com.mivorio.dev775341.app914411;

/**
 * How the audio screens play: STREAM plays each track from its source.
 */
public enum PlayerType {
    STREAM
}
