/* Stand-in for the Flutter embedding (not served): a named channel of method calls and results. */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public class MethodChannel {
    private final BinaryMessenger messenger;
    private final String name;
    private final MethodCodec codec;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this(messenger, name, StandardMethodCodec.INSTANCE);
    }

    public MethodChannel(BinaryMessenger messenger, String name, MethodCodec codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    /** A null reply counts as notImplemented; an error envelope calls error. */
    public void invokeMethod(String method, Object arguments, Result callback) {
        BinaryMessenger.BinaryReply binaryReply = null;
        if (callback != null) {
            binaryReply = reply -> {
                if (reply == null) {
                    callback.notImplemented();
                    return;
                }
                Object result;
                try {
                    result = codec.decodeEnvelope(reply);
                } catch (FlutterException e) {
                    callback.error(e.code, e.getMessage(), e.details);
                    return;
                }
                callback.success(result);
            };
        }
        messenger.send(name, codec.encodeMethodCall(new MethodCall(method, arguments)), binaryReply);
    }

    /** A null handler clears the channel on the messenger. */
    public void setMethodCallHandler(MethodCallHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (ByteBuffer message, BinaryMessenger.BinaryReply reply) -> {
            MethodCall call = codec.decodeMethodCall(message);
            ReplyingResult result = new ReplyingResult(reply);
            try {
                handler.onMethodCall(call, result);
            } catch (RuntimeException e) {
                if (!result.done) {
                    // Flutter's channel puts the exception's stack trace into the error envelope
                    // it sends back. This stub sends null details and carries no stack trace.
                    result.error("error", e.getMessage(), null);
                }
            }
        });
    }

    /** Sends one reply for one incoming call; a second reply is a bug in the handler. */
    private final class ReplyingResult implements Result {
        private final BinaryMessenger.BinaryReply reply;
        private boolean done;

        ReplyingResult(BinaryMessenger.BinaryReply reply) {
            this.reply = reply;
        }

        private void send(ByteBuffer envelope) {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            done = true;
            reply.reply(envelope);
        }

        @Override
        public void success(Object result) {
            send(codec.encodeSuccessEnvelope(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            send(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
        }

        @Override
        public void notImplemented() {
            send(null);
        }
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }
}
