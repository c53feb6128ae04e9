package com.ixlerel.dev380605.app968673;

/**
 * How remote tracks are played: streamed, or downloaded first.
 */
public enum PlayerType {
    STREAM, DOWNLOAD
}
