/* Stand-in for the Flutter embedding (not served): a named channel of messages in a MessageCodec. */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
    }

    public void send(T message) {
        send(message, null);
    }

    /** The callback gets the decoded reply; a null binary reply decodes to null. */
    public void send(T message, Reply<T> callback) {
        BinaryMessenger.BinaryReply binaryReply = null;
        if (callback != null) {
            binaryReply = reply -> callback.reply(reply == null ? null : codec.decodeMessage(reply));
        }
        messenger.send(name, codec.encodeMessage(message), binaryReply);
    }

    /** A null handler clears the channel on the messenger. */
    public void setMessageHandler(MessageHandler<T> handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        messenger.setMessageHandler(name, (ByteBuffer message, BinaryMessenger.BinaryReply reply) ->
                handler.onMessage(codec.decodeMessage(message), value -> reply.reply(codec.encodeMessage(value))));
    }

    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
