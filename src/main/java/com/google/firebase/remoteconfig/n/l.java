package com.google.firebase.remoteconfig.n;

import c.c.c.q;

import java.io.IOException;

/**
 * Message with three optional fields; each bit of d records whether one was set: 1 for e, 2 for f,
 * 4 for g.
 */
public final class l extends c.c.c.i<l, l.a_2> implements m {
    private static final l h = new l();
    private static volatile q<l> i_3;
    private int d;
    private String g = "";
    private int e;
    private long f;

    public static final class a_2 extends c.c.c.i.b_2<l, l.a_2> implements m {
        private a_2() {
            super(l.h);
        }
    }

    static {
        h.f();
    }

    private l() {
    }

    /**
     * Returns the parser shared by all instances, taken from the default instance.
     */
    public static q<l> m() {
        return h.d();
    }

    @Override
    protected final Object a(c.c.c.i.j method, Object arg0, Object arg1) {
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
                c.c.c.i.k visitor = (c.c.c.i.k) arg0;
                l other = (l) arg1;
                // Fields are merged one at a time, each with its own presence flag from both
                // sides.
                this.e = visitor.a(k(), this.e, other.k(), other.e);
                this.f = visitor.a(i(), this.f, other.i(), other.f);
                this.g = visitor.a(j(), this.g, other.j(), other.g);
                // Presence bits are combined only for this one visitor; any other visitor leaves d
                // unchanged.
                if (visitor == c.c.c.i.i_2.a) {
                    this.d |= other.d;
                }
                return this;
            case MERGE_FROM_STREAM:
                c.c.c.e_2 input = (c.c.c.e_2) arg0;
                c.c.c.g_2 extensionRegistry = (c.c.c.g_2) arg1;
                while (!done) {
                    try {
                        // Tags follow the protobuf wire format, field number times 8 plus wire
                        // type: 8 is field 1 varint, 17 is field 2 fixed 64-bit, 26 is field 3
                        // length-delimited, and 0 ends input.
                        int tag = input.q();
                        if (tag == 0) {
                            done = true;
                        } else if (tag == 8) {
                            this.d |= 1;
                            this.e = input.g();
                        } else if (tag == 17) {
                            this.d |= 2;
                            this.f = input.f();
                        } else if (tag == 26) {
                            String value = input.o();
                            this.d |= 4;
                            this.g = value;
                        } else if (!a(tag, input)) {
                            done = true;
                        }
                    } catch (c.c.c.k ex) {
                        ex.a(this);
                        throw new RuntimeException(ex);
                    } catch (IOException ex) {
                        c.c.c.k error = new c.c.c.k(ex.getMessage());
                        error.a(this);
                        throw new RuntimeException(error);
                    }
                }
                break;
            case GET_DEFAULT_INSTANCE:
                return h;
            case GET_PARSER:
                // Double-checked creation on the volatile field builds the parser once, even with
                // concurrent callers.
                if (i_3 == null) {
                    synchronized (l.class) {
                        if (i_3 == null) {
                            i_3 = new c.c.c.i.c_2<>(h);
                        }
                    }
                }
                return i_3;
            default:
                throw new UnsupportedOperationException();
        }
        return h;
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
