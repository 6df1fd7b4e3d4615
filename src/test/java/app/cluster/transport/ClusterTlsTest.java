/*
 * Generates a self-signed RSA key pair in a temporary PKCS12 store with the running JDK's keytool.
 * Two nodes then use that one store as keystore and truststore on both the server and the client
 * side, with client authentication required. Both nodes must see two members and answer a request.
 * A third node with the same port list but no TLS is then started, and it is expected to stay
 * alone while node1 still counts two.
 */
package app.cluster.transport;

import app.retry.ResponseAwaitingRetry;
import client.model.ClientSession;
import client.request.ClientDataRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Nodes whose TCP transport has TLS, with client certificates required, find each other and
 * exchange requests; a node without TLS does not get in.
 */
@Timeout(value = 120, unit = TimeUnit.SECONDS)
class ClusterTlsTest {

    @Test
    void nodesWithTlsFormAClusterThatANodeWithoutTlsCannotJoin() throws Exception {
        final Path folder = Files.createTempDirectory("cluster-tls");
        final Path keyStore = folder.resolve("cluster.p12");
        // keytool is taken from java.home, the running JVM's own tools. One store can act as both
        // key store and trust store because its certificate is self-signed.
        final Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "cluster", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=cluster",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStore.toString(),
                "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // A nonzero exit means the store was not written, and the test stops here.
        assertEquals(0, keytool.waitFor());

        // The same path and password fragment fills all four store elements.
        final String store = "<path>" + keyStore + "</path><password>secret</password>";
        final String tls = "<tls><enabled>true</enabled>"
                + "<server-keystore>" + store + "<private-key-password>secret</private-key-password></server-keystore>"
                + "<client-certificate-truststore>" + store + "</client-certificate-truststore>"
                + "<client-authentication-keystore>" + store + "<private-key-password>secret</private-key-password></client-authentication-keystore>"
                + "<server-certificate-truststore>" + store + "</server-certificate-truststore>"
                + "<client-authentication-mode>REQUIRED</client-authentication-mode>"
                + "<protocols><protocol>TLSv1.2</protocol></protocols>"
                + "</tls>";
        // The third port is for the node without TLS; all three ports are in every node's static
        // list.
        final int[] ports = TestNode.freePorts(3);
        try (TestNode node1 = TestNode.start("tls1", TestNode.cluster(ports[0], tls, ports), new TestReceivers());
             TestNode node2 = TestNode.start("tls2", TestNode.cluster(ports[1], tls, ports), new TestReceivers())) {
            node1.awaitMembers(2);
            node2.awaitMembers(2);
            // tls1 reaches tls2 over TLS; the client id names tls2 as the answering node and tls1
            // as the sender.
            assertEquals("tls2/c/tls1", node1.service().openQueue(new ClientDataRequest("c"), "tls2", ClientSession.class)
                    .transform(new ResponseAwaitingRetry<>(ClientSession.class)).get(10, TimeUnit.SECONDS).getClientId());

            // plain knows the TLS nodes' ports but has no TLS. It is expected to remain a cluster
            // of one, and node1 to stay at two members.
            try (TestNode plain = TestNode.start("plain", TestNode.cluster(ports[2], "", ports), new TestReceivers())) {
                plain.awaitMembers(1);
                node1.awaitMembers(2);
            }
        }
    }
}
