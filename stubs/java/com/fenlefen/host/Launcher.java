/*
 * Stand-in for the native host program, which is not part of this project. It does the host's
 * part and no more: lays the shipped distribution tree (class path folder "dist") out in an
 * instance folder and points VDISTDIR and VINSTDIR at it, creates com.fenlefen.dwe.Service on the
 * shipped configuration of a gateway or a node manager, serves over HTTP the servlet applications
 * that the configuration declares, runs until stopped and then calls Service.fini(). It records its
 * class path and native library folder in VDISTDIR/conf/host.env for the start scripts
 * (VDISTDIR/posix/bin) to start further instances the same way.
 * The native libraries that the Java code loads are the stand-in built from stubs/native.
 */
package com.fenlefen.host;

import com.fenlefen.dwe.Service;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Launcher {
    /** Per program: title, service type, service ID, group ID, service name, group name. */
    private static final String[][] PROGRAMS = {
        {"gateway", "API Gateway", "FenlefenGateway", "instance-1", "group-2", "APIGateway1", "Group1"},
        {"nodemanager", "Node Manager", "NodeManager", "nodemanager-1", "group-1", "Node Manager on localhost", "Node Manager Group"},
    };

    private final String[] program;
    private final File instance;
    private Service service;
    private HttpHost http;

    public Launcher(String program, File instance) {
        String[] found = null;
        for (String[] p : PROGRAMS) {
            if (p[0].equals(program)) found = p;
        }
        if (found == null) throw new IllegalArgumentException("unknown program " + program + ": gateway or nodemanager");
        this.program = found;
        this.instance = instance.getAbsoluteFile();
    }

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "gateway";
        File dir = new File(args.length > 1 ? args[1] : "target/instance/" + name);
        final Launcher launcher = new Launcher(name, dir);
        Runtime.getRuntime().addShutdownHook(new Thread("host shutdown") {
            public void run() {
                launcher.stop();
            }
        });
        launcher.start();
        launcher.http.join();
    }

    public synchronized void start() throws Exception {
        layOut(instance);
        Files.write(new File(instance, "conf/host.env").toPath(), Arrays.asList(
                "HOST_CLASSPATH='" + System.getProperty("java.class.path") + "'",
                "HOST_LIBRARY_PATH='" + System.getProperty("java.library.path") + "'"));
        System.setProperty("VDISTDIR", instance.getPath());
        System.setProperty("VINSTDIR", instance.getPath());
        String name = program[0];
        String url = System.getProperty("host.esUrl",
                "federated:file:///" + new File(instance, "conf/es/" + name + "/configs.xml").getPath());
        Properties props = new Properties();
        props.setProperty("pvalue", System.getProperty("host.passphrase", ""));
        service = new Service(0, url, props, program[1], program[2], program[3], program[4], program[5], program[6],
                System.getProperty("host.domainID", ""));
        http = new HttpHost(service.getStore());
        http.start();
        Trace.info(program[1] + " started, serving on " + http.getPorts());
    }

    public synchronized void stop() {
        if (http != null) {
            try {
                http.stop();
            } catch (Exception e) {
                Trace.error("cannot stop HTTP serving", e);
            }
            http = null;
        }
        if (service != null) {
            service.fini();
            service = null;
        }
    }

    public Service getService() {
        return service;
    }

    /** The ports served, in the order of the configuration's interfaces. */
    public List<Integer> getPorts() {
        return http.getPorts();
    }

    /**
     * Copies the shipped tree into the instance folder. Files already there are kept, so an
     * instance keeps what it wrote across restarts.
     */
    static void layOut(File instance) throws Exception {
        URL dist = Launcher.class.getClassLoader().getResource("dist");
        if (dist == null) throw new IOException("no dist tree on the class path");
        URI uri = dist.toURI();
        if ("jar".equals(uri.getScheme())) {
            try (FileSystem fs = FileSystems.newFileSystem(uri, Collections.<String, Object>emptyMap())) {
                copyTree(fs.getPath("/dist"), instance.toPath());
            }
        } else {
            copyTree(Paths.get(uri), instance.toPath());
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        List<Path> all;
        try (Stream<Path> walk = Files.walk(from)) {
            all = walk.collect(Collectors.toList());
        }
        for (Path p : all) {
            Path target = to.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p)) {
                Files.createDirectories(target);
            } else if (!Files.exists(target)) {
                Files.copy(p, target);
            }
        }
    }
}
