/*
 * Stand-in for gusavila92's tech.gusavila92.websocketclient.WebSocketClient (not served). A working minimal
 * RFC 6455 client over java.net.Socket (ws://) or an SSLSocket (wss://): HTTP upgrade handshake with the added
 * headers and a checked Sec-WebSocket-Accept, text/binary/ping/pong/close frames (masked from the client,
 * fragmented messages joined), a connect timeout and optional automatic reconnection. Callbacks run on the
 * connection's reader thread; frames are written on a writer thread, so send() may be called from any thread.
 */
package tech.gusavila92.websocketclient;

import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public abstract class WebSocketClient {
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private static final int OPCODE_CONTINUATION = 0x0;
    private static final int OPCODE_TEXT = 0x1;
    private static final int OPCODE_BINARY = 0x2;
    private static final int OPCODE_CLOSE = 0x8;
    private static final int OPCODE_PING = 0x9;
    private static final int OPCODE_PONG = 0xA;

    private static final int CLOSE_NORMAL = 1000;
    private static final int MAX_CONTROL_PAYLOAD = 125;

    private final URI uri;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService writer = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "WebSocketClient-writer");
        t.setDaemon(true);
        return t;
    });

    private volatile int connectTimeout;
    private volatile boolean automaticReconnection;
    private volatile long waitTimeBeforeReconnection;

    private volatile boolean closedByUser;
    private volatile boolean open;
    private volatile boolean closeSent;
    private volatile Socket socket;
    private volatile OutputStream output;
    private InputStream inputStream;
    private Thread connectionThread;

    public WebSocketClient(URI uri) {
        this.uri = uri;
    }

    public abstract void onOpen();

    public abstract void onTextReceived(String message);

    public abstract void onBinaryReceived(byte[] data);

    public abstract void onPingReceived(byte[] data);

    public abstract void onPongReceived(byte[] data);

    public abstract void onException(Exception e);

    public abstract void onCloseReceived();

    /** Adds a header to the opening handshake; call before connect(). */
    public void addHeader(String key, String value) {
        synchronized (headers) {
            headers.put(key, value);
        }
    }

    /** Milliseconds to wait for the TCP connection; 0 waits without limit. */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    /** After a lost or failed connection, try again after the given milliseconds until close() is called. */
    public void enableAutomaticReconnection(long waitTimeBeforeReconnection) {
        this.waitTimeBeforeReconnection = waitTimeBeforeReconnection;
        this.automaticReconnection = true;
    }

    public synchronized void connect() {
        if (connectionThread != null && connectionThread.isAlive()) {
            return;
        }
        closedByUser = false;
        connectionThread = new Thread(this::runConnection, "WebSocketClient-" + uri.getHost());
        connectionThread.setDaemon(true);
        connectionThread.start();
    }

    public void send(String message) {
        final byte[] payload = message.getBytes(StandardCharsets.UTF_8);
        enqueue(() -> writeFrame(OPCODE_TEXT, payload), true);
    }

    /** Sends a close frame, ends the connection and stops any reconnection; the client is not reused after it. */
    public void close() {
        closedByUser = true;
        Thread thread;
        synchronized (this) {
            thread = connectionThread;
        }
        if (thread != null) {
            thread.interrupt();
        }
        enqueue(() -> {
            try {
                if (open && !closeSent) {
                    closeSent = true;
                    writeFrame(OPCODE_CLOSE, closePayload(CLOSE_NORMAL));
                }
            } finally {
                closeSocket();
            }
        }, false);
        writer.shutdown();
    }

    private interface FrameTask {
        void run() throws IOException;
    }

    private void enqueue(FrameTask task, boolean reportIfClosed) {
        if (reportIfClosed && !open) {
            onException(new IOException("WebSocket is not connected"));
            return;
        }
        try {
            writer.execute(() -> {
                try {
                    task.run();
                } catch (IOException e) {
                    if (!closedByUser) {
                        onException(e);
                    }
                    closeSocket();
                }
            });
        } catch (RejectedExecutionException e) {
            if (reportIfClosed) {
                onException(new IOException("WebSocket is closed", e));
            }
        }
    }

    private void runConnection() {
        while (!closedByUser) {
            try {
                openSocket();
                readFrames();
            } catch (Exception e) {
                if (!closedByUser) {
                    onException(e);
                }
            } finally {
                open = false;
                closeSocket();
            }
            if (closedByUser || !automaticReconnection) {
                break;
            }
            try {
                Thread.sleep(waitTimeBeforeReconnection);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private void openSocket() throws IOException {
        String scheme = uri.getScheme() == null ? "ws" : uri.getScheme().toLowerCase(Locale.US);
        boolean secure;
        if ("wss".equals(scheme) || "https".equals(scheme)) {
            secure = true;
        } else if ("ws".equals(scheme) || "http".equals(scheme)) {
            secure = false;
        } else {
            throw new IOException("Unsupported scheme: " + scheme);
        }
        String host = uri.getHost();
        if (host == null) {
            throw new IOException("No host in " + uri);
        }
        int port = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);

        Socket plain = new Socket();
        plain.connect(new InetSocketAddress(host, port), connectTimeout);
        // The connect timeout bounds the whole opening (TLS and upgrade handshakes), not only the TCP connect.
        plain.setSoTimeout(connectTimeout);
        Socket s = plain;
        if (secure) {
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(plain, host, port, true);
            ssl.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                ssl.close();
                throw new SSLPeerUnverifiedException("Hostname " + host + " not verified");
            }
            s = ssl;
        }
        socket = s;
        closeSent = false;
        InputStream in = new BufferedInputStream(s.getInputStream());
        output = s.getOutputStream();

        inputStream = in;
        handshake(in, host, port, secure);
        plain.setSoTimeout(0);
        if (closedByUser) {
            throw new IOException("WebSocket closed while connecting");
        }
        open = true;
        onOpen();
    }

    private void handshake(InputStream in, String host, int port, boolean secure) throws IOException {
        byte[] keyBytes = new byte[16];
        random.nextBytes(keyBytes);
        String key = Base64.encodeToString(keyBytes, Base64.NO_WRAP);

        String path = uri.getRawPath();
        if (path == null || path.isEmpty()) {
            path = "/";
        }
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        boolean defaultPort = (secure && port == 443) || (!secure && port == 80);

        StringBuilder request = new StringBuilder();
        request.append("GET ").append(path).append(" HTTP/1.1\r\n");
        request.append("Host: ").append(host).append(defaultPort ? "" : ":" + port).append("\r\n");
        request.append("Upgrade: websocket\r\n");
        request.append("Connection: Upgrade\r\n");
        request.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
        request.append("Sec-WebSocket-Version: 13\r\n");
        synchronized (headers) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        request.append("\r\n");
        synchronized (this) {
            output.write(request.toString().getBytes(StandardCharsets.UTF_8));
            output.flush();
        }

        String statusLine = readLine(in);
        String[] status = statusLine.split(" ", 3);
        if (status.length < 2 || !status[0].startsWith("HTTP/") || !"101".equals(status[1])) {
            throw new IOException("Handshake refused: " + statusLine);
        }
        String accept = null;
        boolean upgrade = false;
        String line;
        while (!(line = readLine(in)).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
            String value = line.substring(colon + 1).trim();
            if ("sec-websocket-accept".equals(name)) {
                accept = value;
            } else if ("upgrade".equals(name)) {
                upgrade = "websocket".equalsIgnoreCase(value);
            }
        }
        if (!upgrade) {
            throw new IOException("Handshake response has no Upgrade: websocket header");
        }
        if (accept == null || !accept.equals(expectedAccept(key))) {
            throw new IOException("Handshake response has a wrong Sec-WebSocket-Accept");
        }
    }

    private static String expectedAccept(String key) throws IOException {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] digest = sha1.digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.US_ASCII));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                int length = bytes.length;
                if (length > 0 && bytes[length - 1] == '\r') {
                    length--;
                }
                return new String(bytes, 0, length, StandardCharsets.ISO_8859_1);
            }
            line.write(b);
            if (line.size() > 8192) {
                throw new IOException("Handshake header line too long");
            }
        }
        throw new EOFException("Connection closed during handshake");
    }

    private void readFrames() throws IOException {
        InputStream in = inputStream;
        ByteArrayOutputStream message = null;
        int messageOpcode = 0;
        while (!closedByUser) {
            int b0 = readByte(in);
            int b1 = readByte(in);
            boolean fin = (b0 & 0x80) != 0;
            int opcode = b0 & 0x0F;
            boolean masked = (b1 & 0x80) != 0;
            long length = b1 & 0x7F;
            if (length == 126) {
                length = ((long) readByte(in) << 8) | readByte(in);
            } else if (length == 127) {
                length = 0;
                for (int i = 0; i < 8; i++) {
                    length = (length << 8) | readByte(in);
                }
            }
            if (length < 0 || length > Integer.MAX_VALUE - 8) {
                throw new IOException("Frame too large: " + length);
            }
            byte[] mask = null;
            if (masked) {
                mask = new byte[4];
                readFully(in, mask);
            }
            byte[] payload = new byte[(int) length];
            readFully(in, payload);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i & 3];
                }
            }

            switch (opcode) {
                case OPCODE_TEXT:
                case OPCODE_BINARY:
                    if (fin) {
                        deliver(opcode, payload);
                    } else {
                        message = new ByteArrayOutputStream();
                        message.write(payload);
                        messageOpcode = opcode;
                    }
                    break;
                case OPCODE_CONTINUATION:
                    if (message == null) {
                        throw new IOException("Continuation frame without a started message");
                    }
                    message.write(payload);
                    if (fin) {
                        deliver(messageOpcode, message.toByteArray());
                        message = null;
                    }
                    break;
                case OPCODE_PING:
                    writeFrame(OPCODE_PONG, payload);
                    onPingReceived(payload);
                    break;
                case OPCODE_PONG:
                    onPongReceived(payload);
                    break;
                case OPCODE_CLOSE:
                    open = false;
                    if (!closeSent) {
                        closeSent = true;
                        // Echo the status code back; the socket is closed when this method returns.
                        byte[] echo = payload.length >= 2 ? new byte[]{payload[0], payload[1]} : new byte[0];
                        try {
                            writeFrame(OPCODE_CLOSE, echo);
                        } catch (IOException ignored) {
                            // The server may already have dropped the connection after its close frame.
                        }
                    }
                    onCloseReceived();
                    return;
                default:
                    throw new IOException("Unknown opcode " + opcode);
            }
        }
    }

    private void deliver(int opcode, byte[] payload) {
        if (opcode == OPCODE_TEXT) {
            onTextReceived(new String(payload, StandardCharsets.UTF_8));
        } else {
            onBinaryReceived(payload);
        }
    }

    private static int readByte(InputStream in) throws IOException {
        int b = in.read();
        if (b == -1) {
            throw new EOFException("Connection closed");
        }
        return b;
    }

    private static void readFully(InputStream in, byte[] buffer) throws IOException {
        int offset = 0;
        while (offset < buffer.length) {
            int n = in.read(buffer, offset, buffer.length - offset);
            if (n == -1) {
                throw new EOFException("Connection closed");
            }
            offset += n;
        }
    }

    /** Writes one final, masked frame; runs on the writer thread, or the reader thread for pong/close. */
    private void writeFrame(int opcode, byte[] payload) throws IOException {
        OutputStream out = output;
        if (out == null) {
            throw new IOException("WebSocket is not connected");
        }
        boolean control = (opcode & 0x8) != 0;
        int length = payload.length;
        if (control && length > MAX_CONTROL_PAYLOAD) {
            length = MAX_CONTROL_PAYLOAD;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream(length + 14);
        frame.write(0x80 | opcode);
        if (length <= 125) {
            frame.write(0x80 | length);
        } else if (length <= 0xFFFF) {
            frame.write(0x80 | 126);
            frame.write(length >>> 8);
            frame.write(length & 0xFF);
        } else {
            frame.write(0x80 | 127);
            long l = length;
            for (int shift = 56; shift >= 0; shift -= 8) {
                frame.write((int) (l >>> shift) & 0xFF);
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask, 0, 4);
        for (int i = 0; i < length; i++) {
            frame.write(payload[i] ^ mask[i & 3]);
        }
        synchronized (this) {
            out.write(frame.toByteArray());
            out.flush();
        }
    }

    private static byte[] closePayload(int code) {
        return new byte[]{(byte) (code >>> 8), (byte) (code & 0xFF)};
    }

    private void closeSocket() {
        Socket s = socket;
        socket = null;
        output = null;
        open = false;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // Already closed.
            }
        }
    }
}
