/*
 * Tests prompt templates that fill {{name}} placeholders from a value map and enforce required
 * variables from their metadata. The loader reads templates with front matter from classpath
 * resources, single files and directories. The registry finds templates by name, tag or author,
 * and can watch a directory to reload changed files and notify listeners.
 */
package com.zalsavan.prompt;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PromptTemplateTest {

    @TempDir
    Path dir;

    @Test
    void rendersPlaceholdersAndRefusesMissingRequiredVariables() {
        SimplePromptTemplate plain = SimplePromptTemplate.of("greet", "Hi {{name}}, see {{ place }} and {{other}}.");
        // Spaces inside the braces are trimmed when collecting variable names.
        assertEquals(Set.of("name", "place", "other"), plain.getVariables());
        // "$5" is inserted literally, so replacement does not treat "$" as a group reference.
        // Placeholders with no value are left in place.
        assertEquals("Hi Ann, see $5 and {{other}}.", plain.render(Map.of("name", "Ann", "place", "$5")));

        SimplePromptTemplate strict = SimplePromptTemplate.builder("strict").content("{{a}}{{b}}")
                .metadata(PromptSpec.builder().requiredVariables(Set.of("a", "b")).build()).build();
        // A missing required variable fails rendering, and the message lists the missing names in
        // brackets.
        PromptException missing = assertThrows(PromptException.class, () -> strict.render(Map.of("a", 1)));
        assertTrue(missing.getMessage().contains("[b]"));
    }

    @Test
    void loaderReadsFrontMatterFromResourceFileAndDirectory() throws Exception {
        PromptLoader loader = new PromptLoader();
        // The template name comes from the resource, and author and tags are read from its front
        // matter.
        PromptTemplate fromResource = loader.loadFromResource("prompts/hello.prompt");
        assertEquals("hello", fromResource.getName());
        assertEquals("Hello, {{name}}!", fromResource.getContent());
        assertEquals("ann", fromResource.getSpec().author());
        assertTrue(fromResource.getSpec().hasTag("short"));
        // Rendering the resource template with no values is expected to throw.
        assertThrows(PromptException.class, () -> fromResource.render(Map.of()));
        assertThrows(PromptException.class, () -> loader.loadFromResource("prompts/none.prompt"));
        // Named resources are loaded from a base folder and keyed by template name.
        assertEquals(Set.of("hello"), loader.loadFromResources("prompts", "hello.prompt").keySet());

        Files.writeString(dir.resolve("bye.prompt"), "Bye {{name}}");
        Files.writeString(dir.resolve("notes.txt"), "not a prompt");
        // Only ".prompt" files are loaded, each named after its file name without the extension.
        Map<String, PromptTemplate> loaded = loader.loadDirectory(dir);
        assertEquals(Set.of("bye"), loaded.keySet());
        assertEquals("Bye Bob", loader.loadFromFile(dir.resolve("bye.prompt")).render(Map.of("name", "Bob")));
    }

    @Test
    void registryFindsTemplatesAndReloadsWatchedFiles() throws Exception {
        PromptRegistry registry = new PromptRegistry();
        registry.loadFromResource("prompts/hello.prompt");
        assertEquals(List.of("hello"), registry.findByTag("greeting").stream().map(PromptTemplate::getName).toList());
        assertEquals(1, registry.findByAuthor("ann").size());
        assertThrows(PromptException.class, () -> registry.get("missing"));
        PromptTemplate fallback = SimplePromptTemplate.of("fallback", "x");
        assertEquals(fallback, registry.getOrDefault("missing", fallback));

        Files.writeString(dir.resolve("live.prompt"), "v1");
        // The second argument turns on watching the directory for changes.
        registry.loadDirectory(dir, true);
        CountDownLatch reloaded = new CountDownLatch(1);
        // The listener counts down only for the "v2" content, so any earlier reload events do not
        // end the wait.
        registry.addReloadListener(t -> {
            if (t.getContent().equals("v2")) {
                reloaded.countDown();
            }
        });
        try {
            Files.writeString(dir.resolve("live.prompt"), "v2");
            // A generous wait, since file-change notification latency varies between platforms.
            assertTrue(reloaded.await(20, TimeUnit.SECONDS));
            assertEquals("v2", registry.get("live").getContent());
        } finally {
            // Watching is stopped in finally so the watcher does not outlive the test, even when
            // an assertion fails.
            registry.stopWatching();
        }
    }
}
