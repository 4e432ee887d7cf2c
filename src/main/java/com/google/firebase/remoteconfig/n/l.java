/*
 * A protocol-buffer lite message with three optional fields: field 1 is an int32 in e, field 2 a
 * fixed64 in f, and field 3 a string in g. Each field's presence is kept as a bit in d, which is
 * tested by k(), i() and j(). Parsing runs through dynamicMethod's MERGE_FROM_STREAM branch, which
 * sets each value and its bit. writeTo and getSerializedSize then emit only the fields whose bits
 * are set, in field order, followed by any unknown fields. One immutable default instance h is
 * shared, and the parser built from it is created lazily once.
 */
package com.google.firebase.remoteconfig.n;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Parser;

import java.io.IOException;

public final class l extends GeneratedMessageLite<l, l.a_2> implements m {
    private static final l h = new l();
    private static volatile Parser<l> i_3;
    /**
     * Presence bit mask: 1 marks e as set, 2 marks f, and 4 marks g; a field whose bit is clear is
     * neither written nor counted in the size.
     */
    private int d;
    private String g = "";
    private int e;
    private long f;

    public static final class a_2 extends GeneratedMessageLite.Builder<l, l.a_2> implements m {
        private a_2() {
            super(l.h);
        }
    }

    static {
        h.makeImmutable();
    }

    private l() {
    }

    public static Parser<l> m() {
        return h.getParserForType();
    }

    @Override
    protected final Object dynamicMethod(GeneratedMessageLite.MethodToInvoke method, Object arg0, Object arg1) {
        boolean done = false;
        switch (method) {
            case NEW_MUTABLE_INSTANCE:
                return new l();
            case IS_INITIALIZED:
                return h;
            case MAKE_IMMUTABLE:
                return null;
            case NEW_BUILDER:
                return new l.a_2();
            case VISIT:
                GeneratedMessageLite.Visitor visitor = (GeneratedMessageLite.Visitor) arg0;
                l other = (l) arg1;
                // Each visit call passes both presence flags so the visitor can choose between
                // this value and other's; during a merge, a field set in other replaces the value
                // here.
                this.e = visitor.visitInt(k(), this.e, other.k(), other.e);
                this.f = visitor.visitLong(i(), this.f, other.i(), other.f);
                this.g = visitor.visitString(j(), this.g, other.j(), other.g);
                if (visitor == GeneratedMessageLite.MergeFromVisitor.INSTANCE) {
                    // Only a merge ORs in other's presence bits, so a field set on either side
                    // stays marked as present afterwards.
                    this.d |= other.d;
                }
                return this;
            case MERGE_FROM_STREAM:
                CodedInputStream input = (CodedInputStream) arg0;
                ExtensionRegistryLite extensionRegistry = (ExtensionRegistryLite) arg1;
                while (!done) {
                    try {
                        // A tag is the field number shifted left by three, ORed with the wire
                        // type: 8 is field 1 as a varint, 17 (2<<3|1) is field 2 as 64-bit fixed,
                        // and 26 (3<<3|2) is field 3 as length-delimited.
                        int tag = input.readTag();
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 8) {
                            this.d |= 1;
                            this.e = input.readInt32();
                        } else if (tag == 17) {
                            this.d |= 2;
                            this.f = input.readFixed64();
                        } else if (tag == 26) {
                            String value = input.readString();
                            this.d |= 4;
                            this.g = value;
                        } else if (!parseUnknownField(tag, input)) {
                            done = true;
                        }
                    } catch (InvalidProtocolBufferException ex) {
                        // The partly filled message is attached to the exception before it is
                        // wrapped in an unchecked exception, so a caller can inspect what was
                        // read.
                        ex.setUnfinishedMessage(this);
                        throw new RuntimeException(ex);
                    } catch (IOException ex) {
                        InvalidProtocolBufferException error = new InvalidProtocolBufferException(ex.getMessage());
                        error.setUnfinishedMessage(this);
                        throw new RuntimeException(error);
                    }
                }
                break;
            case GET_DEFAULT_INSTANCE:
                return h;
            case GET_PARSER:
                // Double-checked locking on the volatile field creates at most one parser, even
                // when several threads ask at the same time.
                if (i_3 == null) {
                    synchronized (l.class) {
                        if (i_3 == null) {
                            i_3 = new GeneratedMessageLite.DefaultInstanceBasedParser<>(h);
                        }
                    }
                }
                return i_3;
            default:
                throw new UnsupportedOperationException();
        }
        // The stream-merge branch breaks out to here and returns the default instance; the merged
        // data itself lives in this object.
        return h;
    }

    @Override
    public void writeTo(CodedOutputStream output) throws IOException {
        if (k()) {
            output.writeInt32(1, this.e);
        }
        if (i()) {
            output.writeFixed64(2, this.f);
        }
        if (j()) {
            output.writeString(3, this.g);
        }
        this.unknownFields.writeTo(output);
    }

    @Override
    public int getSerializedSize() {
        int size = this.memoizedSerializedSize;
        // memoizedSerializedSize starts at -1 until computed. For example, if only field 1 is set
        // to 5, the size is one tag byte plus one varint byte, so 2; field 2 alone adds 1 + 8 = 9.
        if (size != -1) {
            return size;
        }
        size = 0;
        if (k()) {
            size += CodedOutputStream.computeInt32Size(1, this.e);
        }
        if (i()) {
            size += CodedOutputStream.computeFixed64Size(2, this.f);
        }
        if (j()) {
            size += CodedOutputStream.computeStringSize(3, this.g);
        }
        size += this.unknownFields.getSerializedSize();
        this.memoizedSerializedSize = size;
        return size;
    }

    public boolean j() {
        return (this.d & 4) == 4;
    }

    public boolean k() {
        return (this.d & 1) == 1;
    }

    public boolean i() {
        return (this.d & 2) == 2;
    }
}
