// Stand-in for the Azure Event Hubs service: a small AMQP 1.0 server on proton-j that the real client sends to.
package eventhub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.qpid.proton.Proton;
import org.apache.qpid.proton.amqp.Binary;
import org.apache.qpid.proton.amqp.UnsignedLong;
import org.apache.qpid.proton.amqp.messaging.Accepted;
import org.apache.qpid.proton.amqp.messaging.ApplicationProperties;
import org.apache.qpid.proton.amqp.messaging.Data;
import org.apache.qpid.proton.amqp.messaging.Target;
import org.apache.qpid.proton.codec.AMQPDefinedTypes;
import org.apache.qpid.proton.codec.DecoderImpl;
import org.apache.qpid.proton.codec.EncoderImpl;
import org.apache.qpid.proton.engine.Collector;
import org.apache.qpid.proton.engine.Connection;
import org.apache.qpid.proton.engine.Delivery;
import org.apache.qpid.proton.engine.EndpointState;
import org.apache.qpid.proton.engine.Event;
import org.apache.qpid.proton.engine.Link;
import org.apache.qpid.proton.engine.Receiver;
import org.apache.qpid.proton.engine.Sasl;
import org.apache.qpid.proton.engine.Sender;
import org.apache.qpid.proton.engine.Transport;
import org.apache.qpid.proton.message.Message;

/**
 * Stand-in for the Azure Event Hubs service. Listens on localhost:5671 over TLS (keystore
 * {@code stubs/eventhub/localhost.p12}, password {@code changeit}), answers the client's CBS put-token,
 * accepts events sent to any entity, prints each as {@code ENTITY BODY} on stdout and keeps it for
 * {@link #next}.
 */
public final class EventHubStub {

    public static final int PORT = 5671;
    private static final int BATCH_FORMAT = 0x80013700;
    private static final String CBS = "$cbs";
    /**
     * Events are kept only in these in-memory queues for next. Unlike Event Hubs, nothing here
     * lets a consumer read them back: sender links are used only for CBS replies.
     */
    private static final Map<String, BlockingQueue<String>> EVENTS = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService TICKER = Executors.newSingleThreadScheduledExecutor(EventHubStub::daemon);
    private static ServerSocket server;

