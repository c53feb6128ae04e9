package com.ixlerel.dev380605.app968673;

/**
 * Observer of the audio cache; a screen only keeps a reference to it.
 */
public interface CacheObserver {
}
