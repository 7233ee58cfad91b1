/*
 * Keeps task learnings in a list that is mirrored to a pretty-printed JSON file named
 * progress-memory.json under a base directory. The constructor loads any existing file once; after
 * that the list in memory is the source for every read. Each change (recordLearning or clear)
 * rewrites the whole file through persist. Read and write errors are logged and never thrown, so
 * the list in memory can run ahead of the file.
 */
package com.zalsavan.planning.tasklist;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent file-backed progress memory for enhanced context propagation.
 *
 * <p>Learnings are persisted to a JSON file so they survive across
 * process restarts and session boundaries.
 *
 * <p>Package-private: use {@link ProgressMemory#file(Path)} to create.
 */
final class FileProgressMemory implements ProgressMemory {

    private static final Logger log = LoggerFactory.getLogger(FileProgressMemory.class);

    private static final String FILE_NAME = "progress-memory.json";

    private final Path filePath;
    private final ObjectMapper mapper;
    private final List<Learning> learnings;

    FileProgressMemory(Path basePath) {
        Objects.requireNonNull(basePath, "basePath");
        this.filePath = basePath.resolve(FILE_NAME);
        // JavaTimeModule lets Jackson write and read the Instant recordedAt field of each
        // Learning.
        this.mapper = new ObjectMapper().registerModule(new JavaTimeModule());
        // load can return an immutable List.of(), so it is copied into an ArrayList to allow later
        // add and clear.
        this.learnings = new ArrayList<>(load());
    }

    @Override
    public void recordLearning(String taskId, String content, Set<String> tags) {
        // A null timestamp makes the Learning constructor stamp Instant.now().
        learnings.add(new Learning(taskId, content, tags, null));
        // The file is rewritten in full on every record, so its cost grows with the number of
        // learnings.
        persist();
    }

    @Override
    public List<Learning> getLearnings() {
        // This is a read-only view of the live list, so it reflects learnings recorded later.
        return Collections.unmodifiableList(learnings);
    }

    @Override
    public List<Learning> getRelevantLearnings(Set<String> tags) {
        // A null or empty tag set yields no learnings, not all of them.
        if (tags == null || tags.isEmpty()) {
            return List.of();
        }
        return learnings.stream()
                .filter(l -> l.tags().stream().anyMatch(tags::contains))
                .toList();
    }

    @Override
    public String buildContextPrompt() {
        if (learnings.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("## Prior Learnings\n\n");
        for (int i = 0; i < learnings.size(); i++) {
            Learning l = learnings.get(i);
            // Numbering starts at 1. For example, task "t1" with content "x" and tag "a" renders
            // as "1. [t1] x (tags: a)".
            sb.append(i + 1).append(". [").append(l.taskId()).append("] ").append(l.content());
            if (!l.tags().isEmpty()) {
                sb.append(" (tags: ").append(String.join(", ", l.tags())).append(")");
            }
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    public int size() {
        return learnings.size();
    }

    @Override
    public void clear() {
        learnings.clear();
        persist();
    }

    private List<Learning> load() {
        // A missing file means a fresh memory, not an error.
        if (!Files.exists(filePath)) {
            return List.of();
        }
        try {
            return mapper.readValue(filePath.toFile(),
                    new TypeReference<List<Learning>>() {});
        } catch (IOException e) {
            log.warn("Failed to load progress memory from {}: {}", filePath, e.getMessage());
            // On an unreadable file the memory starts empty, and the next persist overwrites that
            // file with only the new learnings.
            return List.of();
        }
    }

    private void persist() {
        try {
            // The directory is created on demand, so the base path need not exist when the memory
            // is constructed.
            Files.createDirectories(filePath.getParent());
            mapper.writerWithDefaultPrettyPrinter()
                    .writeValue(filePath.toFile(), learnings);
        } catch (IOException e) {
            log.error("Failed to persist progress memory to {}: {}", filePath, e.getMessage());
        }
    }
}