    public static void main(String[] args) throws Exception {
        start();
        print("Event Hubs stand-in listening on localhost:" + PORT);
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; its threads are daemons. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/eventhub/localhost.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = tls.getServerSocketFactory().createServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                try {
                    daemon(new Peer(server.accept())::run).start();
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
    }

    /** Waits for the next event that the entity receives; null when none came in time. */
    public static String next(String entity, long timeoutMillis) throws InterruptedException {
        return events(entity).poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private static BlockingQueue<String> events(String entity) {
        return EVENTS.computeIfAbsent(entity, key -> new LinkedBlockingQueue<>());
    }

    /** Prints a line as UTF-8 bytes whatever the locale. */
    private static void print(String line) {
        byte[] bytes = (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8);
        System.out.write(bytes, 0, bytes.length);
        System.out.flush();
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "eventhub-stub");
        thread.setDaemon(true);
        return thread;
    }

    /** Event bodies of one transfer: a batch holds one Data section a whole encoded message. */
    private static List<String> bodies(byte[] bytes, int messageFormat) {
        DecoderImpl decoder = new DecoderImpl();
        AMQPDefinedTypes.registerAllTypes(decoder, new EncoderImpl(decoder));
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        decoder.setByteBuffer(buffer);
        List<String> bodies = new ArrayList<>();
        while (buffer.hasRemaining()) {
            Object section = decoder.readObject();
            if (section instanceof Data) {
                Binary data = ((Data) section).getValue();
                if (messageFormat == BATCH_FORMAT) {
                    Message message = Proton.message();
                    message.decode(data.getArray(), data.getArrayOffset(), data.getLength());
                    data = ((Data) message.getBody()).getValue();
                }
                bodies.add(new String(data.getArray(), data.getArrayOffset(), data.getLength(), StandardCharsets.UTF_8));
            }
        }
        return bodies;
    }

    /** One client connection: TLS by the socket, AMQP by a proton-j engine, ticked for heartbeats. */
    private static final class Peer {
        private final Socket socket;
        private final Transport transport = Proton.transport();
        private final Connection connection = Proton.connection();
        private final Collector collector = Proton.collector();
        private final Sasl sasl = transport.sasl();
        private final Map<String, Sender> replyLinks = new HashMap<>();
        private int tag;

        Peer(Socket socket) {
            this.socket = socket;
            sasl.server();
            sasl.setMechanisms("ANONYMOUS");
            connection.collect(collector);
            transport.bind(connection);
        }

        void run() {
            ScheduledFuture<?> ticks = TICKER.scheduleAtFixedRate(this::tick, 5, 5, TimeUnit.SECONDS);
            try (Socket closing = socket) {
                InputStream in = socket.getInputStream();
                byte[] buffer = new byte[65536];
                for (int n; connection.getLocalState() != EndpointState.CLOSED && (n = in.read(buffer)) > 0; ) {
                    receive(buffer, n);
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                ticks.cancel(false);
            }
        }

        private synchronized void tick() {
            transport.tick(System.currentTimeMillis());
            flush();
        }

        private synchronized void receive(byte[] buffer, int length) {
            for (int offset = 0, count; offset < length && transport.capacity() > 0; offset += count) {
                count = Math.min(transport.capacity(), length - offset);
                transport.tail().put(buffer, offset, count);
                transport.process();
            }
            if (sasl.getOutcome() == Sasl.SaslOutcome.PN_SASL_NONE && sasl.getRemoteMechanisms().length > 0) {
                sasl.done(Sasl.SaslOutcome.PN_SASL_OK);
            }
            for (Event event; (event = collector.peek()) != null; collector.pop()) {
                handle(event);
            }
            flush();
        }

        private void handle(Event event) {
            switch (event.getType()) {
                case CONNECTION_REMOTE_OPEN:
                    connection.setContainer("eventhub-stub");
                    connection.open();
                    break;
                case SESSION_REMOTE_OPEN:
                    event.getSession().open();
                    break;
                case LINK_REMOTE_OPEN:
                    Link link = event.getLink();
                    link.setSource(link.getRemoteSource());
                    link.setTarget(link.getRemoteTarget());
                    if (link instanceof Receiver) {
                        link.setMaxMessageSize(UnsignedLong.valueOf(1048576));
                        ((Receiver) link).flow(100);
                    } else {
                        replyLinks.put(address(link), (Sender) link);
                    }
                    link.open();
                    break;
                case DELIVERY:
                    delivered(event.getDelivery());
                    break;
                case LINK_REMOTE_CLOSE:
                    event.getLink().close();
                    break;
                case SESSION_REMOTE_CLOSE:
                    event.getSession().close();
                    break;
                case CONNECTION_REMOTE_CLOSE:
                    connection.close();
                    break;
                default:
                    break;
            }
        }

        private void delivered(Delivery delivery) {
            if (!(delivery.getLink() instanceof Receiver)) {
                if (delivery.remotelySettled()) {
                    delivery.settle();
                }
                return;
            }
            if (delivery.isPartial()) {
                return;
            }
            Receiver receiver = (Receiver) delivery.getLink();
            byte[] bytes = new byte[delivery.pending()];
            receiver.recv(bytes, 0, bytes.length);
            receiver.advance();
            String entity = address(receiver);
            // Any other address is taken as an entity and created on first use, whereas Event Hubs
            // refuses a link to an event hub that does not exist.
            if (CBS.equals(entity)) {
                answerPutToken(bytes);
            } else {
                for (String body : bodies(bytes, delivery.getMessageFormat())) {
                    events(entity).add(body);
                    print(entity + " " + body);
                }
            }
            delivery.disposition(Accepted.getInstance());
            delivery.settle();
            receiver.flow(1);
        }

        /** Accepts every token: status-code 200 on the reply link, correlated by message-id. */
        private void answerPutToken(byte[] bytes) {
            // Unlike Event Hubs, which checks the SAS token and answers an invalid one with an
            // error status, this stub never inspects the token and always answers 200.
            Message request = Proton.message();
            request.decode(bytes, 0, bytes.length);
            Map<String, Object> properties = new HashMap<>();
            properties.put("status-code", 200);
            properties.put("status-description", "OK");
            Message response = Proton.message();
            response.setCorrelationId(request.getMessageId());
            response.setApplicationProperties(new ApplicationProperties(properties));
            byte[] encoded = new byte[4096];
            int length = response.encode(encoded, 0, encoded.length);
            Sender sender = replyLinks.get(request.getReplyTo());
            sender.delivery(Integer.toString(tag++).getBytes(StandardCharsets.UTF_8));
            sender.send(encoded, 0, length);
            sender.advance();
        }

        private void flush() {
            try {
                OutputStream out = socket.getOutputStream();
                for (int pending; (pending = transport.pending()) > 0; transport.pop(pending)) {
                    byte[] bytes = new byte[pending];
                    transport.head().get(bytes);
                    out.write(bytes);
                }
                out.flush();
            } catch (IOException e) {
                transport.close_head();
            }
        }

        private static String address(Link link) {
            return ((Target) link.getRemoteTarget()).getAddress();
        }
    }
}
