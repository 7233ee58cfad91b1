package com.zalsavan.prompt;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central registry for managing prompt templates.
 *
 * <p>The registry provides:
 * <ul>
 *   <li>Registration and lookup of prompts by name</li>
 *   <li>Loading prompts from classpath or file system</li>
 *   <li>Filtering by tag or author</li>
 *   <li>Hot-reload capabilities for development</li>
 * </ul>
 *
 * <pre>{@code
 * // Get the global registry
 * PromptRegistry registry = PromptRegistry.global();
 *
 * // Register prompts
 * registry.register(promptTemplate);
 * registry.loadFromResource("prompts/my-prompt.prompt");
 *
 * // Retrieve prompts
 * PromptTemplate template = registry.get("my-prompt");
 * PromptTemplate maybeTemplate = registry.getOrNull("missing-prompt");
 * }</pre>
 */
public class PromptRegistry {

    private static final Logger logger = LoggerFactory.getLogger(PromptRegistry.class);

    /**
     * One shared instance. Other instances can still be created with the default constructor.
     */
    private static final PromptRegistry GLOBAL = new PromptRegistry();

    /**
     * A concurrent map, because the watcher thread writes while callers read. Keys are template
     * names, so a second template with the same name replaces the first.
     */
    private final Map<String, PromptTemplate> templates = new ConcurrentHashMap<>();
    private final Map<Path, WatchKey> watchedDirectories = new ConcurrentHashMap<>();
    private final List<Consumer<PromptTemplate>> reloadListeners = new CopyOnWriteArrayList<>();
    private final PromptLoader loader = new PromptLoader();
    private final AtomicBoolean watching = new AtomicBoolean(false);

    /**
     * Both are guarded by the synchronized watch and stop methods. The watcher thread reads
     * watchService without that lock.
     */
    private WatchService watchService;
    private ExecutorService watchExecutor;

    /**
     * Returns the global prompt registry.
     *
     * @return the global registry instance
     */
    public static PromptRegistry global() {
        return GLOBAL;
    }

    // ========== Registration ==========

    /**
     * Registers a prompt template.
     *
     * @param template the template to register
     * @return this registry for chaining
     */
    public PromptRegistry register(PromptTemplate template) {
        templates.put(template.getName(), template);
        return this;
    }

    /**
     * Registers multiple prompt templates.
     *
     * @param templates the templates to register
     * @return this registry for chaining
     */
    public PromptRegistry registerAll(PromptTemplate... templates) {
        for (PromptTemplate template : templates) {
            register(template);
        }
        return this;
    }

    /**
     * Registers all templates from a map.
     *
     * @param templates the templates to register
     * @return this registry for chaining
     */
    public PromptRegistry registerAll(Map<String, PromptTemplate> templates) {
        // Unlike register, this uses the map's keys, which may differ from each template's
        // getName().
        this.templates.putAll(templates);
        return this;
    }

    // ========== Retrieval ==========

    /**
     * Gets a template by name.
     *
     * @param name the template name
     * @return the template
     * @throws PromptException if the template is not found
     */
    public PromptTemplate get(String name) {
        PromptTemplate template = templates.get(name);
        if (template == null) {
            throw new PromptException("Template not found: " + name);
        }
        return template;
    }

    /**
     * Gets a template by name, or null if not found.
     *
     * @param name the template name
     * @return the template, or null
     */
    public PromptTemplate getOrNull(String name) {
        return templates.get(name);
    }

    /**
     * Gets a template by name, or returns a default.
     *
     * @param name         the template name
     * @param defaultValue the default template
     * @return the template or default
     */
    public PromptTemplate getOrDefault(String name, PromptTemplate defaultValue) {
        return templates.getOrDefault(name, defaultValue);
    }

    /**
     * Checks if a template exists.
     *
     * @param name the template name
     * @return true if exists
     */
    public boolean contains(String name) {
        return templates.containsKey(name);
    }

    /**
     * Returns all registered template names.
     *
     * @return set of template names
     */
    public Set<String> getNames() {
        // A snapshot: later registrations do not show up in the returned set.
        return Set.copyOf(templates.keySet());
    }

    /**
     * Returns all registered templates.
     *
     * @return collection of templates
     */
    public Collection<PromptTemplate> getAll() {
        return List.copyOf(templates.values());
    }

    /**
     * Finds templates by tag.
     *
     * @param tag the tag to search for
     * @return list of matching templates
     */
    public List<PromptTemplate> findByTag(String tag) {
        return templates.values().stream()
                .filter(t -> t.getSpec().hasTag(tag))
                .toList();
    }

    /**
     * Finds templates by author.
     *
     * @param author the author to search for
     * @return list of matching templates
     */
    public List<PromptTemplate> findByAuthor(String author) {
        return templates.values().stream()
                .filter(t -> author.equals(t.getSpec().author()))
                .toList();
    }

    // ========== Management ==========

    /**
     * Removes a template from the registry.
     *
     * @param name the template name
     * @return the removed template, or null
     */
    public PromptTemplate remove(String name) {
        return templates.remove(name);
    }

    /**
     * Clears all templates from the registry.
     */
    public void clear() {
        templates.clear();
    }

    /**
     * Returns the number of registered templates.
     *
     * @return template count
     */
    public int size() {
        return templates.size();
    }

    // ========== Loading ==========

    /**
     * Loads a template from a classpath resource and registers it.
     *
     * @param resourcePath the resource path
     * @return this registry for chaining
     */
    public PromptRegistry loadFromResource(String resourcePath) {
        register(loader.loadFromResource(resourcePath));
        return this;
    }

