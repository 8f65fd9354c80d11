/*
 * Extends the Jackson JSON codec so that a value whose decoding throws an IOException is logged
 * with its raw UTF-8 text and returned as null instead of failing. The parent's value decoder is
 * wrapped once per instance and handed out in its place.
 */
package io.ixmevo.swark.redisson;

import io.netty.buffer.ByteBuf;
import io.netty.util.CharsetUtil;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.redisson.client.handler.State;
import org.redisson.client.protocol.Decoder;
import org.redisson.codec.JsonJacksonCodec;

public class ManagedJsonJacksonCodec extends JsonJacksonCodec {

    private static final Logger LOGGER = LogManager.getLogger(ManagedJsonJacksonCodec.class);

    /**
     * Captured from the parent at construction, so decoding still goes through Jackson; the
     * override below hands out only this wrapper.
     */
    private final ManagedDecoder managedDecoder = new ManagedDecoder(super.getValueDecoder());

    public ManagedJsonJacksonCodec() {
    }

    /**
     * Redisson copies a codec through this constructor for another class loader.
     */
    public ManagedJsonJacksonCodec(ClassLoader classLoader, ManagedJsonJacksonCodec codec) {
        super(classLoader, codec);
    }

    @Override
    public Decoder<Object> getValueDecoder() {
        return this.managedDecoder;
    }

    private static final class ManagedDecoder implements Decoder {

        private final Decoder decoder;

        private ManagedDecoder(Decoder decoder) {
            this.decoder = decoder;
        }

        @Override
        public Object decode(ByteBuf buf, State state) throws IOException {
            // Indices are saved first because a failed decode may have moved the reader index, and
            // the log then re-reads the whole original span.
            int readerIdx = buf.readerIndex();
            int writeIdx = buf.writerIndex();
            try {
                return this.decoder.decode(buf, state);
            } catch(IOException e) {
                String message = buf.toString(readerIdx, writeIdx - readerIdx, CharsetUtil.UTF_8);
                LOGGER.error("Unable decode message ({}) from Redis: {}" , message, e.getMessage());
                return null;
            }
        }

    }

}
