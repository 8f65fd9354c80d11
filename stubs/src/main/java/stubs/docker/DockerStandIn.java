// Part of a stand-in for the Docker Engine, which can't run here: the Engine API over HTTP that
// Testcontainers talks to (ping, version, info, images, containers, exec). Each container runs as
// local processes on its own loopback address 127.0.0.N, its ports published on 127.0.0.1.
//
// Start it alone (after `mvn -B -pl stubs -am package` at the project root):
//   java -cp stubs/target/classes stubs.docker.DockerStandIn
// then point clients at it:
//   export DOCKER_HOST=tcp://127.0.0.1:23750 TESTCONTAINERS_RYUK_DISABLED=true TESTCONTAINERS_CHECKS_DISABLE=true
// Settings (environment): DOCKER_STANDIN_PORT (23750), DOCKER_STANDIN_DIR (containers' directories,
// default <tmp>/docker-standin-<port>), DOCKER_STANDIN_VERBOSE=true logs every request to stderr.
// The system property standin.home names the stubs module directory (default: found from this class).
// Stopping it (Ctrl-C, SIGTERM) stops every container's processes and deletes their directories.
package stubs.docker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DockerStandIn {

    private static final String API_VERSION = "1.41";
    private static final String STREAM = "application/vnd.docker.multiplexed-stream";
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A command run in a container (docker exec). */
    private static final class Exec {
        final String id = newId();
        final Container container;
        final List<String> cmd;
        volatile Process process;
        volatile Integer exitCode;

        Exec(Container container, List<String> cmd) {
            this.container = container;
            this.cmd = cmd;
        }
    }

    private final Path home;
    private final Path workDir;
    private final boolean verbose = Boolean.parseBoolean(System.getenv("DOCKER_STANDIN_VERBOSE"));
    private final Instant startedAt = Instant.now();
    private final Map<String, Container> containers = new ConcurrentHashMap<>();
    private final Map<String, Exec> execs = new ConcurrentHashMap<>();
    private final Set<String> pulled = ConcurrentHashMap.newKeySet();
    private int nextAddress = 2;

    private DockerStandIn(Path home, Path workDir) {
        this.home = home;
        this.workDir = workDir;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getenv().getOrDefault("DOCKER_STANDIN_PORT", "23750"));
        // This class lives in <stubs>/target/classes (or a jar in <stubs>/target).
        Path codeSource = Path.of(DockerStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path home = Path.of(System.getProperty("standin.home", codeSource.getParent().getParent().toString()));
        Path workDir = Path.of(System.getenv().getOrDefault("DOCKER_STANDIN_DIR",
                Path.of(System.getProperty("java.io.tmpdir"), "docker-standin-" + port).toString()));
        // Every start wipes the containers' directory, so no container survives a restart, whereas
        // Docker keeps containers across daemon restarts.
        Container.deleteTree(workDir);
        Files.createDirectories(workDir);

        DockerStandIn standIn = new DockerStandIn(home, workDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 100);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop(0);
            // On shutdown every container is force-removed, whereas stopping Docker's daemon
            // leaves containers in place.
            standIn.containers.values().parallelStream().forEach(Container::remove);
            Container.deleteTree(workDir);
        }));
        server.start();
        System.err.println("[docker-standin] Docker Engine API stand-in on tcp://127.0.0.1:" + port
                + " (module " + home + ", containers in " + workDir + ")");
    }

    private void handle(HttpExchange ex) {
        try (ex) {
            // Clients put the API version first (/v1.32/containers/...); any version is served alike.
            String path = ex.getRequestURI().getPath().replaceFirst("^/v\\d+(\\.\\d+)?/", "/");
            if (verbose) {
                System.err.println("[docker-standin] " + ex.getRequestMethod() + " " + ex.getRequestURI());
            }
            route(ex, ex.getRequestMethod(), path, query(ex));
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                e.printStackTrace();
            }
            try {
                json(ex, 500, Map.of("message", String.valueOf(e)));
            } catch (IOException | RuntimeException ignored) {
                // the response had already begun, or the client went away
            }
        }
    }

    private void route(HttpExchange ex, String method, String path, Map<String, String> q) throws Exception {
        Matcher m;
        if (path.equals("/_ping")) {
            ex.getResponseHeaders().set("Api-Version", API_VERSION);
            ex.getResponseHeaders().set("OSType", "linux");
            send(ex, 200, "text/plain", method.equals("HEAD") ? null : "OK".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/version")) {
            json(ex, 200, Json.obj("Platform", Map.of("Name", "Docker Engine stand-in (containers are local processes)"),
                    "Version", "20.10.0-standin", "ApiVersion", API_VERSION, "MinAPIVersion", "1.12", "Os", "linux",
                    "Arch", "amd64", "KernelVersion", System.getProperty("os.version")));
        } else if (path.equals("/info")) {
            json(ex, 200, info());
        } else if (method.equals("GET") && path.equals("/images/json")) {
            // Only images pulled since this process started are listed, each with size 0, while
            // Docker lists every image in its store with its real size.
            json(ex, 200, pulled.stream().map(image -> Json.obj("Id", imageId(image), "ParentId", "",
                    "RepoTags", List.of(image), "Created", startedAt.getEpochSecond(), "Size", 0)).toList());
        } else if (method.equals("GET") && (m = match("/images/(.+)/json", path)) != null) {
            String image = m.group(1);
            if (Images.family(image) == null) {
                json(ex, 404, Map.of("message", "No such image: " + image));
                return;
            }
            Map<String, Object> ports = new LinkedHashMap<>();
            Images.ports(Images.family(image)).forEach(port -> ports.put(port + "/tcp", Map.of()));
            json(ex, 200, Json.obj("Id", imageId(image), "RepoTags", List.of(image), "Created", startedAt.toString(),
                    "Os", "linux", "Architecture", "amd64", "Size", 0, "Config", Json.obj("ExposedPorts", ports)));
        } else if (method.equals("POST") && path.equals("/images/create")) {
            pull(ex, q);
        } else if (method.equals("POST") && (m = match("/(network|volume|image)s/prune", path)) != null) {
            // The stand-in has no networks, volumes or unused images: nothing to prune.
            String kind = m.group(1).substring(0, 1).toUpperCase() + m.group(1).substring(1);
            json(ex, 200, Map.of(kind + "sDeleted", List.of(), "SpaceReclaimed", 0));
        } else if (method.equals("GET") && path.equals("/containers/json")) {
            json(ex, 200, list(q));
        } else if (method.equals("POST") && path.equals("/containers/create")) {
            create(ex, q);
        } else if ((m = match("/containers/([^/]+)(/[a-z]+)?", path)) != null) {
            Container c = find(m.group(1));
            if (c == null) {
                json(ex, 404, Map.of("message", "No such container: " + m.group(1)));
            } else {
                container(ex, method + " " + (m.group(2) == null ? "" : m.group(2)), c, q);
            }
        } else if ((m = match("/exec/([^/]+)/(start|json)", path)) != null) {
            Exec exec = execs.get(m.group(1));
            if (exec == null) {
                json(ex, 404, Map.of("message", "No such exec instance: " + m.group(1)));
            } else if (m.group(2).equals("start")) {
                execStart(ex, exec);
            } else {
                json(ex, 200, execInspect(exec));
            }
        } else {
            System.err.println("[docker-standin] not implemented: " + method + " " + ex.getRequestURI());
            json(ex, 404, Map.of("message", "not implemented by the Docker stand-in: " + method + " " + path));
        }
    }

    private void container(HttpExchange ex, String action, Container c, Map<String, String> q) throws Exception {
        String notRunning = "Container " + c.id + " is not running";
        switch (action) {
            case "GET /json":
                json(ex, 200, inspect(c));
                break;
            case "POST /start":
                boolean alreadyRunning = c.running();
                if (!alreadyRunning) {
                    c.start(Images.command(c, home));
                }
                send(ex, alreadyRunning ? 304 : 204, null, null);
                break;
            case "GET /logs":
                logs(ex, c, q);
                break;
            case "PUT /archive": // files copied in: absolute paths map under the container's root
                // Docker answers 404 when the target path does not exist; here missing directories
                // are created, and a path that leaves the root extracts into the root instead.
                Path target = c.root.resolve(q.getOrDefault("path", "/").replaceFirst("^/+", "")).normalize();
                Files.createDirectories(target);
                try (InputStream in = ex.getRequestBody()) {
                    Tar.extract(in, target.startsWith(c.root) ? target : c.root);
                }
                send(ex, 200, null, null);
                break;
            case "POST /exec":
                if (!c.running()) {
                    json(ex, 409, Map.of("message", notRunning));
                    break;
                }
                // Only Cmd is read from the exec body; Env, WorkingDir, User and Tty, which Docker
                // honours, are ignored.
                Exec exec = new Exec(c, Json.strings(Json.map(Json.parse(body(ex))).get("Cmd")));
                execs.put(exec.id, exec);
                json(ex, 201, Map.of("Id", exec.id));
                break;
            case "POST /stop":
                boolean wasRunning = c.running();
                c.stop(false, Integer.parseInt(q.getOrDefault("t", "10")));
                send(ex, wasRunning ? 204 : 304, null, null);
                break;
            case "POST /kill":
                if (!c.running()) {
                    json(ex, 409, Map.of("message", notRunning));
                    break;
                }
                // Only TERM, SIGTERM or 15 asks for a graceful stop with ten seconds' grace; any
                // other signal, such as HUP or INT, which Docker would deliver as is, kills the
                // processes.
                c.stop(!q.getOrDefault("signal", "KILL").matches("(SIG)?TERM|15"), 10);
                send(ex, 204, null, null);
                break;
            case "DELETE ":
                if (c.running() && !Boolean.parseBoolean(q.get("force"))) {
                    json(ex, 409, Map.of("message", "You cannot remove a running container " + c.id
                            + ". Stop the container before attempting removal or force remove"));
                    break;
                }
                containers.remove(c.id);
                execs.values().removeIf(e -> e.container == c);
                c.remove();
                send(ex, 204, null, null);
                break;
            default:
                System.err.println("[docker-standin] not implemented: " + action + " " + ex.getRequestURI());
                json(ex, 404, Map.of("message", "not implemented by the Docker stand-in: " + action));
        }
    }

    // ---- images

    /** A pull succeeds at once for the images the stand-in can run, and fails as Docker does for others. */
    private void pull(HttpExchange ex, Map<String, String> q) throws IOException {
        String image = q.getOrDefault("fromImage", "");
        if (!image.contains("@")) {
            image += ":" + q.getOrDefault("tag", "latest");
        }
        if (Images.family(image) == null) {
            json(ex, 404, Map.of("message", "pull access denied for " + image + ", repository does not exist"
                    + " (the Docker stand-in runs only the images it knows)"));
            return;
        }
        // Unlike a real pull, nothing is downloaded: the name is only recorded and the progress
        // messages are fixed.
        pulled.add(image);
        StringBuilder progress = new StringBuilder();
        for (String status : new String[] {"Pulling from " + image, "Digest: " + imageId(image),
                "Status: Image is up to date for " + image}) {
            progress.append(Json.write(Map.of("status", status))).append("\r\n");
        }
        send(ex, 200, "application/json", progress.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Docker's image ID is the digest of the image configuration; here it is the SHA-256 of the
     * name string, so two tags of one image get different IDs.
     */
    private static String imageId(String image) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(image.getBytes(StandardCharsets.UTF_8));
            return "sha256:" + HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- containers

    private void create(HttpExchange ex, Map<String, String> q) throws IOException {
        Map<String, Object> body = Json.map(Json.parse(body(ex)));
        String image = String.valueOf(body.get("Image"));
        String id = newId();
        String name = q.getOrDefault("name", "standin_" + id.substring(0, 12)).replaceFirst("^/", "");
        // Docker needs the image in its local store; here any image Images.family knows is
        // accepted, pulled or not.
        if (Images.family(image) == null) {
            json(ex, 404, Map.of("message", "No such image: " + image));
        } else if (containers.values().stream().anyMatch(c -> c.name.equals(name))) {
            json(ex, 409, Map.of("message", "Conflict. The container name \"/" + name + "\" is already in use"));
        } else {
            Container c = new Container(id, name, body, nextAddress(), workDir.resolve(id.substring(0, 12)));
            containers.put(id, c);
            json(ex, 201, Map.of("Id", id, "Warnings", List.of()));
        }
    }

    /** 127.0.0.2, 127.0.0.3, ...: each container gets an address that no earlier container had. */
    private synchronized String nextAddress() {
        while (nextAddress % 256 == 0 || nextAddress % 256 == 255) {
            nextAddress++;
        }
        int n = nextAddress++;
        return "127." + (n >> 16 & 255) + "." + (n >> 8 & 255) + "." + (n & 255);
    }

    private Container find(String idOrName) {
        List<Container> matches = containers.values().stream().filter(c -> c.id.equals(idOrName)
                || c.name.equals(idOrName.replaceFirst("^/", "")) || c.id.startsWith(idOrName)).toList();
        return matches.size() == 1 ? matches.get(0) : containers.get(idOrName);
    }

    private Map<String, Object> inspect(Container c) {
        Map<String, Object> exposed = new LinkedHashMap<>();
        Map<String, Object> ports = new LinkedHashMap<>();
        for (int port : c.exposedPorts) {
            exposed.put(port + "/tcp", Map.of());
            Integer hostPort = c.hostPorts.get(port);
            ports.put(port + "/tcp", hostPort == null || !c.running() ? null
                    : List.of(Json.obj("HostIp", "127.0.0.1", "HostPort", hostPort.toString())));
        }
        List<String> argv = c.argv();
        Map<String, Object> network = Json.obj("NetworkID", "loopback", "IPAddress", c.ip, "Gateway", "127.0.0.1",
                "IPPrefixLen", 8);
        return Json.obj("Id", c.id, "Created", c.created.toString(),
                "Path", argv.isEmpty() ? "" : argv.get(0), "Args", argv.isEmpty() ? List.of() : argv.subList(1, argv.size()),
                "State", c.state(), "Image", imageId(c.image), "Name", "/" + c.name, "RestartCount", 0,
                "Mounts", List.of(), "HostConfig", Json.obj("NetworkMode", "default"),
                "Config", Json.obj("Hostname", c.hostname, "Image", c.image, "Env", c.env, "Cmd", c.cmd,
                        "Labels", c.labels, "ExposedPorts", exposed),
                "NetworkSettings", Json.obj("IPAddress", c.ip, "Gateway", "127.0.0.1", "IPPrefixLen", 8,
                        "Ports", ports, "Networks", Map.of("bridge", network)));
    }

    /** docker ps: running containers (all with all=true), newest first, filtered by label, status, id or name. */
    private List<Object> list(Map<String, String> q) {
        Map<String, Object> filters = Json.map(Json.parse(q.getOrDefault("filters", "")));
        boolean all = q.getOrDefault("all", "").matches("1|true");
        int limit = Integer.parseInt(q.getOrDefault("limit", "-1"));
        List<Object> result = new ArrayList<>();
        for (Container c : containers.values().stream()
                .sorted(Comparator.comparing((Container c) -> c.created).reversed()).toList()) {
            List<String> status = Json.strings(filters.get("status"));
            boolean ok = status.isEmpty() ? all || c.running() : status.contains(c.status());
            for (String label : Json.strings(filters.get("label"))) {
                String[] kv = label.split("=", 2);
                ok &= kv.length == 1 ? c.labels.containsKey(kv[0]) : kv[1].equals(c.labels.get(kv[0]));
            }
            ok &= Json.strings(filters.get("id")).stream().allMatch(c.id::startsWith);
            // Docker's name filter is a regular expression; here it is a substring match, and
            // filters other than status, label, id and name are ignored.
            ok &= Json.strings(filters.get("name")).stream().allMatch(n -> c.name.contains(n.replaceFirst("^/", "")));
            if (!ok || result.size() == limit) {
                continue;
            }
            List<Object> ports = new ArrayList<>();
            if (c.running()) {
                c.hostPorts.forEach((port, hostPort) -> ports.add(Json.obj("IP", "127.0.0.1", "PrivatePort", port,
                        "PublicPort", hostPort, "Type", "tcp")));
            }
            result.add(Json.obj("Id", c.id, "Names", List.of("/" + c.name), "Image", c.image,
                    "ImageID", imageId(c.image), "Command", String.join(" ", c.argv()),
                    "Created", c.created.getEpochSecond(), "State", c.status(),
                    "Status", c.running() ? "Up" : "Exited (" + c.state().get("ExitCode") + ")",
                    "Ports", ports, "Labels", c.labels));
        }
        return result;
    }

    /** Streams the log: one multiplexed frame per line; with follow=true, until the container stops. */
    private void logs(HttpExchange ex, Container c, Map<String, String> q) throws IOException, InterruptedException {
        boolean stdout = q.getOrDefault("stdout", "").matches("1|true");
        boolean stderr = q.getOrDefault("stderr", "").matches("1|true");
        boolean follow = q.getOrDefault("follow", "").matches("1|true");
        // The since, until and timestamps parameters are ignored, and output is always in
        // multiplexed frames, which Docker uses only for containers without a TTY.
        String tail = q.getOrDefault("tail", "all");
        ex.getResponseHeaders().set("Content-Type", STREAM);
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        int next = 0;
        boolean first = true;
        do {
            List<Container.LogEntry> entries = c.logsFrom(next, follow && !first);
            if (entries.isEmpty() && !first) {
                break; // the container has stopped and everything has been sent
            }
            next += entries.size();
            entries = entries.stream().filter(e -> e.stream() == 1 ? stdout : stderr).toList();
            if (first && tail.matches("\\d+")) {
                entries = entries.subList(Math.max(0, entries.size() - Integer.parseInt(tail)), entries.size());
            }
            for (Container.LogEntry e : entries) {
                Container.frame(out, e.stream(), e.bytes(), e.bytes().length);
            }
            out.flush();
            first = false;
        } while (follow);
        out.close();
    }

    // ---- exec

    /** Runs the command on this machine with the container's environment; its output goes back as frames. */
    private void execStart(HttpExchange ex, Exec exec) throws IOException, InterruptedException {
        // The Detach and Tty settings in the start body are read and ignored: output is always
        // streamed back as multiplexed frames until the command ends.
        body(ex);
        ex.getResponseHeaders().set("Content-Type", STREAM);
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            Process p;
            try {
                p = exec.container.exec(exec.cmd);
            } catch (IOException e) {
                byte[] message = ("exec failed: " + e.getMessage() + "\n").getBytes(StandardCharsets.UTF_8);
                Container.frame(out, 2, message, message.length);
                exec.exitCode = 127;
                return;
            }
            exec.process = p;
            Thread err = new Thread(() -> copyFrames(p.getErrorStream(), out, 2));
            err.start();
            copyFrames(p.getInputStream(), out, 1);
            err.join();
            exec.exitCode = p.waitFor();
        }
    }

    private static void copyFrames(InputStream in, OutputStream out, int stream) {
        byte[] buffer = new byte[8192];
        try (in) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                synchronized (out) {
                    Container.frame(out, stream, buffer, n);
                    out.flush();
                }
            }
        } catch (IOException ignored) {
            // the client or the process went away
        }
    }

    private Map<String, Object> execInspect(Exec exec) {
        Process p = exec.process;
        List<String> cmd = exec.cmd;
        return Json.obj("ID", exec.id, "ContainerID", exec.container.id, "Running", p != null && exec.exitCode == null,
                "ExitCode", exec.exitCode, "Pid", p == null ? 0 : p.pid(), "OpenStdout", true, "OpenStderr", true,
                "ProcessConfig", Json.obj("entrypoint", cmd.isEmpty() ? "" : cmd.get(0),
                        "arguments", cmd.isEmpty() ? List.of() : cmd.subList(1, cmd.size()), "tty", false));
    }

    private Map<String, Object> info() throws IOException {
        long running = containers.values().stream().filter(Container::running).count();
        long memory = ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean())
                .getTotalMemorySize();
        return Json.obj("ID", "standin", "Containers", containers.size(), "ContainersRunning", running,
                "ContainersPaused", 0, "ContainersStopped", containers.size() - running, "Images", pulled.size(),
                "Driver", "local-processes", "DockerRootDir", workDir.toString(), "ServerVersion", "20.10.0-standin",
                "OperatingSystem", System.getProperty("os.name") + " (Docker Engine stand-in: containers are local processes)",
                "OSType", "linux", "Architecture", System.getProperty("os.arch"),
                "KernelVersion", System.getProperty("os.version"), "NCPU", Runtime.getRuntime().availableProcessors(),
                "MemTotal", memory, "Name", InetAddress.getLocalHost().getHostName(), "Labels", List.of());
    }

    // ---- HTTP helpers

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void json(HttpExchange ex, int code, Object value) throws IOException {
        send(ex, code, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a whole response; a null body sends none (HEAD, 204, 304). */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            ex.getResponseHeaders().set("Content-Type", type);
        }
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String newId() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