    /**
     * Loads all templates from a directory and registers them.
     *
     * @param directory the directory path
     * @return this registry for chaining
     */
    public PromptRegistry loadDirectory(Path directory) {
        return loadDirectory(directory, false);
    }

    /**
     * Loads all templates from a directory and optionally watches for changes.
     *
     * @param directory    the directory path
     * @param enableReload enable hot-reload
     * @return this registry for chaining
     */
    public PromptRegistry loadDirectory(Path directory, boolean enableReload) {
        // Same-named entries are replaced. Templates whose files have disappeared stay registered.
        Map<String, PromptTemplate> loaded = loader.loadDirectory(directory);
        templates.putAll(loaded);

        if (enableReload) {
            watchDirectory(directory);
        }

        return this;
    }

    // ========== Hot Reload ==========

    /**
     * Starts watching a directory for changes.
     *
     * @param directory the directory to watch
     */
    public synchronized void watchDirectory(Path directory) {
        try {
            // A single WatchService is created on first use and shared by all watched directories.
            if (watchService == null) {
                watchService = FileSystems.getDefault().newWatchService();
            }

            // Only this directory itself is watched, not its subdirectories, although
            // loadDirectory reads recursively.
            WatchKey key = directory.register(watchService,
                    StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY,
                    StandardWatchEventKinds.ENTRY_DELETE);

            watchedDirectories.put(directory, key);

            // Only the first successful call starts the watcher thread; later directories reuse
            // it.
            if (watching.compareAndSet(false, true)) {
                startWatchThread();
            }

        } catch (IOException e) {
            throw new PromptException("Failed to watch directory: " + directory, e);
        }
    }

    private void startWatchThread() {
        watchExecutor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "PromptRegistry-Watcher");
            // A daemon thread, so an active watcher does not keep the JVM running.
            t.setDaemon(true);
            return t;
        });

        watchExecutor.submit(() -> {
            while (watching.get()) {
                try {
                    // The one-second poll lets the loop recheck the watching flag and exit after
                    // stopWatching.
                    WatchKey key = watchService.poll(1, TimeUnit.SECONDS);
                    if (key == null) continue;

                    Path dir = watchedDirectories.entrySet().stream()
                            .filter(e -> e.getValue().equals(key))
                            .map(Map.Entry::getKey)
                            .findFirst()
                            .orElse(null);

                    // The key belongs to a directory no longer in the map. It is reset and its
                    // events are ignored.
                    if (dir == null) {
                        key.reset();
                        continue;
                    }

                    for (var event : key.pollEvents()) {
                        WatchEvent.Kind<?> kind = event.kind();

                        // OVERFLOW means events were lost. It is skipped and no rescan happens.
                        if (kind == StandardWatchEventKinds.OVERFLOW) {
                            continue;
                        }

                        @SuppressWarnings("unchecked")
                        WatchEvent<Path> pathEvent = (WatchEvent<Path>) event;
                        Path filename = pathEvent.context();
                        Path fullPath = dir.resolve(filename);

                        // Only a deleted .prompt file removes its template, so removing "x.txt"
                        // keeps a template named "x". No listener is notified on deletion.
                        if (kind == StandardWatchEventKinds.ENTRY_DELETE
                                && filename.toString().endsWith(".prompt")) {
                            String name = extractTemplateName(filename);
                            templates.remove(name);
                        } else if (filename.toString().endsWith(".prompt")) {
                            try {
                                PromptTemplate template = loader.loadFromFile(fullPath);
                                templates.put(template.getName(), template);
                                notifyReloadListeners(template);
                            } catch (Exception e) {
                                logger.error("Failed to reload prompt: {} - {}", fullPath, e.getMessage());
                            }
                        }
                    }

                    // Without reset the key stops receiving further events for this directory.
                    key.reset();

                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        });
    }

    /**
     * Adds a listener for prompt reload events.
     *
     * @param listener the listener to add
     */
    public void addReloadListener(Consumer<PromptTemplate> listener) {
        reloadListeners.add(listener);
    }

    /**
     * Removes a reload listener.
     *
     * @param listener the listener to remove
     */
    public void removeReloadListener(Consumer<PromptTemplate> listener) {
        reloadListeners.remove(listener);
    }

    private void notifyReloadListeners(PromptTemplate template) {
        // Listener exceptions are logged and go no further, so one listener cannot stop the others
        // or the watcher thread.
        for (var listener : reloadListeners) {
            try {
                listener.accept(template);
            } catch (Exception e) {
                logger.warn("Reload listener failed for prompt: {} - {}",
                        template.getName(), e.getMessage());
            }
        }
    }

    /**
     * Same naming rule as PromptLoader, so a deleted file maps to the name it was registered
     * under.
     */
    private String extractTemplateName(Path filename) {
        String name = filename.toString();
        int dotIndex = name.lastIndexOf('.');
        return dotIndex > 0 ? name.substring(0, dotIndex) : name;
    }

    /**
     * Stops watching directories for changes.
     */
    public synchronized void stopWatching() {
        // The flag is cleared first so the loop ends. shutdownNow interrupts a blocked poll. A
        // later watchDirectory starts a new thread and service. Registered templates are kept.
        watching.set(false);

        if (watchExecutor != null) {
            watchExecutor.shutdownNow();
            watchExecutor = null;
        }

        for (WatchKey key : watchedDirectories.values()) {
            key.cancel();
        }
        watchedDirectories.clear();

        if (watchService != null) {
            try {
                watchService.close();
            } catch (IOException e) {
                // Ignore
            }
            watchService = null;
        }
    }
}
