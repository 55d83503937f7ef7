/* Stand-in for the Flutter embedding (not served): a named stream of events from host to Dart.
 *
 * Dart sends the method call "listen" or "cancel"; each gets a success envelope (null) back.
 * Events go out as success envelopes, errors as error envelopes, end of stream as a null message.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public final class EventChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public EventChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public EventChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    /** A null handler clears the channel on the messenger. */
    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
        } else {
            messenger.setMessageHandler(name, new IncomingHandler(handler));
        }
    }

    private final class IncomingHandler implements BinaryMessenger.BinaryMessageHandler {
        private final StreamHandler handler;
        private Sink activeSink;

        IncomingHandler(StreamHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
            MethodCall call = codec.decodeMethodCall(message);
            if ("listen".equals(call.method)) {
                onListen(call.arguments, reply);
            } else if ("cancel".equals(call.method)) {
                onCancel(call.arguments, reply);
            } else {
                reply.reply(null);
            }
        }

        private void onListen(Object arguments, BinaryMessenger.BinaryReply reply) {
            if (activeSink != null) {
                // A new listen replaces the old stream.
                activeSink.active = false;
                activeSink = null;
                // Flutter catches and logs an exception thrown by this onCancel. Here it escapes
                // to whoever delivered the message, before onListen runs and before any reply is
                // sent.
                handler.onCancel(null);
            }
            Sink sink = new Sink();
            activeSink = sink;
            try {
                handler.onListen(arguments, sink);
                reply.reply(codec.encodeSuccessEnvelope(null));
            } catch (RuntimeException e) {
                sink.active = false;
                activeSink = null;
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        }

        private void onCancel(Object arguments, BinaryMessenger.BinaryReply reply) {
            if (activeSink == null) {
                reply.reply(codec.encodeErrorEnvelope("error", "No active stream to cancel", null));
                return;
            }
            activeSink.active = false;
            activeSink = null;
            try {
                handler.onCancel(arguments);
                reply.reply(codec.encodeSuccessEnvelope(null));
            } catch (RuntimeException e) {
                reply.reply(codec.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        }
    }

    /** Sends nothing once cancelled or after endOfStream. */
    private final class Sink implements EventSink {
        boolean active = true;

        @Override
        public void success(Object event) {
            if (active) {
                messenger.send(name, codec.encodeSuccessEnvelope(event));
            }
        }

        @Override
        public void error(String code, String message, Object details) {
            if (active) {
                messenger.send(name, codec.encodeErrorEnvelope(code, message, details));
            }
        }

        @Override
        public void endOfStream() {
            if (active) {
                active = false;
                messenger.send(name, null);
            }
        }
    }

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String code, String message, Object details);

        void endOfStream();
    }
}
