// Test support for the gateway stand-in (GatewayServer): starts it as its own JVM on this classpath with the given
// accounts, waits until ports 4982 and 4984 answer, and stops it by its own handle. Needs what
// build/gateway/certs.sh makes under target/gateway/ (the tests' JVM gets the hosts file and trust store from there).
package com.norrarix.fobobridge.gateway;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class Gateway implements AutoCloseable {

    private static final String DIR = "target/gateway";

    private final Process process;

    private Gateway(Process process) {
        this.process = process;
    }

    public static Gateway start(String... accounts) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), GatewayServer.class.getName(),
                "--keystore", DIR + "/keystore.p12", "--storepass", "changeit"));
        for (String account : accounts) {
            command.add("--account");
            command.add(account);
        }
        File log = new File(DIR, "gateway.log");
        Process process = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log)).start();
        Gateway gateway = new Gateway(process);
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 300; i++) {
            if (!process.isAlive()) throw new IOException("The gateway stopped; see " + log);
            if (answers(4982) && answers(4984)) return gateway;
            Thread.sleep(100);
        }
        gateway.close();
        throw new IOException("The gateway did not answer within 30 s; see " + log);
    }

    private static boolean answers(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
    }
}
