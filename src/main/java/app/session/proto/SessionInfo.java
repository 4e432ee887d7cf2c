/*
 * Holds one session record as a protobuf-lite message: eight UTF-8 string fields, three int64
 * fields, an int32 version and a repeated list of PeerMarker messages under field 13.
 * dynamicMethod answers the runtime's requests: it builds instances, merges one message into
 * another field by field, parses a stream tag by tag and hands out a lazily made parser. writeTo
 * and getSerializedSize walk the same fields, skip any at its default value, and share the
 * strings() and STRING_FIELDS pairing. parseFrom decodes bytes through the immutable default
 * instance built in the static block.
 */
package app.session.proto;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.Internal;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class SessionInfo extends GeneratedMessageLite<SessionInfo, SessionInfo.Builder> implements SessionInfoOrBuilder {
    private static final SessionInfo defaultInstance;
    private static volatile Parser<SessionInfo> parser;
    private String address_ = "";
    /**
     * Only touched by a merge, where the other message's bits are OR-ed in.
     */
    private int bitField0_;
    private String cipherName_ = "";
    private String keyAlgorithm_ = "";
    /**
     * Starts as the shared empty list, which cannot be modified. Parsing replaces it with a
     * mutable copy before the first add, and MAKE_IMMUTABLE freezes it again.
     */
    private Internal.ProtobufList<PeerMarker> markers_ = GeneratedMessageLite.emptyProtobufList();
    private String nonce_ = "";
    private String peerName_ = "";
    private String publicKey_ = "";
    /**
     * The int64 and int32 fields treat 0 as unset: 0 is never written and never wins in a merge.
     */
    private long receivedAt_;
    private long sentAt_;
    private long sequence_;
    private String sessionId_ = "";
    private String signature_ = "";
    private int version_;

    private SessionInfo() {
    }

    public String getSessionId() {
        return this.sessionId_;
    }

    public long getSentAt() {
        return this.sentAt_;
    }

    public long getSequence() {
        return this.sequence_;
    }

    public String getAddress() {
        return this.address_;
    }

    public long getReceivedAt() {
        return this.receivedAt_;
    }

    public String getPeerName() {
        return this.peerName_;
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new SessionInfo();
            case IS_INITIALIZED:
                return defaultInstance;
            case MAKE_IMMUTABLE:
                // Freezing the list keeps a built message's markers from changing through the
                // list; a later stream merge into this instance first copies it.
                this.markers_.makeImmutable();
                return null;
            case NEW_BUILDER:
                return new Builder();
            case VISIT:
                GeneratedMessageLite.Visitor merge = (GeneratedMessageLite.Visitor) arg0;
                SessionInfo sessionInfo = (SessionInfo) arg1;
                // A field counts as present only when it is non-empty, or non-zero for numbers. So
                // in a merge, an empty or zero value in sessionInfo never overwrites a set value
                // here; for example, merging sentAt_ 0 into 42 keeps 42.
                this.sessionId_ = merge.visitString(!this.sessionId_.isEmpty(), this.sessionId_, !sessionInfo.sessionId_.isEmpty(), sessionInfo.sessionId_);
                this.peerName_ = merge.visitString(!this.peerName_.isEmpty(), this.peerName_, !sessionInfo.peerName_.isEmpty(), sessionInfo.peerName_);
                this.sentAt_ = merge.visitLong(this.sentAt_ != 0, this.sentAt_, sessionInfo.sentAt_ != 0, sessionInfo.sentAt_);
                this.address_ = merge.visitString(!this.address_.isEmpty(), this.address_, !sessionInfo.address_.isEmpty(), sessionInfo.address_);
                this.receivedAt_ = merge.visitLong(this.receivedAt_ != 0, this.receivedAt_, sessionInfo.receivedAt_ != 0, sessionInfo.receivedAt_);
                this.sequence_ = merge.visitLong(this.sequence_ != 0, this.sequence_, sessionInfo.sequence_ != 0, sessionInfo.sequence_);
                this.cipherName_ = merge.visitString(!this.cipherName_.isEmpty(), this.cipherName_, !sessionInfo.cipherName_.isEmpty(), sessionInfo.cipherName_);
                this.keyAlgorithm_ = merge.visitString(!this.keyAlgorithm_.isEmpty(), this.keyAlgorithm_, !sessionInfo.keyAlgorithm_.isEmpty(), sessionInfo.keyAlgorithm_);
                this.publicKey_ = merge.visitString(!this.publicKey_.isEmpty(), this.publicKey_, !sessionInfo.publicKey_.isEmpty(), sessionInfo.publicKey_);
                this.signature_ = merge.visitString(!this.signature_.isEmpty(), this.signature_, !sessionInfo.signature_.isEmpty(), sessionInfo.signature_);
                this.nonce_ = merge.visitString(!this.nonce_.isEmpty(), this.nonce_, !sessionInfo.nonce_.isEmpty(), sessionInfo.nonce_);
                this.version_ = merge.visitInt(this.version_ != 0, this.version_, sessionInfo.version_ != 0, sessionInfo.version_);
                // The visitor combines the two marker lists; for a merge, the other message's
                // markers are appended after these.
                this.markers_ = merge.visitList(this.markers_, sessionInfo.markers_);
                // bitField0_ is combined only for a real merge; other visitors leave it as it is.
                if (merge == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    this.bitField0_ |= sessionInfo.bitField0_;
                }
                return this;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                boolean done = false;
                while (!done) {
                    try {
                        // Each tag packs the field number and wire type as number << 3 | type. So
                        // 10 is field 1 length-delimited (1 << 3 | 2), 24 is field 3 varint (3 <<
                        // 3 | 0), and 106 is field 13 length-delimited, an embedded PeerMarker.
                        int tag = input.readTag();
                        switch (tag) {
                            case 0:
                                done = true;
                                break;
                            case 10:
                                this.sessionId_ = input.readStringRequireUtf8();
                                // continue goes straight to the next tag; only tag 0 and the
                                // default case leave the switch by break, and there done decides
                                // whether the loop ends.
                                continue;
                            case 18:
                                this.peerName_ = input.readStringRequireUtf8();
                                continue;
                            case 24:
                                // readInt64 reads a varint, so a negative value takes ten bytes on
                                // the wire.
                                this.sentAt_ = input.readInt64();
                                continue;
                            case 34:
                                this.address_ = input.readStringRequireUtf8();
                                continue;
                            case 40:
                                this.receivedAt_ = input.readInt64();
                                continue;
                            case 48:
                                this.sequence_ = input.readInt64();
                                continue;
                            case 58:
                                this.cipherName_ = input.readStringRequireUtf8();
                                continue;
                            case 66:
                                this.keyAlgorithm_ = input.readStringRequireUtf8();
                                continue;
                            case 74:
                                this.publicKey_ = input.readStringRequireUtf8();
                                continue;
                            case 82:
                                this.signature_ = input.readStringRequireUtf8();
                                continue;
                            case 90:
                                this.nonce_ = input.readStringRequireUtf8();
                                continue;
                            case 96:
                                this.version_ = input.readInt32();
                                continue;
                            case 106:
                                // Example: on the first tag 106 the list is still the frozen empty
                                // default, so it is copied once; later markers are added to that
                                // copy.
                                if (!this.markers_.isModifiable()) {
                                    this.markers_ = GeneratedMessageLite.mutableCopy(this.markers_);
                                }
                                // readMessage reads the length prefix and parses exactly that many
                                // bytes with PeerMarker's own parser.
                                this.markers_.add(input.readMessage(PeerMarker.getParser(), extensionRegistry));
                                continue;
                            default:
                                // Unknown field numbers are skipped rather than rejected.
                                // skipField returns false on an end-group tag, which ends the
                                // parse.
                                if (!input.skipField(tag)) {
                                    done = true;
                                }
                                break;
                        }
                    } catch (InvalidProtocolBufferException e) {
                        // The partly read message is attached for callers that unwrap the
                        // exception; the wrap is needed because dynamicMethod declares no checked
                        // exceptions.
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
                // Double-checked lock: the volatile read skips locking once the parser exists, and
                // the second check stops two threads that both saw null from creating two parsers.
                if (parser == null) {
                    synchronized (SessionInfo.class) {
                        if (parser == null) {
                            parser = new GeneratedMessageLite.DefaultInstanceBasedParser<>(defaultInstance);
                        }
                    }
                }
                return parser;
            default:
                throw new UnsupportedOperationException();
        }
        // Reached after a stream merge; the parsed fields are in this instance.
        return defaultInstance;
    }

    /**
     * Fields at their default value are not written (proto3).
     */
    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        // strings() and STRING_FIELDS are index-aligned: strings[i] goes out under field
        // STRING_FIELDS[i], so sessionId_ is field 1 and nonce_ is field 11.
        String[] strings = strings();
        for (int i = 0; i < strings.length; i++) {
            if (!strings[i].isEmpty()) {
                output.writeString(STRING_FIELDS[i], strings[i]);
            }
        }
        // The numeric fields follow all the strings, so the output is not in field-number order;
        // MERGE_FROM_STREAM accepts tags in any order.
        if (this.sentAt_ != 0) {
            output.writeInt64(3, this.sentAt_);
        }
        if (this.receivedAt_ != 0) {
            output.writeInt64(5, this.receivedAt_);
        }
        if (this.sequence_ != 0) {
            output.writeInt64(6, this.sequence_);
        }
        if (this.version_ != 0) {
            output.writeInt32(12, this.version_);
        }
        // Each marker is written as its own field-13 entry, even one with an empty marker, which
        // then costs a tag and a zero length.
        for (PeerMarker marker : this.markers_) {
            output.writeMessage(13, marker);
        }
    }

    @Override
    public int getSerializedSize() {
        // -1 means not computed yet; after the first call the cached size is returned without
        // walking the fields.
        int size = this.memoizedSerializedSize;
        if (size != -1) {
            return size;
        }
        size = 0;
        String[] strings = strings();
        for (int i = 0; i < strings.length; i++) {
            if (!strings[i].isEmpty()) {
                // Example: a sessionId_ of "abc" adds 1 tag byte, 1 length byte and 3 data bytes,
                // 5 in all.
                size += CodedOutputStream.computeStringSize(STRING_FIELDS[i], strings[i]);
            }
        }
        if (this.sentAt_ != 0) {
            size += CodedOutputStream.computeInt64Size(3, this.sentAt_);
        }
        if (this.receivedAt_ != 0) {
            size += CodedOutputStream.computeInt64Size(5, this.receivedAt_);
        }
        if (this.sequence_ != 0) {
            size += CodedOutputStream.computeInt64Size(6, this.sequence_);
        }
        if (this.version_ != 0) {
            size += CodedOutputStream.computeInt32Size(12, this.version_);
        }
        for (PeerMarker marker : this.markers_) {
            // Each marker costs its tag, its length prefix and its own getSerializedSize, which
            // PeerMarker also caches.
            size += CodedOutputStream.computeMessageSize(13, marker);
        }
        this.memoizedSerializedSize = size;
        return size;
    }

    /**
     * Field numbers of the string fields, in the order strings() returns them. Both must change in
     * step, or values are written and sized under the wrong number.
     */
    private static final int[] STRING_FIELDS = {1, 2, 4, 7, 8, 9, 10, 11};

    private String[] strings() {
        // Reads the fields at call time; writeTo and getSerializedSize each build their own array.
        return new String[] {this.sessionId_, this.peerName_, this.address_, this.cipherName_,
                this.keyAlgorithm_, this.publicKey_, this.signature_, this.nonce_};
    }

    public static final class Builder extends GeneratedMessageLite.Builder<SessionInfo, Builder> implements SessionInfoOrBuilder {
        private Builder() {
            super(SessionInfo.defaultInstance);
        }
    }

    static {
        // Runs at class load, so defaultInstance exists before the Builder constructor, GET_PARSER
        // or parseFrom use it.
        SessionInfo instance = new SessionInfo();
        defaultInstance = instance;
        instance.makeImmutable();
    }

    public static SessionInfo parseFrom(byte[] data) throws InvalidProtocolBufferException {
        // Parses through the default instance's parser; malformed input, including invalid UTF-8
        // in a string field, surfaces as InvalidProtocolBufferException.
        return GeneratedMessageLite.parseFrom(defaultInstance, data);
    }
}
