/*
 * Stand-in for WebRTC's Histogram (io.github.webrtc-sdk:android), the engine's metrics, kept by the native library
 * that can't load on this host (the camera sessions report their start times and resolutions to it). Part of the
 * media engine stand-in (see PeerConnectionFactory here): each histogram keeps its samples in memory. It takes the
 * served class's place on the class path.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

class Histogram {
    private final String name;
    private final List<Integer> samples = new ArrayList<>();

    private Histogram(String name) {
        this.name = name;
    }

    public static Histogram createCounts(String name, int min, int max, int bucketCount) {
        return new Histogram(name);
    }

    public static Histogram createEnumeration(String name, int max) {
        return new Histogram(name);
    }

    public synchronized void addSample(int sample) {
        samples.add(sample);
    }
}
