package com.google.firebase.remoteconfig.n;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * The accessor interface of message l and its builder.
 */
public interface m extends MessageLiteOrBuilder {
}
