/*
 * Stand-in for the native host program, which is not part of this project. It does the host's
 * part and no more: lays the shipped distribution tree (class path folder "dist") out in an
 * instance folder and points VDISTDIR and VINSTDIR at it (or runs an instance made through the
 * topology, as its conf/instance.properties, esid.xml and esconnection.xml say, laying the tree out
 * in its VDISTDIR first when the instance is not there yet), creates com.fenlefen.dwe.Service on the
 * shipped configuration of a gateway or a node manager, serves over HTTP the servlet applications
 * that the configuration declares, runs until stopped and then calls Service.fini(). It records its
 * class path and native library folder in VDISTDIR/conf/host.env for the start scripts
 * (VDISTDIR/posix/bin) to start further instances the same way, and gives the instance's message
 * broker its folder (env.BROKER.SHAREDDIRECTORY in VINSTDIR/conf/envSettings.props).
 * The native libraries that the Java code loads are the stand-in built from stubs/native.
 */
package com.fenlefen.host;

import com.fenlefen.dwe.Service;
import com.fenlefen.trace.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class Launcher {
    /** Per program: its name, title, service type, service ID, group ID, service name, group name, configuration folder. */
    private static final String[][] PROGRAMS = {
        {"gateway", "API Gateway", "FenlefenGateway", "instance-1", "group-2", "APIGateway1", "Group1", "conf/es/gateway"},
        {"nodemanager", "Node Manager", "NodeManager", "nodemanager-1", "group-1", "Node Manager on localhost", "Node Manager Group", "conf/fed"},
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
        this.instance = instance.getAbsoluteFile().toPath().normalize().toFile();
    }

    public static void main(String[] args) throws Exception {
        String name = args.length > 0 ? args[0] : "gateway";
        // the node manager runs in VDISTDIR, the gateway in the topology's instance of it
        File dir = new File(args.length > 1 ? args[1] : "target/instance" + (name.equals("gateway") ? "/groups/group-2/instance-1" : ""));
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
        // An instance made through the topology (VDISTDIR/groups/<groupID>/<serviceID>) names its
        // IDs, names, passphrase and ports in conf/instance.properties; its VDISTDIR is the one it
        // lies in, where the shipped tree (with the topology's instance-1 of group-2) is laid out
        // first if the instance is not there yet. Any other folder gets the shipped tree laid out in it
        // (the node manager's conf/instance.properties, where its passphrase change keeps the passphrase, makes it no instance).
        File dist = instance;
        Properties ids = new Properties();
        File instanceProperties = new File(instance, "conf/instance.properties");
        File groups = instance.getParentFile() == null ? null : instance.getParentFile().getParentFile();
        boolean inGroups = groups != null && groups.getName().equals("groups");
        if (!instanceProperties.exists() && inGroups) {
            install(groups.getParentFile());
        }
        boolean topology = inGroups && instanceProperties.exists();
        if (instanceProperties.exists()) {
            try (InputStream in = new FileInputStream(instanceProperties)) {
                ids.load(in);
            }
        }
        if (topology) {
            dist = groups.getParentFile();
        } else {
            install(instance);
        }
        File envSettings = new File(instance, "conf/envSettings.props");
        Properties env = new Properties();
        if (envSettings.exists()) {
            try (InputStream in = new FileInputStream(envSettings)) {
                env.load(in);
            }
        }
        if (env.getProperty("env.BROKER.SHAREDDIRECTORY") == null) {
            File messaging = new File(instance, "messaging");
            messaging.mkdirs();
            Files.write(envSettings.toPath(), Arrays.asList("env.BROKER.SHAREDDIRECTORY=" + messaging.getPath().replace("\\", "\\\\")),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        System.setProperty("VDISTDIR", dist.getPath());
        System.setProperty("VINSTDIR", instance.getPath());
        String url = System.getProperty("host.esUrl", topology ? configurationUrl()
                : "federated:file:///" + new File(instance, program[7] + "/configs.xml").getPath());
        Properties props = new Properties();
        props.setProperty("pvalue", ids.getProperty("passphrase", System.getProperty("host.passphrase", "")));
        service = new Service(0, url, props, program[1], program[2], ids.getProperty("serviceID", program[3]),
                ids.getProperty("groupID", program[4]), ids.getProperty("serviceName", program[5]),
                ids.getProperty("groupName", program[6]), ids.getProperty("domainID", System.getProperty("host.domainID", "")));
        // As the host does, the trace level comes from the process's own settings (tracelevel of /[NetService]).
        com.fenlefen.es.Entity net = new com.fenlefen.es.util.ShorthandKeyFinder(service.getStore()).getEntity("/[NetService]name=Service");
        String traceLevel = net == null ? null : net.getStringValue("tracelevel");
        if (traceLevel != null)
            Trace.setLevel(Trace.getLevelForName(traceLevel));
        // host.port, when given, moves every port, the instance's management port too: the first
        // interface takes it, the following ones the ports after it (0: any free port each)
        String port = System.getProperty("host.port");
        String managementPort = port == null ? ids.getProperty("managementPort") : null;
        http = new HttpHost(service.getStore(), port == null ? null : Integer.valueOf(port),
                managementPort == null ? null : Integer.valueOf(managementPort));
        http.start();
        Trace.info(program[1] + " started, serving on " + http.getPorts());
    }

    /** The configuration URL of conf/esconnection.xml, with the archive of conf/esid.xml. */
    private String configurationUrl() throws IOException {
        String connection = new String(Files.readAllBytes(new File(instance, "conf/esconnection.xml").toPath()), StandardCharsets.UTF_8);
        String esid = new String(Files.readAllBytes(new File(instance, "conf/esid.xml").toPath()), StandardCharsets.UTF_8);
        Matcher url = Pattern.compile("url=\"([^\"]*)\"").matcher(connection);
        Matcher id = Pattern.compile("property=\"esid\"\\s+value=\"([^\"]*)\"").matcher(esid);
        if (!url.find() || !id.find()) throw new IOException("no configuration named in " + instance + "/conf");
        return url.group(1).replace("$%VINSTDIR", instance.getPath()).replace("${esid}", id.group(1));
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

    /** Lays the shipped tree out in VDISTDIR and records the class path there for the start scripts. */
    private static void install(File dist) throws Exception {
        layOut(dist);
        Files.write(new File(dist, "conf/host.env").toPath(), Arrays.asList(
                "HOST_CLASSPATH='" + System.getProperty("java.class.path") + "'",
                "HOST_LIBRARY_PATH='" + System.getProperty("java.library.path") + "'"));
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
            Path relative = Paths.get(from.relativize(p).toString());
            Path target = to.resolve(relative);
            if (Files.isDirectory(p)) {
                Files.createDirectories(target);
            } else if (!Files.exists(target)) {
                Files.copy(p, target);
                // the start scripts run as programs
                if (relative.toString().replace('\\', '/').contains("posix/bin/")) target.toFile().setExecutable(true);
            }
        }
    }
}
