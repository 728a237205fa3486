// Stand-in for Minecraft (not served from Maven Central): a pack over a folder (or a folder inside a jar) that holds data/ and assets/.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final String id;
    private final Path root;

    public PathPackResources(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    /** One pack for every class-path root that holds a data/ folder (the game's and the mods' own data). */
    public static List<PackResources> fromClassPath(ClassLoader loader) {
        List<PackResources> packs = new ArrayList<>();
        try {
            for (URL url : Collections.list(loader.getResources(PackType.SERVER_DATA.getDirectory()))) {
                URI uri = url.toURI();
                if (uri.getScheme().equals("jar")) {
                    try {
                        FileSystems.newFileSystem(uri, Map.of());
                    } catch (FileSystemAlreadyExistsException ignored) {
                        // opened by an earlier call
                    }
                }
                Path data = Path.of(uri);
                packs.add(new PathPackResources(uri.toString().replaceFirst("!?/?data/?$", ""), data.getParent()));
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Cannot list the class path's data folders", e);
        }
        return packs;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, Identifier file) {
        // The id's path is resolved as it stands, unlike the game's class, which first splits and
        // checks that path and, on one it rejects, logs an error and gives null.
        Path path = root.resolve(type.getDirectory()).resolve(file.getNamespace()).resolve(file.getPath());
        return Files.isRegularFile(path) ? () -> Files.newInputStream(path) : null;
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        Path file = root;
        // The parts are joined unchecked, unlike the game's class, which validates the root path
        // before resolving it.
        for (String part : path) file = file.resolve(part);
        Path found = file;
        return Files.isRegularFile(found) ? () -> Files.newInputStream(found) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, ResourceOutput output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path start = base.resolve(path);
        if (!Files.isDirectory(start)) return;
        try (Stream<Path> files = Files.walk(start)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                Identifier found = Identifier.tryBuild(namespace, base.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/"));
                if (found != null) output.accept(found, () -> Files.newInputStream(file));
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        Path dir = root.resolve(type.getDirectory());
        if (!Files.isDirectory(dir)) return namespaces;
        try (Stream<Path> list = Files.list(dir)) {
            list.filter(Files::isDirectory).forEach(p -> {
                String name = p.getFileName().toString().replace("/", "");
                if (Identifier.isValidNamespace(name)) namespaces.add(name);
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return namespaces;
    }

    public Path root() {
        return root;
    }

    @Override
    public String packId() {
        return id;
    }

    @Override
    public String toString() {
        return "Pack[" + id + " at " + root.toUri() + "]";
    }
}
