/*
 * Builds a deployment archive from the shipped gateway configuration plus one extra environment
 * store, then checks what survives three round trips. The first deploys the archive into a group
 * directory and loads it back, the second splits that copy into policy and environment archives
 * and merges them, and the third serialises it to JSON and back. Each test starts from a fresh
 * archive made by shippedGateway in the JUnit temporary directory.
 */
package com.fenlefen.archive.fed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenlefen.env.EnvironmentSettings;
import com.fenlefen.es.EntityStore;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Deployment archives as the deployment and configuration APIs use them: upload, deploy to a
 * directory, split into policy and environment parts, put together again, carry over JSON.
 */
public class DeploymentArchiveTest {
    @TempDir
    Path dir;

    /**
     * Copies every file beside the shipped configs.xml into src, adds env.xml, and zips the
     * directory in memory; the archive is built from those bytes under the name gw.fed, as an
     * upload would be.
     */
    private DeploymentArchive shippedGateway() throws Exception {
        File conf = new File(DeploymentArchiveTest.class.getResource("/dist/conf/es/gateway/configs.xml").toURI()).getParentFile();
        Path src = dir.resolve("src");
        Files.createDirectories(src);
        for (File f : conf.listFiles()) {
            Files.copy(f.toPath(), src.resolve(f.getName()));
        }
        // One ESConfiguration entity whose version keeps an unresolved ${env.VERSION} placeholder;
        // the merge test expects this exact text back.
        Files.writeString(src.resolve("env.xml"), "<entityStoreData><entity type='ESConfiguration'>"
                + "<fval name='name' value='Env'/><fval name='version' value='${env.VERSION}'/></entity></entityStoreData>");
        return new DeploymentArchive(new ByteArrayInputStream(Archive.zip(Archive.readDir(src.toFile()))), "gw.fed");
    }

    @Test
    public void uploadedArchiveDeploysSplitsAndMergesWithItsEnvironment() throws Exception {
        DeploymentArchive uploaded = shippedGateway();
        String id = uploaded.getId();
        assertEquals("FED", uploaded.getRootProperties().get("Format"));

        // The content lands in a subdirectory named by the archive id, which is why the next line
        // appends id to the path.
        uploaded.extractContentToDir(dir.resolve("groups/g/conf").toFile());
        File deployed = dir.resolve("groups/g/conf/" + id).toFile();
        DeploymentArchive loaded = new DeploymentArchive(deployed);
        assertEquals(id, loaded.getId());

        PolicyArchive pol = new PolicyArchive(deployed, true);
        EnvironmentArchive env = new EnvironmentArchive(deployed, true);
        assertTrue(env.entries().containsKey("env.xml"));
        assertFalse(pol.entries().containsKey("env.xml"));

        // The merged archive gets an id of its own, not the uploaded one, although both parts came
        // from it.
        DeploymentArchive merged = new DeploymentArchive(pol, env, "");
        assertNotEquals(id, merged.getId());
        EntityStore es = merged.getEntityStore();
        Map<String, Map<String, String>> envd = new EnvironmentSettings(es).getEnvSettings().getEntities();
        assertEquals("${env.VERSION}", envd.get("/[ESConfiguration]name=Env").get("version"));
        // The env.xml entity is the only one with environment settings.
        assertEquals(1, envd.size());
    }

    @Test
    public void archiveTravelsAsJsonByIdAndBytes() throws Exception {
        DeploymentArchive a = shippedGateway();
        ObjectMapper om = new ObjectMapper();
        DeploymentArchive b = om.readValue(om.writeValueAsString(a), DeploymentArchive.class);
        assertEquals(a.getId(), b.getId());
        assertEquals(a.getRootProperties(), b.getRootProperties());
    }
}
