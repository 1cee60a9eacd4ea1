package com.cymevia.securecomm.ui.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A bounded cache of files on disk. Each entry has a key and valueCount values, each value a file
 * named after the key's hash and the value index. Values are written through an Editor into temp
 * files that commit() moves into place, so a reader never sees a half-written value. When the
 * total size passes maxSize, the least recently used entries are deleted. The access order
 * survives a restart through the files' modification times.
 */
public final class DiskLruCache {
    private static final String VERSION_FILE = "cache.version";
    private static final String TEMP_SUFFIX = ".tmp";

    private final File directory;
    private final int appVersion;
    private final int valueCount;
    private final long maxSize;
    private long size = 0;

    /**
     * Access-ordered: iteration starts at the least recently used entry.
     */
    private final LinkedHashMap<String, Entry> lruEntries = new LinkedHashMap<>(0, 0.75f, true);

    private DiskLruCache(File directory, int appVersion, int valueCount, long maxSize) {
        this.directory = directory;
        this.appVersion = appVersion;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    /**
     * Opens the cache in directory, creating it when missing. A cache written with another
     * appVersion or valueCount is cleared first.
     */
    public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize <= 0");
        }
        if (valueCount <= 0) {
            throw new IllegalArgumentException("valueCount <= 0");
        }
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("failed to create " + directory);
        }
        DiskLruCache cache = new DiskLruCache(directory, appVersion, valueCount, maxSize);
        if (!cache.readVersion()) {
            cache.deleteContents();
            cache.writeVersion();
        }
        cache.readEntries();
        cache.trimToSize();
        return cache;
    }

    /**
     * Returns a snapshot of the entry, or null when it is absent or not readable. Reading makes
     * the entry the most recently used.
     */
    public synchronized Snapshot get(String key) throws IOException {
        Entry entry = lruEntries.get(fileName(key));
        if (entry == null || !entry.readable) {
            return null;
        }
        InputStream[] ins = new InputStream[valueCount];
        try {
            for (int i = 0; i < valueCount; i++) {
                ins[i] = new FileInputStream(entry.getCleanFile(i));
            }
        } catch (IOException e) {
            // A value file was removed behind the cache's back: the entry is gone.
            for (InputStream in : ins) {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return null;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < valueCount; i++) {
            entry.getCleanFile(i).setLastModified(now);
        }
        return new Snapshot(ins);
    }

    /**
     * Returns an editor for the entry, or null when another edit of it is in progress.
     */
    public synchronized Editor edit(String key) throws IOException {
        String name = fileName(key);
        Entry entry = lruEntries.get(name);
        if (entry == null) {
            entry = new Entry(name);
            lruEntries.put(name, entry);
        } else if (entry.currentEditor != null) {
            return null;
        }
        Editor editor = new Editor(entry);
        entry.currentEditor = editor;
        return editor;
    }

    /**
     * Deletes the entry's files. An entry being edited is left alone; returns whether it was
     * removed.
     */
    public synchronized boolean remove(String key) throws IOException {
        String name = fileName(key);
        Entry entry = lruEntries.get(name);
        if (entry == null || entry.currentEditor != null) {
            return false;
        }
        deleteEntry(entry);
        lruEntries.remove(name);
        return true;
    }

    private void deleteEntry(Entry entry) throws IOException {
        for (int i = 0; i < valueCount; i++) {
            File file = entry.getCleanFile(i);
            if (file.exists() && !file.delete()) {
                throw new IOException("failed to delete " + file);
            }
            size -= entry.lengths[i];
            entry.lengths[i] = 0;
        }
    }

    private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
        Entry entry = editor.entry;
        if (entry.currentEditor != editor) {
            throw new IllegalStateException();
        }
        // A new entry must get every value in its first edit.
        if (success && !entry.readable) {
            for (int i = 0; i < valueCount; i++) {
                if (!editor.written[i]) {
                    abortEdit(editor);
                    throw new IllegalStateException("Newly created entry didn't create value for index " + i);
                }
            }
        }
        for (int i = 0; i < valueCount; i++) {
            File dirty = entry.getDirtyFile(i);
            if (success) {
                if (dirty.exists()) {
                    File clean = entry.getCleanFile(i);
                    if (clean.exists() && !clean.delete()) {
                        throw new IOException("failed to delete " + clean);
                    }
                    if (!dirty.renameTo(clean)) {
                        throw new IOException("failed to rename " + dirty);
                    }
                    long oldLength = entry.lengths[i];
                    long newLength = clean.length();
                    entry.lengths[i] = newLength;
                    size = size - oldLength + newLength;
                }
            } else if (dirty.exists()) {
                dirty.delete();
            }
        }
        entry.currentEditor = null;
        if (success) {
            entry.readable = true;
        } else if (!entry.readable) {
            lruEntries.remove(entry.name);
        }
        trimToSize();
    }

    private void abortEdit(Editor editor) throws IOException {
        completeEdit(editor, false);
    }

    private void trimToSize() throws IOException {
        Iterator<Map.Entry<String, Entry>> iterator = lruEntries.entrySet().iterator();
        while (size > maxSize && iterator.hasNext()) {
            Entry entry = iterator.next().getValue();
            if (entry.currentEditor != null) {
                continue;
            }
            deleteEntry(entry);
            iterator.remove();
        }
    }

    /**
     * Rebuilds the entry table from the files in the directory: leftover temp files are deleted,
     * an entry missing a value is dropped, and the rest are ordered by their last use.
     */
    private void readEntries() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        Map<String, File[]> found = new HashMap<>();
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.equals(VERSION_FILE)) {
                continue;
            }
            if (fileName.endsWith(TEMP_SUFFIX)) {
                file.delete();
                continue;
            }
            int dot = fileName.lastIndexOf('.');
            int index = -1;
            if (dot > 0) {
                try {
                    index = Integer.parseInt(fileName.substring(dot + 1));
                } catch (NumberFormatException ignored) {
                }
            }
            if (index < 0 || index >= valueCount) {
                file.delete();
                continue;
            }
            String name = fileName.substring(0, dot);
            File[] values = found.get(name);
            if (values == null) {
                values = new File[valueCount];
                found.put(name, values);
            }
            values[index] = file;
        }

        List<Entry> entries = new ArrayList<>();
        final Map<Entry, Long> lastUse = new HashMap<>();
        for (Map.Entry<String, File[]> item : found.entrySet()) {
            File[] values = item.getValue();
            boolean complete = true;
            for (File value : values) {
                if (value == null) {
                    complete = false;
                    break;
                }
            }
            if (!complete) {
                for (File value : values) {
                    if (value != null) {
                        value.delete();
                    }
                }
                continue;
            }
            Entry entry = new Entry(item.getKey());
            entry.readable = true;
            long used = 0;
            for (int i = 0; i < valueCount; i++) {
                entry.lengths[i] = values[i].length();
                size += entry.lengths[i];
                used = Math.max(used, values[i].lastModified());
            }
            entries.add(entry);
            lastUse.put(entry, used);
        }
        Collections.sort(entries, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return Long.compare(lastUse.get(a), lastUse.get(b));
            }
        });
        for (Entry entry : entries) {
            lruEntries.put(entry.name, entry);
        }
    }

    private boolean readVersion() {
        File versionFile = new File(directory, VERSION_FILE);
        if (!versionFile.exists()) {
            return false;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(versionFile))) {
            String version = reader.readLine();
            String count = reader.readLine();
            return String.valueOf(appVersion).equals(version) && String.valueOf(valueCount).equals(count);
        } catch (IOException e) {
            return false;
        }
    }

    private void writeVersion() throws IOException {
        try (Writer writer = new FileWriter(new File(directory, VERSION_FILE))) {
            writer.write(appVersion + "\n" + valueCount + "\n");
        }
    }

    private void deleteContents() throws IOException {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isFile() && !file.delete()) {
                throw new IOException("failed to delete " + file);
            }
        }
    }

    /**
     * Keys may hold any character (callers use file paths), so files are named by the key's
     * SHA-1 in hex.
     */
    private static String fileName(String key) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] digest = md.digest(key.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                sb.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode() & 0xffffffffL);
        }
    }

    /**
     * The values of an entry as they were when get() was called.
     */
    public final class Snapshot {
        private final InputStream[] ins;

        private Snapshot(InputStream[] ins) {
            this.ins = ins;
        }

        public InputStream getInputStream(int index) {
            return ins[index];
        }
    }

    /**
     * Edits the values of an entry; nothing is visible to readers until commit().
     */
    public final class Editor {
        private final Entry entry;
        private final boolean[] written;

        private Editor(Entry entry) {
            this.entry = entry;
            this.written = new boolean[valueCount];
        }

        public OutputStream newOutputStream(int index) throws IOException {
            synchronized (DiskLruCache.this) {
                if (entry.currentEditor != this) {
                    throw new IllegalStateException();
                }
                written[index] = true;
                return new FileOutputStream(entry.getDirtyFile(index));
            }
        }

        public void commit() throws IOException {
            completeEdit(this, true);
        }

        /**
         * Discards this edit, so the entry can be edited again.
         */
        public void abort() throws IOException {
            abortEdit(this);
        }
    }

    private final class Entry {
        private final String name;
        private final long[] lengths;
        private boolean readable;
        private Editor currentEditor;

        private Entry(String name) {
            this.name = name;
            this.lengths = new long[valueCount];
        }

        File getCleanFile(int i) {
            return new File(directory, name + "." + i);
        }

        File getDirtyFile(int i) {
            return new File(directory, name + "." + i + TEMP_SUFFIX);
        }
    }
}
