/*
 * Stand-in MongoDB server: not the real server, which can't be had here. A small launcher on
 * mongo-java-server (memory backend, StandInBackend) that listens on 127.0.0.1. Commands that mongo-java-server
 * lacks and that the program's jobs send are added in StandInBackend, each doing its work on this server's own
 * data. The wire handlers are mongo-java-server's; the launcher puts a counter of connections and bytes in front
 * of them, and gives each connection its own thread so that currentOp and killOp can reach a running command.
 */
package t3.stubs;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import de.bwaldvogel.mongo.wire.MongoDatabaseHandler;
import de.bwaldvogel.mongo.wire.MongoExceptionHandler;
import de.bwaldvogel.mongo.wire.MongoWireMessageEncoder;
import de.bwaldvogel.mongo.wire.MongoWireProtocolHandler;
import de.bwaldvogel.mongo.wire.MongoWireReplyEncoder;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPromise;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.MultiThreadIoEventLoopGroup;
import io.netty.channel.nio.NioIoHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.EventExecutorChooserFactory;
import io.netty.util.concurrent.GlobalEventExecutor;

public class StandInMongoServer {

    private final StandInBackend backend = new StandInBackend();
    private final ChannelGroup channels = new DefaultChannelGroup("stand-in-mongodb", GlobalEventExecutor.INSTANCE);
    private EventLoopGroup boss;
    private EventLoopGroup workers;
    private Channel serverChannel;
    private final Map<EventExecutor, AtomicInteger> load = new ConcurrentHashMap<>();

    public StandInMongoServer() {
    }

    /**
     * The primary of a replica set: isMaster names the set, this server as its primary and first host, and
     * then the other members.
     *
     * @param otherMembers the other members as host:port
     */
    public StandInMongoServer(String replicaSetName, List<String> otherMembers) {
        backend.replicaSetName = replicaSetName;
        backend.replicaSetHosts.addAll(otherMembers);
    }

    /** Counts connections and the bytes they carry, for serverStatus. */
    @ChannelHandler.Sharable
    private final class TrafficCounter extends ChannelDuplexHandler {
        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            if (backend.connectionCount() >= StandInBackend.MAX_CONNECTIONS) {
                ctx.close();
                return;
            }
            backend.connectionOpened(ctx.channel());
            super.channelActive(ctx);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            backend.connectionClosed(ctx.channel());
            super.channelInactive(ctx);
        }

        @Override
        public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
            load.get(ctx.channel().eventLoop()).decrementAndGet();
            super.channelUnregistered(ctx);
        }

        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof ByteBuf) {
                backend.bytesIn.add(((ByteBuf) msg).readableBytes());
            }
            super.channelRead(ctx, msg);
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
            if (msg instanceof ByteBuf) {
                backend.bytesOut.add(((ByteBuf) msg).readableBytes());
            }
            super.write(ctx, msg, promise);
        }
    }

    /**
     * Binds to 127.0.0.1 at the given port; port 0 picks a free one.
     *
     * @return the port it listens on
     */
    public int start(int port) {
        boss = new MultiThreadIoEventLoopGroup(1, NioIoHandler.newFactory());
        // Each new connection goes to the thread with the fewest connections: one thread a connection while
        // there are at most 64, so that a long command holds up no other connection.
        EventExecutorChooserFactory leastLoaded = executors -> () -> {
            synchronized (load) {
                EventExecutor best = executors[0];
                for (EventExecutor e : executors) {
                    if (load.computeIfAbsent(e, k -> new AtomicInteger()).get() < load.get(best).get()) {
                        best = e;
                    }
                }
                load.get(best).incrementAndGet();
                return best;
            }
        };
        workers = new MultiThreadIoEventLoopGroup(64, (Executor) null, leastLoaded, NioIoHandler.newFactory());
        TrafficCounter counter = new TrafficCounter();
        serverChannel = new ServerBootstrap().group(boss, workers).channel(NioServerSocketChannel.class)
                .childOption(ChannelOption.TCP_NODELAY, true)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(counter, new MongoWireReplyEncoder(), new MongoWireMessageEncoder(),
                                new MongoWireProtocolHandler(), new MongoDatabaseHandler(backend, channels),
                                new MongoExceptionHandler());
                    }
                }).bind(new InetSocketAddress("127.0.0.1", port)).syncUninterruptibly().channel();
        int bound = ((InetSocketAddress) serverChannel.localAddress()).getPort();
        if (backend.replicaSetName != null) {
            backend.replicaSetHosts.add(0, "127.0.0.1:" + bound);
        }
        return bound;
    }

    public void stop() {
        serverChannel.close().syncUninterruptibly();
        channels.close().syncUninterruptibly();
        backend.close();
        boss.shutdownGracefully(0, 5, TimeUnit.SECONDS).syncUninterruptibly();
        workers.shutdownGracefully(0, 5, TimeUnit.SECONDS).syncUninterruptibly();
    }

    /** Arguments: the port (27017 if none), then optionally a replica set name and the other members' host:port. */
    public static void main(String[] args) throws InterruptedException {
        StandInMongoServer server = args.length > 1 ? new StandInMongoServer(args[1], List.of(args).subList(2, args.length))
                : new StandInMongoServer();
        int port = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        System.out.println("Stand-in MongoDB server listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
