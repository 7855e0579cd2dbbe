package com.fenlefen.api.deployment.transaction;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;

/**
 * Read and write operations on a manifest file
 */
public class ManifestOperations {

    /**
     * Lock to be held whenever modifying or reading a manifest file. Note it does
     * not protect the files in the transaction, overwriting a file by the same name
     * in the same transaction would at best result in one file wholly overwriting
     * the other, at worst a corrupted file.
     */
    final static Object manifestLock = new Object();

    static TransactionManifest readManifest(Path root) throws IOException {
        BufferedReader reader = Files.newBufferedReader(root.resolve("manifest.json"), Charset.forName("UTF-8"));
        return readManifest(reader);
    }

    static TransactionManifest readManifest(Reader manifest) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(manifest, TransactionManifest.class);
    }

    static void writeManifest(TransactionManifest manifest, Path tempFileDirectory) throws IOException {

        // write manifest to a temp file in the transaction directory
        Path tempFile = Files.createTempFile(tempFileDirectory, null, ".manifest");

        JsonFactory factory = new JsonFactory();
        try (JsonGenerator generator = factory.createGenerator(Files.newBufferedWriter(tempFile, Charset.forName("UTF-8"),
                StandardOpenOption.CREATE))) {
            generator.useDefaultPrettyPrinter();
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
            mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
            mapper.writeValue(generator, manifest);
        } catch (IOException | RuntimeException e) {
            Files.deleteIfExists(tempFile);
            throw e;
        }

        Path manifestFile = tempFileDirectory.resolve("manifest.json");

        // move the temp file to the manifest file in the transaction directory
        Files.move(tempFile, manifestFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }
}
