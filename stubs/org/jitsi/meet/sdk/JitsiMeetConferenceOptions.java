/*
 * Stand-in for the Jitsi Meet SDK's org.jitsi.meet.sdk.JitsiMeetConferenceOptions (the SDK is not served): the
 * server, room, token and audio/video flags of one conference, built with Builder.
 */
package org.jitsi.meet.sdk;

import java.net.URL;

public class JitsiMeetConferenceOptions {
    private final URL serverURL;
    private final String room;
    private final String token;
    private final boolean audioMuted;
    private final boolean videoMuted;
    private final boolean audioOnly;
    private final boolean welcomePageEnabled;

    /**
     * The token and the mute, audio-only and welcome-page flags are kept, but nothing here reads
     * them, so a join ignores them, unlike the SDK, which passes them on to the conference.
     */
    private JitsiMeetConferenceOptions(Builder builder) {
        serverURL = builder.serverURL;
        room = builder.room;
        token = builder.token;
        audioMuted = builder.audioMuted;
        videoMuted = builder.videoMuted;
        audioOnly = builder.audioOnly;
        welcomePageEnabled = builder.welcomePageEnabled;
    }

    /** The conference address: the room under the server URL, or the room alone when it is a full URL. */
    String getConferenceUrl() {
        if (room != null && (room.startsWith("http://") || room.startsWith("https://"))) {
            return room;
        }
        String server = serverURL == null ? "" : serverURL.toString();
        if (room == null || room.isEmpty()) {
            return server;
        }
        return server.endsWith("/") ? server + room : server + "/" + room;
    }

    public static class Builder {
        private URL serverURL;
        private String room;
        private String token;
        private boolean audioMuted;
        private boolean videoMuted;
        private boolean audioOnly;
        private boolean welcomePageEnabled;

        public Builder() {
        }

        public Builder setServerURL(URL serverURL) {
            this.serverURL = serverURL;
            return this;
        }

        public Builder setRoom(String room) {
            this.room = room;
            return this;
        }

        public Builder setToken(String token) {
            this.token = token;
            return this;
        }

        public Builder setAudioMuted(boolean audioMuted) {
            this.audioMuted = audioMuted;
            return this;
        }

        public Builder setVideoMuted(boolean videoMuted) {
            this.videoMuted = videoMuted;
            return this;
        }

        public Builder setAudioOnly(boolean audioOnly) {
            this.audioOnly = audioOnly;
            return this;
        }

        public Builder setWelcomePageEnabled(boolean welcomePageEnabled) {
            this.welcomePageEnabled = welcomePageEnabled;
            return this;
        }

        public JitsiMeetConferenceOptions build() {
            return new JitsiMeetConferenceOptions(this);
        }
    }
}
