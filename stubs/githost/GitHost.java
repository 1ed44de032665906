/*
 * Stand-in for the remote git host that a catalog names (it can't be reached
 * from here). A small HTTPS server on localhost that serves the bare
 * repositories under a folder over git's smart HTTP protocol (clone, fetch,
 * ls-remote); JGit's UploadPack does the git work. Its certificate for
 * localhost is in stubs/localhost.p12 (password changeit), which the
 * program's JVM trusts through -Djavax.net.ssl.trustStore.
 *
 *   java -cp target/harmony-downloader.jar stubs/githost/GitHost.java <port> <folder>
 */
package githost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.PacketLineOut;
import org.eclipse.jgit.transport.RefAdvertiser;
import org.eclipse.jgit.transport.UploadPack;

public class GitHost {

    public static HttpsServer start(int port, File root) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");

        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keyStore.load(in, password);
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                serve(exchange, root);
            } catch (Exception ex) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();

        return server;
    }

    private static void serve(HttpExchange exchange, File root) throws Exception {
        String path = exchange.getRequestURI().getPath();
        boolean advertise = path.endsWith("/info/refs");
        boolean upload = path.endsWith("/git-upload-pack");
        File dir = new File(root, path.substring(0, path.lastIndexOf(advertise ? "/info/refs" : "/git-upload-pack")));

        if (!(advertise || upload) || !new File(dir, "HEAD").isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }

        // Read the whole request before answering: UploadPack would wait on the TLS stream otherwise
        InputStream body = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = new GZIPInputStream(body);
        }
        byte[] request = body.readAllBytes();

        try (Repository repo = new FileRepositoryBuilder().setGitDir(dir).setMustExist(true).build()) {
            UploadPack pack = new UploadPack(repo);
            pack.setBiDirectionalPipe(false);

            exchange.getResponseHeaders().set("Content-Type",
                    advertise ? "application/x-git-upload-pack-advertisement" : "application/x-git-upload-pack-result");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();

            if (advertise) {
                PacketLineOut pckOut = new PacketLineOut(out);
                pckOut.writeString("# service=git-upload-pack\n");
                pckOut.end();
                pack.sendAdvertisedRefs(new RefAdvertiser.PacketLineOutRefAdvertiser(pckOut));
            } else {
                pack.upload(new ByteArrayInputStream(request), out, null);
            }
            out.flush();
        }
    }

    public static void main(String[] args) throws Exception {
        HttpsServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " at https://localhost:" + server.getAddress().getPort() + "/");
    }
}
