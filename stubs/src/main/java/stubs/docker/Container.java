// Part of a stand-in for the Docker Engine, which can't run here: one "container", i.e. the local
// processes that run an image's service on the container's own loopback address, its captured log
// lines, the forwarders that publish its ports on 127.0.0.1, and the commands executed in it.
package stubs.docker;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

final class Container {

    /** One line of output (or a piece of a very long one); stream 1 is stdout, 2 is stderr. */
    record LogEntry(int stream, byte[] bytes) {
    }

    final String id;
    final String name;
    final String image;
    final List<String> env;
    final List<String> cmd;
    final List<Integer> exposedPorts = new ArrayList<>();
    final Map<String, String> labels = new LinkedHashMap<>();
    final String hostname;
    final String ip;
    final Path dir;
    final Path root;
    final Instant created = Instant.now();
    /** Exposed port to published port on 127.0.0.1, while running. */
    final Map<Integer, Integer> hostPorts = new ConcurrentSkipListMap<>();

    private final List<LogEntry> logs = new ArrayList<>();
    private final List<ServerSocket> forwarders = new ArrayList<>();
    private final List<Process> execs = new ArrayList<>();
    private List<String> argv = List.of();
    private Process process;
    private String status = "created";
    private Instant startedAt;
    private Instant finishedAt;
    private int exitCode;

    /** A container from a create request's body: Image, Env, Cmd, ExposedPorts (and HostConfig.PortBindings), Labels, Hostname. */
    Container(String id, String name, Map<String, Object> config, String ip, Path dir) throws IOException {
        this.id = id;
        this.name = name;
        this.image = String.valueOf(config.get("Image"));
        this.env = Json.strings(config.get("Env"));
        this.cmd = Json.strings(config.get("Cmd"));
        List<String> ports = new ArrayList<>(Json.map(config.get("ExposedPorts")).keySet());
        ports.addAll(Json.map(Json.map(config.get("HostConfig")).get("PortBindings")).keySet());
        for (String port : ports) {
            if (port.matches("\\d+(/tcp)?") && !exposedPorts.contains(Integer.valueOf(port.replace("/tcp", "")))) {
                exposedPorts.add(Integer.valueOf(port.replace("/tcp", "")));
            }
        }
        Json.map(config.get("Labels")).forEach((k, v) -> labels.put(k, String.valueOf(v)));
        Object host = config.get("Hostname");
        this.hostname = host == null || host.toString().isEmpty() ? id.substring(0, 12) : host.toString();
        this.ip = ip;
        this.dir = dir;
        this.root = dir.resolve("root");
        Files.createDirectories(root);
    }

