/*
 * Stand-in for WebRTC's DefaultVideoEncoderFactory (io.github.webrtc-sdk:android): the served one pairs the
 * hardware encoders with the software ones, which the native library (not loadable on this host) makes. This one
 * offers the hardware (MediaCodec) encoders alone; it takes the served class's place on the class path.
 */
package org.webrtc;

public class DefaultVideoEncoderFactory implements VideoEncoderFactory {
    private final VideoEncoderFactory hardware;

    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
        hardware = new HardwareVideoEncoderFactory(eglContext, enableIntelVp8Encoder, enableH264HighProfile);
    }

    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) {
        return hardware.createEncoder(info);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return hardware.getSupportedCodecs();
    }
}
