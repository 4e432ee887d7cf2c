/*
 * Holds a single string marker as a protobuf-lite message with one length-delimited field, number
 * 1. The static block builds an immutable default instance, and the builder, the parser and
 * GET_DEFAULT_INSTANCE all share it. dynamicMethod answers the runtime's requests for new
 * instances, merges and stream parsing. writeTo and getSerializedSize emit the field only when it
 * is non-empty. SessionInfo parses its repeated field-13 entries through getParser.
 */
package app.session.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class PeerMarker extends GeneratedMessageLite<PeerMarker, PeerMarker.Builder> implements PeerMarkerOrBuilder {
    /**
     * An empty string means unset: it is not written, it adds nothing to the size, and a merge
     * treats it as absent.
     */
    private String marker = "";
    private static final PeerMarker defaultInstance;
    /**
     * Created lazily on the first GET_PARSER request; volatile so that the double-checked lock in
     * dynamicMethod publishes a fully built parser to other threads.
     */
    private static volatile Parser<PeerMarker> parser;

    private PeerMarker() {
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new PeerMarker();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                GeneratedMessageLite.Visitor merge = (GeneratedMessageLite.Visitor) arg0;
                PeerMarker peerMarker = (PeerMarker) arg1;
                // An empty marker is reported to the visitor as not present, so merging from a
                // message whose marker is empty keeps this marker rather than clearing it.
                boolean hasMarker = !this.marker.isEmpty();
                String otherMarker = peerMarker.marker;
                this.marker = merge.visitString(hasMarker, this.marker, !otherMarker.isEmpty(), otherMarker);
                return this;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                boolean done = false;
                while (!done) {
                    try {
                        // Tag 10 is field 1 with wire type 2 (1 << 3 | 2), the length-delimited
                        // string. Tag 0 means end of input, and any other tag is skipped, so
                        // unknown fields don't stop the parse.
                        int tag = input.readTag();
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 10) {
                            this.marker = input.readStringRequireUtf8();
                        } else if (!input.skipField(tag)) {
                            done = true;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // The partly filled message is attached before the exception is wrapped,
                        // because dynamicMethod declares no checked exceptions.
                        e.setUnfinishedMessage(this);
                        throw new RuntimeException(e);
                    } catch (IOException e) {
                        InvalidProtocolBufferException ex = new InvalidProtocolBufferException(e.getMessage());
                        ex.setUnfinishedMessage(this);
                        throw new RuntimeException(ex);
                    }
                }
                break;
            case GET_DEFAULT_INSTANCE:
                return defaultInstance;
            case GET_PARSER:
                if (parser == null) {
                    synchronized (PeerMarker.class) {
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(defaultInstance);
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
        // Reached only after a stream merge; the parsed value lives in this instance, not in the
        // returned default.
        return defaultInstance;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if (!this.marker.isEmpty()) {
            output.writeString(1, this.marker);
        }
    }

    @Override
    public int getSerializedSize() {
        // -1 marks a size not yet computed; once computed it is reused on later calls. Example:
        // marker "ab" costs 1 tag byte, 1 length byte and 2 data bytes, 4 in all.
        int size = this.memoizedSerializedSize;
        if (size == -1) {
            size = this.marker.isEmpty() ? 0 : CodedOutputStream.computeStringSize(1, this.marker);
            this.memoizedSerializedSize = size;
        }
        return size;
    }

    public static final class Builder extends GeneratedMessageLite.Builder<PeerMarker, Builder> implements PeerMarkerOrBuilder {
        private Builder() {
            super(PeerMarker.defaultInstance);
        }
    }

    static {
        // Runs at class load, so defaultInstance is set before the Builder constructor or
        // getParser can use it.
        PeerMarker instance = new PeerMarker();
        defaultInstance = instance;
        instance.makeImmutable();
    }

    public static Parser<PeerMarker> getParser() {
        // Delegates to the runtime, which ends up in the GET_PARSER case of dynamicMethod.
        return defaultInstance.getParserForType();
    }
}
