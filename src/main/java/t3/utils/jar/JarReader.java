package t3.utils.jar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * Reads the manifest of the jar (or class folder) a class was loaded from.
 */
public final class JarReader {

    private JarReader() {
    }

    /**
     * The metadata of the manifest next to the given class. Throws IOException when there is no
     * manifest (e.g. when run from a class folder without one) or it names no version.
     */
    public static Metadata getManifestMetadata(Class<?> clazz) throws IOException {
        CodeSource codeSource = clazz.getProtectionDomain().getCodeSource();
        URL location = codeSource == null ? null : codeSource.getLocation();
        if (location == null) {
            throw new IOException("No code source for " + clazz.getName());
        }
        Path path;
        try {
            path = Paths.get(location.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            throw new IOException("Cannot locate " + location, e);
        }

        Manifest manifest;
        if (Files.isDirectory(path)) {
            Path manifestPath = path.resolve(JarFile.MANIFEST_NAME);
            if (!Files.isRegularFile(manifestPath)) {
                throw new IOException("No manifest in " + path);
            }
            try (InputStream in = Files.newInputStream(manifestPath)) {
                manifest = new Manifest(in);
            }
        } else {
            try (JarFile jar = new JarFile(path.toFile())) {
                manifest = jar.getManifest();
            }
            if (manifest == null) {
                throw new IOException("No manifest in " + path);
            }
        }

        String version = manifest.getMainAttributes().getValue(Attributes.Name.IMPLEMENTATION_VERSION);
        if (version == null || version.trim().isEmpty()) {
            throw new IOException("The manifest of " + path + " names no " + Attributes.Name.IMPLEMENTATION_VERSION);
        }
        return new Metadata(version.trim());
    }
}
