// Stand-in for Estimote coresdk's Proximity (com.estimote.coresdk.observation.utils), written for
// this project's callers: how near a beacon is.
package com.estimote.coresdk.observation.utils;

public enum Proximity {
    UNKNOWN,
    IMMEDIATE,
    NEAR,
    FAR
}