    /** The container's environment as a map (KEY=VALUE entries; later entries win). */
    Map<String, String> envMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (String entry : env) {
            String[] kv = entry.split("=", 2);
            map.put(kv[0], kv.length < 2 ? "" : kv[1]);
        }
        return map;
    }

    /** A plain environment plus the container's own variables, as a process in a container has. */
    private void processEnv(Map<String, String> environment) {
        String path = System.getenv().getOrDefault("PATH", "/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin");
        environment.clear();
        environment.put("PATH", path);
        environment.put("HOME", root.toString());
        environment.put("HOSTNAME", hostname);
        environment.put("LANG", "C.UTF-8");
        environment.putAll(envMap());
    }

    synchronized boolean running() {
        return "running".equals(status);
    }

    synchronized String status() {
        return status;
    }

    synchronized List<String> argv() {
        return argv;
    }

    synchronized Map<String, Object> state() {
        String never = "0001-01-01T00:00:00Z";
        return Json.obj("Status", status, "Running", running(), "Paused", false, "Restarting", false,
                "OOMKilled", false, "Dead", false, "Pid", process != null && running() ? process.pid() : 0,
                "ExitCode", exitCode, "Error", "", "StartedAt", startedAt == null ? never : startedAt.toString(),
                "FinishedAt", finishedAt == null ? never : finishedAt.toString());
    }

    /** Starts the image's command line as a local process and publishes the exposed ports. */
    synchronized void start(List<String> command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir.toFile());
        processEnv(builder.environment());
        Process started = builder.start();
        started.getOutputStream().close();
        argv = command;
        process = started;
        status = "running";
        startedAt = Instant.now();
        finishedAt = null;
        System.err.println("[docker-standin] " + shortId() + " (" + image + ") on " + ip + ": " + command);
        Thread out = daemon("log-" + shortId(), () -> pump(started.getInputStream(), 1));
        Thread err = daemon("log-" + shortId(), () -> pump(started.getErrorStream(), 2));
        daemon("exit-" + shortId(), () -> {
            try {
                int code = started.waitFor();
                out.join();
                err.join();
                exited(started, code);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        hostPorts.clear();
        for (int port : exposedPorts) {
            forward(port);
        }
    }

    private synchronized void exited(Process which, int code) {
        if (which == process) {
            exitCode = code;
            status = "exited";
            finishedAt = Instant.now();
            System.err.println("[docker-standin] " + shortId() + " (" + image + ") exited with " + code);
            closeForwarders();
            notifyAll();
        }
    }

    /** Reads a process's output line by line into the log, as Docker's log driver keeps it. */
    private void pump(InputStream in, int stream) {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        try (in) {
            for (int b; (b = in.read()) >= 0; ) {
                line.write(b);
                if (b == '\n' || line.size() >= 16384) {
                    append(new LogEntry(stream, line.toByteArray()));
                    line.reset();
                }
            }
        } catch (IOException ignored) {
            // the process went away
        }
        if (line.size() > 0) {
            append(new LogEntry(stream, line.toByteArray()));
        }
    }

    private synchronized void append(LogEntry entry) {
        logs.add(entry);
        notifyAll();
    }

    /** The log entries from index {@code from}; with {@code wait}, waits for some while the container runs. */
    synchronized List<LogEntry> logsFrom(int from, boolean wait) throws InterruptedException {
        while (wait && from >= logs.size() && running()) {
            wait(1000);
        }
        return from < logs.size() ? new ArrayList<>(logs.subList(from, logs.size())) : List.of();
    }

    /**
     * Publishes ip:port on 127.0.0.1 at a free port, at once, as Docker's proxy does. Each accepted
     * connection is joined to the service; while the service is still starting, the forwarder keeps
     * trying to reach it for up to 30 seconds instead of dropping the client.
     */
    private void forward(int port) throws IOException {
        ServerSocket server = new ServerSocket(0, 100, InetAddress.getByName("127.0.0.1"));
        forwarders.add(server);
        hostPorts.put(port, server.getLocalPort());
        daemon("forward-" + shortId() + "-" + port, () -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    daemon("join-" + shortId(), () -> join(client, port));
                }
            } catch (IOException closed) {
                // the container stopped
            }
        });
    }

    private void join(Socket client, int port) {
        long deadline = System.currentTimeMillis() + 30_000;
        while (true) {
            try {
                Socket backend = new Socket(ip, port);
                daemon("copy", () -> copy(client, backend));
                copy(backend, client);
                return;
            } catch (IOException notYet) {
                if (!running() || System.currentTimeMillis() > deadline) {
                    closeQuietly(client);
                    return;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                closeQuietly(client);
                return;
            }
        }
    }

    private static void copy(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private synchronized void closeForwarders() {
        forwarders.forEach(Container::closeQuietly);
        forwarders.clear();
    }

    /** Runs a command on this machine for the container (exec), in its root, with its environment. */
    Process exec(List<String> command) throws IOException {
        ProcessBuilder builder = new ProcessBuilder(command).directory(root.toFile());
        processEnv(builder.environment());
        Process exec = builder.start();
        exec.getOutputStream().close();
        synchronized (this) {
            execs.add(exec);
        }
        return exec;
    }

    /** Stops the processes (execs too): TERM and, after {@code seconds}, KILL; KILL at once when {@code force}. */
    void stop(boolean force, int seconds) {
        Process p;
        synchronized (this) {
            p = process;
            execs.forEach(Container::kill);
            execs.clear();
        }
        if (p == null || !p.isAlive()) {
            return;
        }
        try {
            if (!force) { // signals go through the handle: Process.destroy() would also close the output pipes
                p.descendants().forEach(ProcessHandle::destroy);
                p.toHandle().destroy();
            }
            if (force || !p.waitFor(seconds, TimeUnit.SECONDS)) {
                kill(p);
            }
            p.waitFor(10, TimeUnit.SECONDS);
            synchronized (this) {
                for (int i = 0; i < 50 && process == p && running(); i++) {
                    wait(100); // until the exit has been recorded
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            kill(p);
        }
        closeForwarders();
    }

    private static void kill(Process p) {
        p.descendants().forEach(ProcessHandle::destroyForcibly);
        p.toHandle().destroyForcibly();
    }

    /** Kills everything and deletes the container's directory. */
    void remove() {
        stop(true, 0);
        synchronized (this) {
            status = "removing";
            notifyAll();
        }
        deleteTree(dir);
    }

    String shortId() {
        return id.substring(0, 12);
    }

    /** Writes one frame of Docker's multiplexed stream: stream type, three zero bytes, big-endian length. */
    static void frame(OutputStream out, int stream, byte[] data, int length) throws IOException {
        out.write(new byte[] {(byte) stream, 0, 0, 0,
            (byte) (length >>> 24), (byte) (length >>> 16), (byte) (length >>> 8), (byte) length});
        out.write(data, 0, length);
    }

    static Thread daemon(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    static void deleteTree(Path dir) {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException e) {
                System.err.println("[docker-standin] cleaning " + dir + ": " + e);
            }
        }
    }
}
