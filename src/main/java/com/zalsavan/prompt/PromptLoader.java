package com.zalsavan.prompt;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Utility class for loading prompt templates from various sources.
 *
 * <p>Supports loading from:
 * <ul>
 *   <li>Classpath resources</li>
 *   <li>File paths</li>
 *   <li>Raw strings (with optional YAML front matter)</li>
 * </ul>
 */
public class PromptLoader {

    /**
     * Front matter must begin at the very first character with a "---" line. The closing "---"
     * line must be followed by a newline. The lazy group stops at the first closing marker.
     * Without a match, the whole text becomes the content.
     */
    private static final Pattern FRONT_MATTER_PATTERN =
            Pattern.compile("^---\\s*\\n(.*?)\\n---\\s*\\n(.*)$", Pattern.DOTALL);
    /**
     * MULTILINE matches each line on its own. Keys are word characters at the start of a line, so
     * indented lines are not read as keys.
     */
    private static final Pattern YAML_LINE_PATTERN = Pattern.compile("^(\\w+):\\s*(.*)$", Pattern.MULTILINE);

    /**
     * Loads a prompt template from a classpath resource.
     *
     * @param resourcePath the classpath resource path (e.g., "prompts/my-template.prompt")
     * @return the loaded template
     * @throws PromptException if the resource cannot be loaded
     */
    public PromptTemplate loadFromResource(String resourcePath) {
        try {
            // getResourceAsStream returns null for a missing resource, hence the explicit check.
            // That PromptException is not an IOException, so it passes the outer catch unchanged.
            try (InputStream is = getClass().getClassLoader().getResourceAsStream(resourcePath)) {
                if (is == null) {
                    throw new PromptException("Resource not found: " + resourcePath);
                }
                String content = new String(is.readAllBytes(), StandardCharsets.UTF_8);
                // The name is the file name without its extension, e.g.
                // "prompts/my-template.prompt" gives "my-template".
                String name = extractName(resourcePath);
                return parseTemplate(name, content);
            }
        } catch (IOException e) {
            throw new PromptException("Failed to load resource: " + resourcePath, e);
        }
    }

    /**
     * Loads a prompt template from a file.
     *
     * @param path the file path
     * @return the loaded template
     * @throws PromptException if the file cannot be loaded
     */
    public PromptTemplate loadFromFile(Path path) {
        try {
            String content = Files.readString(path, StandardCharsets.UTF_8);
            String name = extractName(path.toString());
            return parseTemplate(name, content);
        } catch (IOException e) {
            throw new PromptException("Failed to load file: " + path, e);
        }
    }

    /**
     * Loads all prompt templates from a directory.
     *
     * @param directory the directory path
     * @return map of template name to template
     * @throws PromptException if the directory cannot be read
     */
    public Map<String, PromptTemplate> loadDirectory(Path directory) {
        return loadDirectory(directory, "*.prompt");
    }

    /**
     * Loads all prompt templates from a directory matching a glob pattern.
     *
     * @param directory the directory path
     * @param glob      the file pattern (e.g., "*.prompt")
     * @return map of template name to template
     * @throws PromptException if the directory cannot be read
     */
    public Map<String, PromptTemplate> loadDirectory(Path directory, String glob) {
        Map<String, PromptTemplate> templates = new LinkedHashMap<>();

        // Files.walk descends into subdirectories, and the glob is matched against the file name
        // only. Same-named files at different depths overwrite each other in walk order. One
        // unreadable file throws and aborts the whole load.
        try (Stream<Path> stream = Files.walk(directory)) {
            PathMatcher matcher = directory.getFileSystem().getPathMatcher("glob:" + glob);

            stream.filter(Files::isRegularFile)
                    .filter(file -> matcher.matches(file.getFileName()))
                    .forEach(path -> {
                        PromptTemplate template = loadFromFile(path);
                        templates.put(template.getName(), template);
                    });

        } catch (IOException e) {
            throw new PromptException("Failed to load directory: " + directory, e);
        }

        return templates;
    }

    /**
     * Loads multiple prompt templates from classpath resources.
     *
     * @param resourceDir   the base resource directory (e.g., "prompts")
     * @param templateNames the template names to load
     * @return map of template name to template
     */
    public Map<String, PromptTemplate> loadFromResources(String resourceDir, String... templateNames) {
        Map<String, PromptTemplate> templates = new LinkedHashMap<>();

        for (String name : templateNames) {
            // The directory may be given with or without a trailing slash. Entries are keyed by
            // the derived template name, so "a.prompt" is stored as "a".
            String path = resourceDir.endsWith("/")
                    ? resourceDir + name
                    : resourceDir + "/" + name;
            PromptTemplate template = loadFromResource(path);
            templates.put(template.getName(), template);
        }

        return templates;
    }

    /**
     * Parses a raw string into a template, extracting YAML front matter if present.
     *
     * @param name    the template name
     * @param content the raw content (optionally with YAML front matter)
     * @return the parsed template
     */
    public PromptTemplate parseTemplate(String name, String content) {
        Matcher matcher = FRONT_MATTER_PATTERN.matcher(content);

        // matches() needs the whole content to fit the pattern. Otherwise the trimmed text is used
        // with default metadata.
        if (matcher.matches()) {
            String frontMatter = matcher.group(1);
            String templateContent = matcher.group(2);
            PromptSpec metadata = parseFrontMatter(frontMatter);
            return SimplePromptTemplate.builder(name)
                    .content(templateContent.trim())
                    .metadata(metadata)
                    .build();
        }

        return SimplePromptTemplate.of(name, content.trim());
    }

    /**
     * Parses YAML front matter into PromptSpec.
     */
    private PromptSpec parseFrontMatter(String frontMatter) {
        PromptSpec.Builder builder = PromptSpec.builder();

        Matcher lineMatcher = YAML_LINE_PATTERN.matcher(frontMatter);
        while (lineMatcher.find()) {
            // Keys are lowercased, so "Version" and "version" are the same. Unknown keys are
            // ignored.
            String key = lineMatcher.group(1).toLowerCase(Locale.ROOT);
            String value = lineMatcher.group(2).trim();

            switch (key) {
                case "version" -> builder.version(value);
                case "description" -> builder.description(value);
                case "author" -> builder.author(value);
                case "required" -> builder.requiredVariables(parseList(value));
                case "tags" -> builder.tags(parseList(value));
                default -> { /* ignore unknown keys */ }
            }
        }

        return builder.build();
    }

    /**
     * Parses a comma-separated list.
     */
    private Set<String> parseList(String value) {
        if (value == null || value.isEmpty()) return Set.of();
        // For example, "a, b ,c" gives {a, b, c}. Set.of rejects duplicates, so "a, a" throws
        // IllegalArgumentException.
        return Set.of(value.split("\\s*,\\s*"));
    }

    /**
     * Extracts a template name from a path.
     */
    private String extractName(String path) {
        // Remove directory
        String name = path;
        // Both separators are handled, so Windows-style paths and classpath paths both work.
        int lastSlash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        if (lastSlash >= 0) {
            name = name.substring(lastSlash + 1);
        }
        // Remove extension
        int dotIndex = name.lastIndexOf('.');
        // dotIndex > 0 leaves names that start with a dot, such as ".prompt", unchanged.
        if (dotIndex > 0) {
            name = name.substring(0, dotIndex);
        }
        return name;
    }
}
