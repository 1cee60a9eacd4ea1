/*
 * Stand-in for WebRTC's DefaultVideoDecoderFactory (io.github.webrtc-sdk:android): the served one pairs the
 * hardware decoders with the software ones, which the native library (not loadable on this host) makes. This one
 * offers the hardware (MediaCodec) decoders alone; it takes the served class's place on the class path.
 */
package org.webrtc;

public class DefaultVideoDecoderFactory implements VideoDecoderFactory {
    private final VideoDecoderFactory hardware;

    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
        hardware = new HardwareVideoDecoderFactory(eglContext);
    }

    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) {
        return hardware.createDecoder(info);
    }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() {
        return hardware.getSupportedCodecs();
    }
}
